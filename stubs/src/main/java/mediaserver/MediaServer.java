// Stand-in for the media server that RongMediaSignalClient posts to (POST /exchange, /exit and
// /server/resolution/change). A JDK HttpServer on 127.0.0.1 that keeps, per room and per RTC token,
// the streams the caller published (from the offer's a=msid lines), gives each a uri, and answers
// an SDP that holds the streams the caller subscribed to. Host-side controls for tests and the
// example are marked as such.
package mediaserver;

import cn.rongcloud.rtc.RTCErrorCode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MediaServer {

    public static final String EXCHANGE = "/exchange";
    public static final String EXIT = "/exit";
    public static final String RESOLUTION = "/server/resolution/change";

    private static final String TINY = "_tiny";
    private static final String HOST_TOKEN = "host:";

    private static final int OK = RTCErrorCode.RongRTCCodeServerOK.getValue();
    private static final int JSON_FORMAT_ERROR = RTCErrorCode.RongRTCCodeJsonFormatError.getValue();
    private static final int SDP_FORMAT_ERROR = RTCErrorCode.RongRTCCodeSdpFormatError.getValue();
    private static final int HEADER_MISSING = RTCErrorCode.RongRTCCodeHeaderMissing.getValue();
    private static final int TOKEN_INVALID = RTCErrorCode.RongRTCCodeTokenInvalid.getValue();

    /** One published stream: at most one audio and one video track, as the SDK expects. */
    private static final class Stream {
        final String id;
        String audioTrack;
        String videoTrack;

        Stream(String id) {
            this.id = id;
        }
    }

    /** What one RTC token (one signed-in user) has published in a room. */
    private static final class Session {
        String userId;
        LinkedHashMap<String, Stream> streams = new LinkedHashMap<>();
    }

    /** roomId -> token -> session; guarded by this. */
    private final Map<String, LinkedHashMap<String, Session>> rooms = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, ArrayDeque<Integer>> forcedCodes = new HashMap<>();
    private final Map<String, ArrayDeque<Integer>> forcedStatus = new HashMap<>();
    private final Map<String, String> lastBodies = new HashMap<>();
    private final Map<String, Map<String, String>> lastHeaders = new HashMap<>();
    private final Map<String, String> lastResponses = new HashMap<>();
    private int sdpVersion = 1;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;

    /** Host side: binds 127.0.0.1 on a free port and starts serving. */
    public MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MediaServer");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        for (final String path : new String[]{EXCHANGE, EXIT, RESOLUTION}) {
            server.createContext(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(path, exchange);
                }
            });
        }
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Host side: a started server. */
    public static MediaServer start() throws IOException {
        return new MediaServer();
    }

    /** Host side: the base url to pass to RongRTCEngine.setMediaServerUrl. */
    public String getUrl() {
        return url;
    }

    /** Host side. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP ----

    private void serve(String path, HttpExchange exchange) throws IOException {
        try {
            // contexts match by prefix; only the exact paths are served
            if (!path.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "");
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, "");
                return;
            }
            String body = readAll(exchange.getRequestBody());
            Integer status;
            Integer code;
            synchronized (this) {
                lastBodies.put(path, body);
                Map<String, String> headers = new HashMap<>();
                for (String name : exchange.getRequestHeaders().keySet()) {
                    headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
                }
                lastHeaders.put(path, headers);
                status = poll(forcedStatus, path);
                code = poll(forcedCodes, path);
            }
            String response;
            if (status != null) {
                response = "";
                send(exchange, status, response);
            } else {
                response = code != null ? result(code).toString() : answer(path, exchange, body).toString();
                send(exchange, 200, response);
            }
            synchronized (this) {
                lastResponses.put(path, response);
                Integer n = counts.get(path);
                counts.put(path, n == null ? 1 : n + 1);
                notifyAll();
            }
        } catch (JSONException e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, HttpExchange exchange, String body) throws JSONException {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            return result(JSON_FORMAT_ERROR);
        }
        String roomId = exchange.getRequestHeaders().getFirst("RoomId");
        if (isEmpty(roomId)) {
            return result(HEADER_MISSING);
        }
        // the body carries the token on /exchange and /exit; the Token header is always sent
        String token = json.optString("token", null);
        if (isEmpty(token)) {
            token = exchange.getRequestHeaders().getFirst("Token");
        }
        if (isEmpty(token)) {
            return result(TOKEN_INVALID);
        }
        if (EXCHANGE.equals(path)) {
            return exchangeSdp(roomId, token, json);
        }
        if (EXIT.equals(path)) {
            synchronized (this) {
                LinkedHashMap<String, Session> room = rooms.get(roomId);
                if (room != null) {
                    room.remove(token);
                    if (room.isEmpty()) {
                        rooms.remove(roomId);
                    }
                }
            }
        }
        // RESOLUTION: accepted; the body stays readable through lastBody
        return result(OK);
    }

    /**
     * The offer's streams replace what this token published before, so a stream left out of the
     * offer is unpublished. The answer holds one m-section per subscribed uri still published.
     */
    private synchronized JSONObject exchangeSdp(String roomId, String token, JSONObject json) throws JSONException {
        JSONObject sdpObj = json.optJSONObject("sdp");
        String offer = sdpObj == null ? null : sdpObj.optString("sdp", null);
        if (isEmpty(offer) || !offer.trim().startsWith("v=")) {
            return result(SDP_FORMAT_ERROR);
        }
        LinkedHashMap<String, Session> room = rooms.get(roomId);
        if (room == null) {
            room = new LinkedHashMap<>();
            rooms.put(roomId, room);
        }
        Session session = room.get(token);
        if (session == null) {
            session = new Session();
            room.put(token, session);
        }
        session.streams = parseOffer(offer);
        for (String streamId : session.streams.keySet()) {
            session.userId = userOf(streamId);
        }

        // streamId -> {audio track, video track} to send, in subscription order
        LinkedHashMap<String, String[]> subscribed = new LinkedHashMap<>();
        JSONArray subscribeList = json.optJSONArray("subscribeList");
        for (int i = 0; subscribeList != null && i < subscribeList.length(); i++) {
            JSONObject item = subscribeList.optJSONObject(i);
            String uri = item == null ? null : item.optString("uri", null);
            Object[] found = uri == null ? null : findUri(roomId, room, uri);
            if (found == null) {
                continue;
            }
            Session owner = (Session) found[0];
            Stream stream = (Stream) found[1];
            String[] tracks = subscribed.get(stream.id);
            if (tracks == null) {
                tracks = new String[2];
                subscribed.put(stream.id, tracks);
            }
            if ("audio".equals(found[2])) {
                tracks[0] = stream.audioTrack;
            } else {
                // simulcast 2 asks for the tiny stream; it goes out under the main stream's id
                Stream tiny = owner.streams.get(stream.id + TINY);
                boolean wantTiny = item.optInt("simulcast", 1) == 2;
                tracks[1] = wantTiny && tiny != null && tiny.videoTrack != null ? tiny.videoTrack : stream.videoTrack;
            }
        }

        JSONObject sdp = new JSONObject();
        sdp.put("type", "answer");
        sdp.put("sdp", answerSdp(offer, subscribed));
        JSONObject result = result(OK);
        result.put("sdp", sdp);
        result.put("publishList", resources(roomId, session));
        return result;
    }

    /** [session, stream, "audio"|"video"] for a uri published in the room, or null. */
    private Object[] findUri(String roomId, Map<String, Session> room, String uri) {
        for (Session session : room.values()) {
            for (Stream stream : session.streams.values()) {
                if (stream.audioTrack != null && uri.equals(uri(roomId, stream.id, "audio"))) {
                    return new Object[]{session, stream, "audio"};
                }
                if (stream.videoTrack != null && uri.equals(uri(roomId, stream.id, "video"))) {
                    return new Object[]{session, stream, "video"};
                }
            }
        }
        return null;
    }

    /**
     * The session's resources as the SDK reads them (MediaResourceInfo): msid, mediaType (0 audio,
     * 1 video), uri, features, state 1. A _tiny stream is no resource of its own: it marks its main
     * stream's video "simulcast".
     */
    private JSONArray resources(String roomId, Session session) throws JSONException {
        JSONArray list = new JSONArray();
        for (Stream stream : session.streams.values()) {
            if (stream.id.endsWith(TINY)) {
                continue;
            }
            String tag = stream.id.substring(stream.id.indexOf('_') + 1);
            if (stream.audioTrack != null) {
                list.put(resource(roomId, stream, tag, 0, null));
            }
            if (stream.videoTrack != null) {
                Stream tiny = session.streams.get(stream.id + TINY);
                list.put(resource(roomId, stream, tag, 1, tiny != null && tiny.videoTrack != null ? "simulcast" : null));
            }
        }
        return list;
    }

    private JSONObject resource(String roomId, Stream stream, String tag, int type, String features) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tag", tag);
        json.put("msid", stream.id);
        json.put("mediaType", type);
        json.put("uri", uri(roomId, stream.id, type == 0 ? "audio" : "video"));
        json.putOpt("features", features);
        json.put("state", 1);
        return json;
    }

    private String uri(String roomId, String streamId, String kind) {
        try {
            return url + "/media/" + URLEncoder.encode(roomId, "UTF-8") + "/"
                    + URLEncoder.encode(streamId, "UTF-8") + "/" + kind;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- SDP ----

    /** Streams from a=msid:<streamId> <trackId> (or a=ssrc:<n> msid:...), kind from their m= line. */
    static LinkedHashMap<String, Stream> parseOffer(String offer) {
        LinkedHashMap<String, Stream> streams = new LinkedHashMap<>();
        String kind = null;
        for (String line : offer.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                kind = line.startsWith("m=audio") ? "audio" : line.startsWith("m=video") ? "video" : null;
                continue;
            }
            int at = line.startsWith("a=msid:") ? 7
                    : line.startsWith("a=ssrc:") && line.contains(" msid:") ? line.indexOf(" msid:") + 6 : -1;
            if (at < 0 || kind == null) {
                continue;
            }
            String[] ids = line.substring(at).trim().split("\\s+");
            if (ids.length < 2 || ids[0].isEmpty() || "-".equals(ids[0])) {
                continue;
            }
            Stream stream = streams.get(ids[0]);
            if (stream == null) {
                stream = new Stream(ids[0]);
                streams.put(ids[0], stream);
            }
            if ("audio".equals(kind)) {
                stream.audioTrack = ids[1];
            } else {
                stream.videoTrack = ids[1];
            }
        }
        return streams;
    }

    /** Payload type of a codec in the offer's rtpmap lines, or the fallback. */
    private static String payload(String offer, String codec, String fallback) {
        for (String line : offer.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("a=rtpmap:") && line.toUpperCase().contains(" " + codec.toUpperCase() + "/")) {
                return line.substring(9, line.indexOf(' '));
            }
        }
        return fallback;
    }

    private String answerSdp(String offer, LinkedHashMap<String, String[]> subscribed) {
        String opus = payload(offer, "opus", "111");
        String vp8 = payload(offer, "VP8", "96");
        String h264 = payload(offer, "H264", "98");
        StringBuilder media = new StringBuilder();
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        int mid = 0;
        for (Map.Entry<String, String[]> entry : subscribed.entrySet()) {
            for (int i = 0; i < 2; i++) {
                String track = entry.getValue()[i];
                if (track == null) {
                    continue;
                }
                if (i == 0) {
                    media.append("m=audio 9 UDP/TLS/RTP/SAVPF ").append(opus).append("\r\n");
                } else {
                    media.append("m=video 9 UDP/TLS/RTP/SAVPF ").append(vp8).append(' ').append(h264).append("\r\n");
                }
                media.append("c=IN IP4 127.0.0.1\r\n")
                        .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                        .append("a=ice-ufrag:mediaserver\r\n")
                        .append("a=ice-pwd:mediaserverstandinpassword\r\n")
                        .append("a=setup:passive\r\n")
                        .append("a=mid:").append(mid).append("\r\n")
                        .append("a=sendonly\r\n")
                        .append("a=rtcp-mux\r\n");
                if (i == 0) {
                    media.append("a=rtpmap:").append(opus).append(" opus/48000/2\r\n");
                } else {
                    media.append("a=rtpmap:").append(vp8).append(" VP8/90000\r\n")
                            .append("a=rtpmap:").append(h264).append(" H264/90000\r\n");
                }
                media.append("a=msid:").append(entry.getKey()).append(' ').append(track).append("\r\n");
                bundle.append(' ').append(mid++);
            }
        }
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- 1 ").append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (mid > 0) {
            sdp.append(bundle).append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        for (String streamId : subscribed.keySet()) {
            sdp.append(' ').append(streamId);
        }
        sdp.append("\r\n").append(media);
        return sdp.toString();
    }

    // ---- host-side controls ----

    /**
     * Host side: a member that is not driven by the SDK publishes stream userId_tag (audio and/or
     * video; with tiny, also userId_tag_tiny for simulcast). Returns the resources as the JSON
     * array the SDK keeps under the member's "uris" data.
     */
    public synchronized String publishRemote(String roomId, String userId, String tag, boolean audio, boolean video, boolean tiny) {
        LinkedHashMap<String, Session> room = rooms.get(roomId);
        if (room == null) {
            room = new LinkedHashMap<>();
            rooms.put(roomId, room);
        }
        Session session = room.get(HOST_TOKEN + userId);
        if (session == null) {
            session = new Session();
            session.userId = userId;
            room.put(HOST_TOKEN + userId, session);
        }
        String streamId = userId + "_" + tag;
        Stream stream = new Stream(streamId);
        stream.audioTrack = audio ? streamId + "_audio" : null;
        stream.videoTrack = video ? streamId + "_video" : null;
        session.streams.put(streamId, stream);
        session.streams.remove(streamId + TINY);
        if (tiny && video) {
            Stream small = new Stream(streamId + TINY);
            small.videoTrack = streamId + "_video" + TINY;
            session.streams.put(small.id, small);
        }
        return resources(roomId, userId);
    }

    /** Host side: takes back every stream publishRemote made for the member. */
    public synchronized void unpublishRemote(String roomId, String userId) {
        LinkedHashMap<String, Session> room = rooms.get(roomId);
        if (room != null) {
            room.remove(HOST_TOKEN + userId);
        }
    }

    /** Host side: the resources a user has published in the room, as a JSON array ("[]" if none). */
    public synchronized String resources(String roomId, String userId) {
        JSONArray all = new JSONArray();
        LinkedHashMap<String, Session> room = rooms.get(roomId);
        try {
            for (Session session : room == null ? new ArrayList<Session>() : room.values()) {
                if (userId.equals(session.userId)) {
                    JSONArray list = resources(roomId, session);
                    for (int i = 0; i < list.length(); i++) {
                        all.put(list.get(i));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return all.toString();
    }

    /** Host side: every stream id published in the room, _tiny ones included. */
    public synchronized List<String> streamIds(String roomId) {
        List<String> ids = new ArrayList<>();
        LinkedHashMap<String, Session> room = rooms.get(roomId);
        if (room != null) {
            for (Session session : room.values()) {
                ids.addAll(session.streams.keySet());
            }
        }
        return ids;
    }

    /** Host side: requests answered on the path (EXCHANGE, EXIT, RESOLUTION). */
    public synchronized int requestCount(String path) {
        Integer n = counts.get(path);
        return n == null ? 0 : n;
    }

    /** Host side: waits until the path has answered at least count requests; false on timeout. */
    public synchronized boolean awaitRequestCount(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (requestCount(path) < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Host side: the next request on the path gets only {"resultCode": code}, e.g. 40008. */
    public synchronized void forceNextResultCode(String path, int code) {
        queue(forcedCodes, path).add(code);
    }

    /** Host side: the next request on the path gets this HTTP status and an empty body. */
    public synchronized void forceNextHttpStatus(String path, int status) {
        queue(forcedStatus, path).add(status);
    }

    /** Host side: the body of the last request on the path, or null. */
    public synchronized String lastBody(String path) {
        return lastBodies.get(path);
    }

    /** Host side: a header of the last request on the path (name in any case), or null. */
    public synchronized String lastHeader(String path, String name) {
        Map<String, String> headers = lastHeaders.get(path);
        return headers == null ? null : headers.get(name.toLowerCase());
    }

    /** Host side: the last response body sent on the path, or null. */
    public synchronized String lastResponse(String path) {
        return lastResponses.get(path);
    }

    // ---- helpers ----

    private static ArrayDeque<Integer> queue(Map<String, ArrayDeque<Integer>> map, String path) {
        ArrayDeque<Integer> queue = map.get(path);
        if (queue == null) {
            queue = new ArrayDeque<>();
            map.put(path, queue);
        }
        return queue;
    }

    private static Integer poll(Map<String, ArrayDeque<Integer>> map, String path) {
        ArrayDeque<Integer> queue = map.get(path);
        return queue == null ? null : queue.poll();
    }

    private static JSONObject result(int code) throws JSONException {
        JSONObject json = new JSONObject();
        // the SDK reads resultCode with getString
        json.put("resultCode", String.valueOf(code));
        return json;
    }

    /** As the SDK splits a stream label: the part before the last '_', after dropping _tiny. */
    private static String userOf(String streamId) {
        String id = streamId.endsWith(TINY) ? streamId.substring(0, streamId.length() - TINY.length()) : streamId;
        int index = id.lastIndexOf('_');
        return index > 0 ? id.substring(0, index) : id;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
