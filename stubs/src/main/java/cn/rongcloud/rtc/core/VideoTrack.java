// Stand-in for the media engine (no native code): replaces the engine's VideoTrack. Frames from
// its source (local) or from the connection (remote) go to its renderers, each getting its own
// frame object, and to the connections that send it. A disabled track passes nothing on.
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    /** Engine side: takes the frames a track sends. */
    interface Sink {
        void onFrame(VideoRenderer.I420Frame frame, long timestampNs);
    }

    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    private final List<Sink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        if (renderer != null && !renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    boolean hasRenderers() {
        return !renderers.isEmpty();
    }

    void addSink(Sink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    void removeSink(Sink sink) {
        sinks.remove(sink);
    }

    void deliverFrame(VideoRenderer.I420Frame frame, long timestampNs) {
        if (!enabled()) {
            return;
        }
        for (Sink sink : sinks) {
            sink.onFrame(frame, timestampNs);
        }
        for (VideoRenderer renderer : renderers) {
            renderer.render(frame.copy());
        }
    }
}
