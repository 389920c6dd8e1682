// Stand-in for the media engine (no native code): replaces the engine's MediaStream, a labelled
// set of audio and video tracks.
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public synchronized boolean addTrack(AudioTrack track) {
        if (track == null || audioTracks.contains(track)) {
            return false;
        }
        return audioTracks.add(track);
    }

    public synchronized boolean addTrack(VideoTrack track) {
        if (track == null || videoTracks.contains(track)) {
            return false;
        }
        return videoTracks.add(track);
    }

    public synchronized boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public synchronized boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    /** Engine side: the audio tracks, then the video tracks, as they are now. */
    synchronized List<MediaStreamTrack> tracks() {
        List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(audioTracks);
        tracks.addAll(videoTracks);
        return tracks;
    }

    public String label() {
        return label;
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
