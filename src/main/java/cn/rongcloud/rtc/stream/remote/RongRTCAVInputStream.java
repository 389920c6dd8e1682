/*
 * Holds a remote audio/video stream together with the video track and the view used to show it,
 * and renders once both are present. setRongRTCVideoTrack and setRongRTCVideoView may be called in
 * either order, and whichever arrives second has RongRTCVideoViewManager bind the track to the
 * view. The stream state and simulcast choice are stored for callers. Moving the state back to
 * INIT, or calling release(), frees the view.
 */
package cn.rongcloud.rtc.stream.remote;

import android.util.Log;

import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.RongRTCStream;

/**
 * RongRTCAVInputStream represents an input audio/video stream and owns the video view it renders to.
 *
 */

public class RongRTCAVInputStream extends RongRTCStream {
    private static final String TAG = "RongRTCAVInputStream";
    private VideoTrack videoTrack;
    RongRTCVideoView rongRTCVideoView;

    private RongRTCAVInputStreamState inputStreamState = RongRTCAVInputStreamState.INIT;//资源流的状态

    /**
     * Stored as a string; RongRTCRemoteUser's exchange methods switch it between "1" and "2" on
     * video streams before resubscribing.
     */
    private String simulcast = "2";//默认小流 1-大流，2-小流


    public RongRTCAVInputStream(String mediaId, MediaType mediaType, String mediaUrl, String tag, String userId,ResourceState state) {
        super(mediaId, mediaType, mediaUrl, tag, userId,state);
    }

    public void setRongRTCVideoTrack(VideoTrack videoTrack) {
        Log.i(TAG, "setRongRTCVideoTrack()");
        this.videoTrack = videoTrack;

        // Renders only once a view exists; otherwise setRongRTCVideoView does the binding later,
        // when the view arrives.
        if (rongRTCVideoView != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(this.videoTrack, rongRTCVideoView, getUserId(), getTag());
        }
    }


    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView) {
        Log.i(TAG, "setRongRTCVideoView()");

        this.rongRTCVideoView = rongRTCVideoView;
        if (videoTrack != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(videoTrack, this.rongRTCVideoView, getUserId(), getTag());
        }
    }

    public RongRTCVideoView getRongRTCVideoView() {
        return rongRTCVideoView;
    }

    public void setVideoDisplayRenderer(final boolean isDisplay) {
        if (rongRTCVideoView != null) {
            // The change runs later through post, so the field is checked again inside the task in
            // case it was set to null in the meantime.
            rongRTCVideoView.post(new Runnable() {
                @Override
                public void run() {
                    if (rongRTCVideoView != null) {
                        rongRTCVideoView.setAllowRenderer(isDisplay);
                        rongRTCVideoView.clearScreen();
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
        }
    }

    public String getSimulcast() {
        return simulcast;
    }

    public void setSimulcast(String simulcast) {
        this.simulcast = simulcast;
    }

    public RongRTCAVInputStreamState getAVInputStreamState() {
        return inputStreamState;
    }

    public void setAVInputStreamState(RongRTCAVInputStreamState state) {
        inputStreamState = state;
        // Only INIT releases the view, and other states just record the value. The field itself is
        // not cleared, so the view reference stays set.
        if (state == RongRTCAVInputStreamState.INIT && rongRTCVideoView != null) {
            rongRTCVideoView.release();
        }
    }
}
