/*
 * Each frame delivered through the renderer triggers a redraw via postInvalidate and is then
 * returned with renderFrameDone. A view is bound to one track at a time through bind, which
 * RongRTCVideoViewManager calls, and is unbound with release. bind and release share the instance
 * lock.
 */
package cn.rongcloud.rtc.engine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;

/**
 * 显示一路视频的 View，可放在应用的布局中。视频帧以 VideoRenderer.Callbacks 的方式送达，
 * 绑定后第一帧到达时通过 CenterManager.onFirstFrameDraw(userId, tag) 报告首帧。
 */
public class RongRTCVideoView extends View implements VideoRenderer.Callbacks {

    private VideoTrack videoTrack;
    private VideoRenderer renderer;
    private String userId;
    private String tag;
    /**
     * Read on the frame thread and written from the app. It is volatile so the next frame sees a
     * change.
     */
    private volatile boolean allowRenderer = true;
    /**
     * Reset by release, so the first-frame report fires once per binding.
     */
    private volatile boolean firstFrameRendered;

    public RongRTCVideoView(Context context) {
        super(context);
    }

    public RongRTCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Detaches from the previous track and returns a new renderer for the given one; the caller
     * adds it to the track.
     */
    synchronized VideoRenderer bind(VideoTrack track, String userId, String tag) {
        // Removes the old renderer from the old track before the fields are replaced. Without this
        // step, the old track would keep pushing frames into this view.
        release();
        this.videoTrack = track;
        this.userId = userId;
        this.tag = tag;
        this.renderer = new VideoRenderer(this);
        return renderer;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        // While rendering is off, the first frame is not reported either. The report comes with
        // the first frame after rendering is turned back on.
        if (allowRenderer) {
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                CenterManager.getInstance().onFirstFrameDraw(userId, tag);
            }
            postInvalidate();
        }
        // Runs whether or not the frame was shown, so every delivered frame is handed back.
        VideoRenderer.renderFrameDone(frame);
    }

    /**
     * 是否显示收到的视频帧
     */
    public void setAllowRenderer(boolean allowRenderer) {
        this.allowRenderer = allowRenderer;
    }

    /**
     * 清除当前显示的画面
     */
    public void clearScreen() {
        invalidate();
    }

    /**
     * 左右镜像显示，在主线程生效
     */
    public void setMirror(final boolean mirror) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // A scale of -1 flips the view horizontally around its pivot.
                setScaleX(mirror ? -1f : 1f);
            }
        });
    }

    /**
     * 与视频 track 解除绑定；再次绑定后重新报告首帧。
     */
    public synchronized void release() {
        // Both fields are null after an earlier release, so calling it twice only resets the
        // fields again.
        if (videoTrack != null && renderer != null) {
            videoTrack.removeRenderer(renderer);
        }
        videoTrack = null;
        renderer = null;
        firstFrameRendered = false;
    }
}
