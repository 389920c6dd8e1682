/*
 * Value holder for custom video input, with width, height and frame rate set once in the
 * constructor.
 */
package cn.rongcloud.rtc.engine.connection;

/**
 * 应用自定义视频输入的参数：宽、高与帧率。
 */
public class RongRTCVideoSender {
    private int width;
    private int height;
    private int fps;

    public RongRTCVideoSender(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
