// Stand-in for the media engine (no native code): replaces the engine's AudioTrack. A local track
// passes its source's audio to the connections that send it; a remote track only carries its id.
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    /** Engine side: takes the audio a track sends. */
    interface Sink {
        void onAudio(byte[] data, int length, int sampleRate, int channels);
    }

    private final List<Sink> sinks = new CopyOnWriteArrayList<>();

    AudioTrack(String id) {
        super(id);
    }

    void addSink(Sink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    void removeSink(Sink sink) {
        sinks.remove(sink);
    }

    void deliverAudio(byte[] data, int length, int sampleRate, int channels) {
        if (!enabled()) {
            return;
        }
        for (Sink sink : sinks) {
            sink.onAudio(data, length, sampleRate, channels);
        }
    }
}
