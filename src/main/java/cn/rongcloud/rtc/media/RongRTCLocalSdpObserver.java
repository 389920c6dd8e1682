/*
 * Handles the local half of SDP setup. When the connection creates a description, its codec order
 * is rewritten according to the config's connection codecs, and the result is applied as the local
 * description with this same observer. Once that set succeeds, the listener receives the rewritten
 * description. Set failures go to the listener, while creation failures are dropped.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;

public class RongRTCLocalSdpObserver implements SdpObserver {

    /**
     * Holds the rewritten description between onCreateSuccess and onSetSuccess; it is what the
     * listener receives.
     */
    private SessionDescription sessionDescription;
    private RongRTCConfig config;
    private RongRTCConnection rongRTCConnection;
    private SdpLocalSetListener listener;

    public RongRTCLocalSdpObserver(RongRTCConfig rtcConfig, RongRTCConnection connection, SdpLocalSetListener l) {
        listener = l;
        config = rtcConfig;
        rongRTCConnection = connection;
    }

    @Override
    public void onCreateSuccess(SessionDescription origSdp) {
        String sdpDescription = origSdp.description;
        sdpDescription = RongRTCConnectionClient.preferCodec(config, sdpDescription, config.getConnectionCodecs(), false, true);
        sessionDescription = new SessionDescription(origSdp.type, sdpDescription);
        if (rongRTCConnection != null) {
            // Passing this observer makes the connection report the set outcome to onSetSuccess or
            // onSetFailure below.
            rongRTCConnection.setLocalDescription(RongRTCLocalSdpObserver.this, sessionDescription);
        }
    }

    @Override
    public void onSetSuccess() {
        if (listener != null) {
            listener.onLocalSdpSetSuccess(sessionDescription);
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        if (listener != null) {
            listener.onLocalSetError(error);
        }
    }

    public interface SdpLocalSetListener {
        void onLocalSdpSetSuccess(SessionDescription sdp);
        void onLocalSetError(String error);
    }

}
