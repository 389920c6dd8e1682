// Stand-in for the media engine (no native code): replaces the engine's keeper of shared EGL
// contexts. This engine makes no EGL contexts, so there is nothing to release.
package cn.rongcloud.rtc.core;

public class EglBaseManager {
    public static void releaseAll() {
    }
}
