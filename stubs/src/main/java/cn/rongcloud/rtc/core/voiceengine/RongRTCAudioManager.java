// Stand-in for the media engine (no native code): replaces the engine's audio manager settings.
// There is no OpenSL ES here; the setting is only kept.
package cn.rongcloud.rtc.core.voiceengine;

public final class RongRTCAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    private RongRTCAudioManager() {
    }

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
