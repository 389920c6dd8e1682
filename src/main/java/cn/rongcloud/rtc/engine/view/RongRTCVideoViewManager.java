package cn.rongcloud.rtc.engine.view;

import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 将视频 track 绑定到 RongRTCVideoView 上显示，并记录所有已绑定的 View，离开房间时统一释放。
 */
public class RongRTCVideoViewManager {

    private final List<RongRTCVideoView> boundViews = new ArrayList<>();

    private static class SingletonHolder {
        static RongRTCVideoViewManager sInstance = new RongRTCVideoViewManager();
    }

    public static RongRTCVideoViewManager getInstance() {
        return SingletonHolder.sInstance;
    }

    public void renderLocalVideoView(VideoTrack videoTrack, RongRTCVideoView view, String userId, String tag) {
        if (videoTrack == null || view == null) {
            return;
        }
        videoTrack.addRenderer(bind(videoTrack, view, userId, tag));
    }

    /**
     * The remote track goes through the pub/sub client, which renders through the connection
     * while it is available.
     */
    public void renderRemoteVideoView(VideoTrack videoTrack, RongRTCVideoView view, String userId, String tag) {
        if (videoTrack == null || view == null) {
            return;
        }
        RongRTCPubSubClient.getInstance().renderVideoTrack(videoTrack, bind(videoTrack, view, userId, tag));
    }

    private synchronized cn.rongcloud.rtc.core.VideoRenderer bind(VideoTrack videoTrack, RongRTCVideoView view, String userId, String tag) {
        if (!boundViews.contains(view)) {
            boundViews.add(view);
        }
        return view.bind(videoTrack, userId, tag);
    }

    /**
     * The EGL context shared with the engine for hardware coding. The views here draw without
     * EGL, so there is none to share.
     */
    public Object getBaseContext() {
        return null;
    }

    public synchronized void release() {
        for (RongRTCVideoView view : boundViews) {
            view.release();
        }
        boundViews.clear();
    }
}
