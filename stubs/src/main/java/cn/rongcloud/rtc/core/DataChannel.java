// Stand-in for the media engine (no native code): replaces the engine's DataChannel. This engine
// opens no data channels; the type exists for RongRTCConnection.Observer.
package cn.rongcloud.rtc.core;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
