/*
 * Wraps a native video source handle and passes requested output width, height and fps to native
 * code through JNI.
 */
package cn.rongcloud.rtc.core;

/**
 * Java version of webrtc::VideoSource.
 */
public class VideoSource extends MediaSource {
  public VideoSource(long nativeSource) {
    super(nativeSource);
  }

  public void adaptOutputFormat(int width, int height, int fps) {
    nativeAdaptOutputFormat(nativeSource, width, height, fps);
  }

  private static native void nativeAdaptOutputFormat(
      long nativeSource, int width, int height, int fps);
}
