// Stand-in for the media engine (no native code): replaces the engine's MediaCodec encoder probe.
// No hardware encoder is used here.
package cn.rongcloud.rtc.core;

public class MediaCodecVideoEncoder {
    public static boolean isH264HwSupported() {
        return false;
    }
}
