// Stand-in for the media engine (no native code): writes the engine's offers and reads the
// sections of an SDP text (replaces the native SDP handling).
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes an offer from a list of sections and reads an SDP text back into sections, far more
 * narrowly than the native engine's SDP handling. Every offer uses fixed codecs (opus 111 for
 * audio, VP8 96 and H264 98 for video), port 9 and an origin of 127.0.0.1. It writes no candidate
 * or fingerprint lines. The parser keeps only the m=, a=mid, a=rtpmap, a=msid, a=ssrc and b=AS
 * lines.
 */
final class Sdp {
    private Sdp() {
    }

    /** One m= section of an offer: a sent track, or a receive-only section (streamId null). */
    static final class OfferSection {
        final String kind;
        final String streamId;
        final String trackId;
        final long ssrc;

        OfferSection(String kind, String streamId, String trackId, long ssrc) {
            this.kind = kind;
            this.streamId = streamId;
            this.trackId = trackId;
            this.ssrc = ssrc;
        }
    }

    /** One m= section as read from a text. */
    static final class Section {
        String kind;
        int port;
        final List<String> payloads = new ArrayList<>();
        String mid;
        final Map<String, String> rtpmap = new HashMap<>();
        /** Pairs of stream id and track id, from a=msid and a=ssrc ... msid lines. */
        final List<String[]> msids = new ArrayList<>();
        final Map<String, Long> ssrcByTrack = new HashMap<>();
        long firstSsrc;
        int bandwidthKbps;

        /** The codec the section puts first, or null. */
        String codec() {
            return payloads.isEmpty() ? null : rtpmap.get(payloads.get(0));
        }
    }

    static String offer(long sessionId, int version, String ufrag, String pwd, String cname,
                        String proto, List<OfferSection> sections) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + version + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        Set<String> streams = new LinkedHashSet<>();
        for (int i = 0; i < sections.size(); i++) {
            bundle.append(' ').append(sections.get(i).kind).append(i);
            if (sections.get(i).streamId != null) {
                streams.add(sections.get(i).streamId);
            }
        }
        line(sdp, bundle.toString());
        StringBuilder wms = new StringBuilder("a=msid-semantic: WMS");
        for (String stream : streams) {
            wms.append(' ').append(stream);
        }
        line(sdp, wms.toString());
        for (int i = 0; i < sections.size(); i++) {
            OfferSection section = sections.get(i);
            boolean audio = "audio".equals(section.kind);
            line(sdp, "m=" + section.kind + " 9 " + proto + (audio ? " 111" : " 96 98"));
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + ufrag);
            line(sdp, "a=ice-pwd:" + pwd);
            line(sdp, "a=mid:" + section.kind + i);
            line(sdp, section.streamId != null ? "a=sendrecv" : "a=recvonly");
            line(sdp, "a=rtcp-mux");
            if (audio) {
                line(sdp, "a=rtpmap:111 opus/48000/2");
                line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
            } else {
                line(sdp, "a=rtpmap:96 VP8/90000");
                line(sdp, "a=rtpmap:98 H264/90000");
                line(sdp, "a=fmtp:98 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
            }
            if (section.streamId != null) {
                line(sdp, "a=ssrc:" + section.ssrc + " cname:" + cname);
                line(sdp, "a=msid:" + section.streamId + " " + section.trackId);
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    static List<Section> parse(String text) {
        List<Section> sections = new ArrayList<>();
        if (text == null) {
            return sections;
        }
        Section current = null;
        // Unknown lines are skipped, and malformed numbers read as 0, so a bad text still gives
        // sections. WebRTC's native parser instead rejects a description with a malformed line.
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new Section();
                sections.add(current);
                String[] parts = line.substring(2).split(" ");
                current.kind = parts[0];
                current.port = parts.length > 1 ? toInt(parts[1]) : 0;
                for (int i = 3; i < parts.length; i++) {
                    current.payloads.add(parts[i]);
                }
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6).trim();
            } else if (line.startsWith("a=rtpmap:")) {
                String[] parts = line.substring(9).split(" ", 2);
                if (parts.length == 2) {
                    current.rtpmap.put(parts[0], parts[1].split("/")[0]);
                }
            } else if (line.startsWith("a=msid:")) {
                addMsid(current, line.substring(7).trim().split(" "), 0);
            } else if (line.startsWith("a=ssrc:")) {
                String[] parts = line.substring(7).split(" ");
                long ssrc = toLong(parts[0]);
                if (current.firstSsrc == 0) {
                    current.firstSsrc = ssrc;
                }
                if (parts.length > 1 && parts[1].startsWith("msid:")) {
                    String[] ids = line.substring(line.indexOf("msid:") + 5).trim().split(" ");
                    addMsid(current, ids, ssrc);
                }
            } else if (line.startsWith("b=AS:")) {
                current.bandwidthKbps = toInt(line.substring(5).trim());
            }
        }
        return sections;
    }

    private static void addMsid(Section section, String[] ids, long ssrc) {
        if (ids.length == 0 || ids[0].isEmpty()) {
            return;
        }
        String trackId = ids.length > 1 ? ids[1] : ids[0] + "_" + section.kind;
        for (String[] known : section.msids) {
            if (known[0].equals(ids[0]) && known[1].equals(trackId)) {
                if (ssrc != 0) {
                    section.ssrcByTrack.put(trackId, ssrc);
                }
                return;
            }
        }
        section.msids.add(new String[]{ids[0], trackId});
        if (ssrc != 0) {
            section.ssrcByTrack.put(trackId, ssrc);
        }
    }

    static Section byMid(List<Section> sections, String mid) {
        for (Section section : sections) {
            if (mid != null && mid.equals(section.mid)) {
                return section;
            }
        }
        return null;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
