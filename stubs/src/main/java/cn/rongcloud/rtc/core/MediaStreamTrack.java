// Stand-in for the media engine (no native code): replaces the engine's MediaStreamTrack, the
// common part of audio and video tracks.
package cn.rongcloud.rtc.core;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
