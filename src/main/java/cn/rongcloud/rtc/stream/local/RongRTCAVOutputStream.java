/*
 * Local outgoing stream that joins a video track with a render view and can feed externally
 * produced texture frames. The track and the view may arrive in either order. Whichever setter
 * completes the pair asks RongRTCVideoViewManager to render, passing the current user id and the
 * fixed label "RongCloudRTC". Frames pushed through sendTextureFrame reach a SenderVideoCapture
 * only after getSenderVideoCapture has created one. release drops all of these, so the setters
 * accept new values again afterwards.
 */
package cn.rongcloud.rtc.stream.local;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCStream;

import io.rong.common.RLog;

public class RongRTCAVOutputStream extends RongRTCStream {

    private static final String TAG = "RongRTCAVOutputStream";
    protected RongRTCVideoView rongRTCVideoView;
    private SenderVideoCapture senderVideoCapture;
    private VideoTrack videoTrack;

    public RongRTCAVOutputStream() {
    }

    /**
     * The media id is left null here and is filled in later through setMediaId.
     */
    public RongRTCAVOutputStream(MediaType type, String tag) {
        super(null, type);
        this.setTag(tag);
    }

    /**
     * 设置音视频 Track 给当前流
     * @param rongRTCVideoTrack
     */
    public void setRongRTCVideoTrack(VideoTrack rongRTCVideoTrack) {
        RLog.i(TAG, "setRongRTCVideoTrack() rongRTCVideoView " + rongRTCVideoView + "videoTrack: " + videoTrack);
        // Only the first non-null track is kept; later calls are ignored until release clears the
        // field. Rendering starts here only if a view is already attached, otherwise
        // setRongRTCVideoView starts it.
        if ( videoTrack == null) {
            this.videoTrack = rongRTCVideoTrack;
            if (rongRTCVideoView != null) {
                RongRTCVideoViewManager.getInstance().renderLocalVideoView(
                        videoTrack, rongRTCVideoView,
                        CenterManager.getInstance().getUserId(),
                        "RongCloudRTC"
                );
            }
        }
    }

    /**
     * 将当前流设置 RongRTCVideoView
     * @param rongRTCVideoView
     */
    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView) {
        RLog.i(TAG, "setRongRTCVideoView() videoTrack: " + videoTrack + " videoView: " + rongRTCVideoView);
        // Mirrors setRongRTCVideoTrack: the first view wins, and rendering starts immediately only
        // when a track is already present.
        if (this.rongRTCVideoView == null) {
            this.rongRTCVideoView = rongRTCVideoView;
            if (videoTrack != null) {
                RongRTCVideoViewManager.getInstance().renderLocalVideoView(
                        videoTrack, rongRTCVideoView,
                        CenterManager.getInstance().getUserId(),
                        "RongCloudRTC"
                );
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // The view is released before its reference is dropped, so its rendering resources are
        // freed and a later setRongRTCVideoView call can attach a new view.
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
            rongRTCVideoView = null;
        }
        videoTrack = null;
        senderVideoCapture = null;
    }

    /**
     * 获取视频源，不存在时创建
     * @return
     */
    public SenderVideoCapture getSenderVideoCapture() {
        // Lazily created and then reused, so every caller after the first shares one capture
        // instance until release sets it back to null.
        if (senderVideoCapture == null) {
            senderVideoCapture = new SenderVideoCapture();
        }
        return senderVideoCapture;
    }

    /**
     * 发送视频帧数据
     * @param textureId
     * @param rotatedWidth
     * @param rotatedHeight
     * @param transformMatrix
     * @param rotation
     * @param timestampNs
     */
    public void sendTextureFrame(int textureId, int rotatedWidth, int rotatedHeight, float[] transformMatrix, int rotation, long timestampNs) {
        // Frames sent before getSenderVideoCapture has been called, or after release, are silently
        // dropped.
        if (senderVideoCapture != null) {
            senderVideoCapture.onTextureFrameCaptured(textureId, rotatedWidth, rotatedHeight, transformMatrix, rotation, timestampNs);
        }
    }
}
