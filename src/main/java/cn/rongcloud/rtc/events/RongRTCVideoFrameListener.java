/*
 * Lets the app process each locally captured frame as a texture and return the id of the texture
 * to use instead.
 */
package cn.rongcloud.rtc.events;

/**
 * 本地采集的视频帧回调，可对纹理做处理后返回新的纹理 id。
 */
public interface RongRTCVideoFrameListener {

    int processVideoFrame(int width, int height, int textureId);
}
