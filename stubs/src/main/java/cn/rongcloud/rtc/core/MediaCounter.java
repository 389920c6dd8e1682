// Stand-in for the media engine (no native code): what one track has sent or received, counted
// the way a rate-controlled encoder would packetise it; getStats turns it into an ssrc report
// (replaces the native send/receive stream statistics). Rates go by the frames' media timestamps,
// not the wall clock (which Robolectric stops in engine code).
package cn.rongcloud.rtc.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte and packet counts come only from the kbps given to setCodec and the frame or audio
 * interval, so the media content never changes them, unlike WebRTC's native counters, which count
 * the packets actually sent or received.
 */
final class MediaCounter {
    private static final int MTU = 1200;
    private static final long AUDIO_PACKET_NS = 20000000L;

    final String trackId;
    final boolean audio;
    final long ssrc;
    private String codec;
    private int kbps;
    private long bytes;
    private long packets;
    private int width;
    private int height;
    private int level;
    private long pendingAudioBytes;
    private long lastFrameNs = Long.MIN_VALUE;
    /** Media timestamps of the frames of the last second (the frame rate). */
    private final ArrayDeque<Long> frameTimesNs = new ArrayDeque<>();

    MediaCounter(String trackId, boolean audio, long ssrc) {
        this.trackId = trackId;
        this.audio = audio;
        this.ssrc = ssrc;
    }

    synchronized void setCodec(String codec, int kbps) {
        this.codec = codec;
        this.kbps = kbps;
    }

    synchronized void onVideoFrame(int frameWidth, int frameHeight, long timestampNs) {
        long intervalNs = 1000000000L / 15;
        if (lastFrameNs != Long.MIN_VALUE && timestampNs > lastFrameNs) {
            intervalNs = Math.min(timestampNs - lastFrameNs, 1000000000L);
        }
        lastFrameNs = timestampNs;
        int size = Frames.encodedSize(kbps, intervalNs);
        bytes += size;
        packets += (size + MTU - 1) / MTU;
        width = frameWidth;
        height = frameHeight;
        if (!frameTimesNs.isEmpty() && timestampNs < frameTimesNs.peekLast()) {
            frameTimesNs.clear();
        }
        frameTimesNs.addLast(timestampNs);
        while (frameTimesNs.peekFirst() <= timestampNs - 1000000000L) {
            frameTimesNs.removeFirst();
        }
    }

    /** 16-bit little-endian PCM: one packet per 20 ms of audio; the level is the peak sample. */
    synchronized void onAudio(byte[] data, int length, int sampleRate, int channels) {
        long bytesPer20Ms = (long) sampleRate * channels * 2 / 50;
        if (bytesPer20Ms <= 0) {
            return;
        }
        pendingAudioBytes += length;
        while (pendingAudioBytes >= bytesPer20Ms) {
            pendingAudioBytes -= bytesPer20Ms;
            onAudioPacket();
        }
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            peak = Math.max(peak, Math.min(32767, Math.abs(sample)));
        }
        level = peak;
    }

    synchronized void onAudioPacket() {
        packets++;
        bytes += Frames.encodedSize(kbps, AUDIO_PACKET_NS);
    }

    synchronized long bytes() {
        return bytes;
    }

    synchronized StatsReport report(boolean send, double timestamp) {
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("ssrc", String.valueOf(ssrc)));
        values.add(new StatsReport.Value("googTrackId", trackId));
        values.add(new StatsReport.Value("mediaType", audio ? "audio" : "video"));
        values.add(new StatsReport.Value("googCodecName", codec == null ? "" : codec));
        values.add(new StatsReport.Value(send ? "bytesSent" : "bytesReceived", String.valueOf(bytes)));
        values.add(new StatsReport.Value(send ? "packetsSent" : "packetsReceived", String.valueOf(packets)));
        // packetsLost is always 0, and googRtt is always 0 on the send side, whereas WebRTC
        // reports measured loss and round-trip time.
        values.add(new StatsReport.Value("packetsLost", "0"));
        if (send) {
            values.add(new StatsReport.Value("googRtt", "0"));
        }
        if (audio) {
            values.add(new StatsReport.Value(send ? "audioInputLevel" : "audioOutputLevel",
                    String.valueOf(level)));
        } else {
            String suffix = send ? "Sent" : "Received";
            values.add(new StatsReport.Value("googFrameWidth" + suffix, String.valueOf(width)));
            values.add(new StatsReport.Value("googFrameHeight" + suffix, String.valueOf(height)));
            values.add(new StatsReport.Value("googFrameRate" + suffix, String.valueOf(frameTimesNs.size())));
        }
        return new StatsReport("ssrc_" + ssrc + (send ? "_send" : "_recv"), "ssrc", timestamp,
                values.toArray(new StatsReport.Value[0]));
    }
}
