// Stand-in for the media engine (no native code): the engine's own VideoSource, made by
// RongRTCConnectionFactory.createVideoSource. It does in Java what the native source does: adapts
// the captured frames to the format given to adaptOutputFormat (fits them in the box either way
// round, never scales up, drops frames above the fps) and hands them to its tracks. Disposing it
// disposes its capturer, which stops the capture thread.
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class EngineVideoSource extends VideoSource implements VideoCapturer.CapturerObserver {
    private final VideoCapturer capturer;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private int boxWidth;
    private int boxHeight;
    private int fps;
    private long lastTimestampNs = Long.MIN_VALUE;

    EngineVideoSource(long handle, VideoCapturer capturer) {
        super(handle);
        this.capturer = capturer;
        capturer.initialize(this);
    }

    @Override
    public synchronized void adaptOutputFormat(int width, int height, int fps) {
        this.boxWidth = width;
        this.boxHeight = height;
        this.fps = fps;
    }

    @Override
    public void dispose() {
        super.dispose();
        capturer.dispose();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    @Override
    public void onFrameCaptured(VideoRenderer.I420Frame frame, long timestampNs) {
        if (isDisposed()) {
            return;
        }
        int width = frame.width;
        int height = frame.height;
        synchronized (this) {
            if (fps > 0 && lastTimestampNs != Long.MIN_VALUE && timestampNs >= lastTimestampNs
                    && timestampNs - lastTimestampNs < 900000000L / fps) {
                return;
            }
            lastTimestampNs = timestampNs;
            if (boxWidth > 0 && boxHeight > 0) {
                int bw = boxWidth;
                int bh = boxHeight;
                if ((bw > bh) != (width > height)) {
                    bw = boxHeight;
                    bh = boxWidth;
                }
                double scale = Math.min((double) bw / width, (double) bh / height);
                if (scale < 1.0) {
                    width = Math.max(2, ((int) (width * scale)) & ~1);
                    height = Math.max(2, ((int) (height * scale)) & ~1);
                }
            }
        }
        VideoRenderer.I420Frame out = Frames.scale(frame, width, height);
        for (VideoTrack track : tracks) {
            track.deliverFrame(out, timestampNs);
        }
    }
}
