// Stand-in for the media engine (no native code): replaces the engine's AudioSource. It hands the
// audio the engine records (see RongRTCConnectionFactory) to its tracks.
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioSource extends MediaSource {
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();

    AudioSource(long handle) {
        super(handle);
    }

    void addTrack(AudioTrack track) {
        tracks.add(track);
    }

    void deliverAudio(byte[] data, int length, int sampleRate, int channels) {
        if (isDisposed()) {
            return;
        }
        for (AudioTrack track : tracks) {
            track.deliverAudio(data, length, sampleRate, channels);
        }
    }
}
