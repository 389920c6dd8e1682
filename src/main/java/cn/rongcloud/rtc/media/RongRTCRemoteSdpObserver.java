/*
 * Forwards the outcome of applying a remote description to a listener: success and failure of the
 * set are relayed when a listener was given, and both create callbacks do nothing.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;

public class RongRTCRemoteSdpObserver implements SdpObserver {
    private SdpSetRemoteListener listener;
    private RongRTCConfig config;
    private SessionDescription sessionDescription;
    private RongRTCConnection rongRTCConnection;

    public RongRTCRemoteSdpObserver(RongRTCConfig rtcConfig, RongRTCConnection connection, SdpSetRemoteListener l) {
        listener = l;
        config = rtcConfig;
        rongRTCConnection = connection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
        if (listener != null) {
            listener.onRemoteSdpSetSuccess();
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        // The error text from the connection is passed on unchanged.
        if (listener != null) {
            listener.onRemoteSetError(error);
        }
    }

    public interface SdpSetRemoteListener {
        void onRemoteSdpSetSuccess();
        void onRemoteSetError(String error);
    }

}
