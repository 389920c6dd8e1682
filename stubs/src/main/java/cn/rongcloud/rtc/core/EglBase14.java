// Stand-in for the media engine (no native code): replaces the engine's EGL 1.4 helper. There is
// no EGL here, so it is never supported and the SDK keeps to byte-buffer capture.
package cn.rongcloud.rtc.core;

public class EglBase14 {
    public static boolean isEGL14Supported() {
        return false;
    }
}
