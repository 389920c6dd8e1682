// Stand-in for the media engine (no native code): replaces the engine's peer connection.
// createOffer writes an SDP with one m= section per track of each added stream (a=msid lines,
// VP8 and H264 rtpmaps) and receive-only sections as the constraints ask; setRemoteDescription
// takes an answer, raises onAddStream / onRemoveStream for the stream ids it names that are not
// local, and the first answer (or the first after a disconnect) brings ICE to CONNECTED. While
// connected, the local tracks in the local description are counted as sent, and the remote
// tracks receive media made here (video frames of REMOTE_WIDTH x REMOTE_HEIGHT at REMOTE_FPS on the
// connection's "RongRTC-media" thread, handed to their renderers). getStats reports both.
// Threads: every SdpObserver, Observer and StatsObserver call comes on the factory's engine thread;
// addStream, removeStream, getRemoteDescription, getStreamSize and dispose act on the caller's.
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the offer/answer exchange in memory on the factory's engine thread, with no transport, no
 * connectivity checks and no real encoding or decoding. Only the SDP text, the observer calls and
 * the synthetic media and statistics reach the caller, where WebRTC's PeerConnection would gather
 * candidates, connect and exchange packets. This connection can only take the offering side.
 */
public class RongRTCConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * Has no COMPLETED, which WebRTC's IceConnectionState includes.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /**
     * Lacks WebRTC's HAVE_REMOTE_OFFER and provisional-answer states, since this stub only plays
     * the offering side.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum ExternalEncryptType { ExternalEncryptNone }

    /**
     * This stub never calls onIceConnectionReceivingChange, onIceCandidatesRemoved, onDataChannel
     * or onAddTrack, whereas WebRTC raises onAddTrack for each new remote track alongside
     * onAddStream.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public ExternalEncryptType externalEncryptType = ExternalEncryptType.ExternalEncryptNone;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    static final int REMOTE_WIDTH = 640;
    static final int REMOTE_HEIGHT = 480;
    static final int REMOTE_FPS = 15;
    private static final String TAG = "RongRTCConnection";
    private static final AtomicInteger NUMBERS = new AtomicInteger();
    private static final AtomicLong SSRCS = new AtomicLong(100000000L);

    /** A local track being sent. */
    private static final class Sender implements VideoTrack.Sink, AudioTrack.Sink {
        final MediaStreamTrack track;
        final MediaCounter counter;

        Sender(MediaStreamTrack track, long ssrc) {
            this.track = track;
            this.counter = new MediaCounter(track.id(), track instanceof AudioTrack, ssrc);
        }

        void attach() {
            if (track instanceof AudioTrack) {
                ((AudioTrack) track).addSink(this);
            } else {
                ((VideoTrack) track).addSink(this);
            }
        }

        void detach() {
            if (track instanceof AudioTrack) {
                ((AudioTrack) track).removeSink(this);
            } else {
                ((VideoTrack) track).removeSink(this);
            }
        }

        @Override
        public void onFrame(VideoRenderer.I420Frame frame, long timestampNs) {
            counter.onVideoFrame(frame.width, frame.height, timestampNs);
        }

        @Override
        public void onAudio(byte[] data, int length, int sampleRate, int channels) {
            counter.onAudio(data, length, sampleRate, channels);
        }
    }

    /** A remote track and the media it receives. */
    private static final class Receiver {
        final MediaStreamTrack track;
        final MediaCounter counter;
        ScheduledFuture<?> ticks;
        final long startNs = System.nanoTime();
        long frames;

        Receiver(MediaStreamTrack track, long ssrc) {
            this.track = track;
            this.counter = new MediaCounter(track.id(), track instanceof AudioTrack, ssrc);
        }

        void tick() {
            if (track instanceof AudioTrack) {
                // Remote audio only bumps the packet counter, so nothing is decoded or played out,
                // unlike WebRTC.
                counter.onAudioPacket();
                return;
            }
            long n = frames++;
            long timestampNs = startNs + n * (1000000000L / REMOTE_FPS);
            counter.onVideoFrame(REMOTE_WIDTH, REMOTE_HEIGHT, timestampNs);
            VideoTrack video = (VideoTrack) track;
            if (video.hasRenderers()) {
                // Remote video is generated here from the frame number with flat chroma, and only
                // when a renderer is attached, rather than decoded from received packets as in
                // WebRTC.
                video.deliverFrame(Frames.make(REMOTE_WIDTH, REMOTE_HEIGHT, n, 128, 128), timestampNs);
            }
        }
    }

    private final RongRTCConnectionFactory factory;
    private final Observer observer;
    private final Object lock = new Object();
    private final int number = NUMBERS.incrementAndGet();
    private final Random random = new Random();
    private final long sessionId = Math.abs(random.nextLong() >> 2);
    private final String cname = token(16);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, Long> localSsrcs = new HashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, Receiver> receivers = new LinkedHashMap<>();
    private final Map<String, Sender> senders = new LinkedHashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private String iceUfrag;
    private String icePwd;
    private String gatheredUfrag;
    private int sessionVersion;
    private ScheduledExecutorService mediaThread;
    private volatile Thread mediaThreadRef;
    private boolean disposed;

    RongRTCConnection(RongRTCConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (lock) {
            if (disposed || stream == null || localStreams.contains(stream)) {
                return false;
            }
            localStreams.add(stream);
        }
        postRenegotiationNeeded();
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (lock) {
            if (disposed || !localStreams.remove(stream)) {
                return;
            }
            refreshSenders();
        }
        postRenegotiationNeeded();
    }

    public int getStreamSize() {
        synchronized (lock) {
            return localStreams.size();
        }
    }

    public SessionDescription getRemoteDescription() {
        synchronized (lock) {
            return remoteDescription;
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (lock) {
            // Only checks the state and returns true, and the candidate itself is never used,
            // whereas WebRTC hands it to the ICE transport.
            return !disposed && remoteDescription != null && candidate != null;
        }
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                String sdp;
                synchronized (lock) {
                    sdp = disposed ? null : buildOffer(constraints);
                }
                if (sdp == null) {
                    sdpObserver.onCreateFailure("CreateOffer failed: the connection is closed");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateFailure("CreateOffer failed: the engine is disposed");
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                boolean changed = false;
                IceCandidate candidate = null;
                synchronized (lock) {
                    if (disposed) {
                        error = "SetLocalDescription failed: the connection is closed";
                    } else if (!isSdp(sdp)) {
                        error = "SetLocalDescription failed: not an SDP";
                    } else if (sdp.type != SessionDescription.Type.OFFER) {
                        // Only an offer can be set locally, while WebRTC also takes a local answer
                        // after a remote offer.
                        error = "Failed to set local " + sdp.type.canonicalForm()
                                + " sdp: Called in wrong state: " + signalingState;
                    } else {
                        localDescription = sdp;
                        changed = signalingState != SignalingState.HAVE_LOCAL_OFFER;
                        signalingState = SignalingState.HAVE_LOCAL_OFFER;
                        if (iceUfrag != null && !iceUfrag.equals(gatheredUfrag)) {
                            gatheredUfrag = iceUfrag;
                            List<Sdp.Section> sections = Sdp.parse(sdp.description);
                            String mid = sections.isEmpty() || sections.get(0).mid == null
                                    ? "0" : sections.get(0).mid;
                            // The single candidate is a fixed loopback host address derived from
                            // the connection number, reported once per new ufrag. WebRTC gathers
                            // the device's real candidates.
                            candidate = new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                                    + (50000 + number) + " typ host generation 0 ufrag " + iceUfrag);
                        }
                    }
                }
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                if (changed) {
                    observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
                }
                sdpObserver.onSetSuccess();
                if (candidate != null) {
                    observer.onIceGatheringChange(IceGatheringState.GATHERING);
                    observer.onIceCandidate(candidate);
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
            }
        }, setFailure(sdpObserver));
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String error = null;
                boolean connect = false;
                boolean sendsAudio = false;
                List<MediaStream> removed = new ArrayList<>();
                List<MediaStream> added = new ArrayList<>();
                synchronized (lock) {
                    if (disposed) {
                        error = "SetRemoteDescription failed: the connection is closed";
                    } else if (!isSdp(sdp)) {
                        error = "SetRemoteDescription failed: not an SDP";
                    } else if (sdp.type == SessionDescription.Type.OFFER) {
                        // Remote offers are refused here, unlike in WebRTC, so this connection can
                        // only ever be the offerer.
                        error = "Failed to set remote offer sdp: this engine only takes answers";
                    } else if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                        error = "Failed to set remote " + sdp.type.canonicalForm()
                                + " sdp: Called in wrong state: " + signalingState;
                    } else {
                        remoteDescription = sdp;
                        signalingState = SignalingState.STABLE;
                        updateRemoteStreams(Sdp.parse(sdp.description), removed, added);
                        connect = iceState != IceConnectionState.CONNECTED;
                        if (!connect) {
                            startMedia();
                            refreshSenders();
                            sendsAudio = sendsAudio();
                        }
                    }
                }
                if (error != null) {
                    sdpObserver.onSetFailure(error);
                    return;
                }
                if (sendsAudio) {
                    factory.startAudioRecord();
                }
                observer.onSignalingChange(SignalingState.STABLE);
                for (MediaStream stream : removed) {
                    observer.onRemoveStream(stream);
                }
                for (MediaStream stream : added) {
                    observer.onAddStream(stream);
                }
                sdpObserver.onSetSuccess();
                if (connect) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, null);
                }
            }
        }, setFailure(sdpObserver));
    }

    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        synchronized (lock) {
            if (disposed) {
                return false;
            }
        }
        return post(new Runnable() {
            @Override
            public void run() {
                StatsReport[] reports;
                synchronized (lock) {
                    if (disposed) {
                        return;
                    }
                    reports = buildStats(track);
                }
                statsObserver.onComplete(reports);
            }
        }, null);
    }

    /** Host side: the transport drops, as on a network loss; the next answer connects again. */
    public void simulateIceDisconnected() {
        post(new Runnable() {
            @Override
            public void run() {
                ScheduledExecutorService stopped;
                synchronized (lock) {
                    if (disposed || iceState != IceConnectionState.CONNECTED) {
                        return;
                    }
                    iceState = IceConnectionState.DISCONNECTED;
                    for (Sender sender : senders.values()) {
                        sender.detach();
                    }
                    senders.clear();
                    stopped = takeMediaThread();
                }
                awaitStop(stopped);
                observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            }
        }, null);
    }

    public void dispose() {
        ScheduledExecutorService stopped;
        synchronized (lock) {
            if (disposed) {
                return;
            }
            disposed = true;
            signalingState = SignalingState.CLOSED;
            iceState = IceConnectionState.CLOSED;
            for (Sender sender : senders.values()) {
                sender.detach();
            }
            senders.clear();
            stopped = takeMediaThread();
            receivers.clear();
            remoteStreams.clear();
            // Local streams are only dropped from the list, not disposed, whereas WebRTC's dispose
            // also disposes each local stream.
            localStreams.clear();
        }
        awaitStop(stopped);
        factory.removeConnection(this);
    }

    private void connect() {
        synchronized (lock) {
            if (disposed || iceState == IceConnectionState.CONNECTED) {
                return;
            }
            // ICE passes from CHECKING straight to CONNECTED with no connectivity checks and never
            // reaches FAILED, whatever the ICE servers or the network are.
            iceState = IceConnectionState.CHECKING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        boolean hasAudio;
        synchronized (lock) {
            if (disposed || iceState != IceConnectionState.CHECKING) {
                return;
            }
            iceState = IceConnectionState.CONNECTED;
            startMedia();
            refreshSenders();
            hasAudio = sendsAudio();
        }
        if (hasAudio) {
            factory.startAudioRecord();
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    // Called with lock held.
    private String buildOffer(MediaConstraints constraints) {
        // Of the offer constraints, only IceRestart, OfferToReceiveAudio and OfferToReceiveVideo
        // are read. WebRTC also honours others, such as VoiceActivityDetection.
        if (iceUfrag == null || (constraints != null && "true".equals(constraints.find("IceRestart")))) {
            iceUfrag = token(4);
            icePwd = token(24);
        }
        List<Sdp.OfferSection> sections = new ArrayList<>();
        boolean audio = false;
        boolean video = false;
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.tracks()) {
                boolean isAudio = track instanceof AudioTrack;
                sections.add(new Sdp.OfferSection(isAudio ? "audio" : "video", stream.label(),
                        track.id(), ssrcFor(track)));
                audio |= isAudio;
                video |= !isAudio;
            }
        }
        if (!audio && constraints != null && "true".equals(constraints.find("OfferToReceiveAudio"))) {
            sections.add(new Sdp.OfferSection("audio", null, null, 0));
        }
        if (!video && constraints != null && "true".equals(constraints.find("OfferToReceiveVideo"))) {
            sections.add(new Sdp.OfferSection("video", null, null, 0));
        }
        String proto = factory.isEncryptionDisabled() ? "RTP/AVPF" : "UDP/TLS/RTP/SAVPF";
        return Sdp.offer(sessionId, ++sessionVersion, iceUfrag, icePwd, cname, proto, sections);
    }

    private long ssrcFor(MediaStreamTrack track) {
        Long ssrc = localSsrcs.get(track.id());
        if (ssrc == null) {
            ssrc = SSRCS.incrementAndGet();
            localSsrcs.put(track.id(), ssrc);
        }
        return ssrc;
    }

    // Called with lock held: brings remoteStreams to the answer's non-local streams.
    private void updateRemoteStreams(List<Sdp.Section> sections, List<MediaStream> removed,
                                     List<MediaStream> added) {
        Set<String> localLabels = new HashSet<>();
        for (MediaStream stream : localStreams) {
            localLabels.add(stream.label());
        }
        if (localDescription != null) {
            for (Sdp.Section section : Sdp.parse(localDescription.description)) {
                for (String[] msid : section.msids) {
                    localLabels.add(msid[0]);
                }
            }
        }
        Map<String, List<Object[]>> wanted = new LinkedHashMap<>();
        for (Sdp.Section section : sections) {
            if (section.port == 0 || !("audio".equals(section.kind) || "video".equals(section.kind))) {
                continue;
            }
            for (String[] msid : section.msids) {
                if (localLabels.contains(msid[0])) {
                    continue;
                }
                List<Object[]> tracks = wanted.get(msid[0]);
                if (tracks == null) {
                    tracks = new ArrayList<>();
                    wanted.put(msid[0], tracks);
                }
                tracks.add(new Object[]{section, msid[1]});
            }
        }
        for (MediaStream stream : new ArrayList<>(remoteStreams.values())) {
            List<Object[]> tracks = wanted.get(stream.label());
            if (tracks == null || !sameTracks(stream, tracks)) {
                remoteStreams.remove(stream.label());
                for (MediaStreamTrack track : stream.tracks()) {
                    stopReceiver(receivers.remove(track.id()));
                }
                removed.add(stream);
            }
        }
        for (Map.Entry<String, List<Object[]>> entry : wanted.entrySet()) {
            MediaStream stream = remoteStreams.get(entry.getKey());
            boolean fresh = stream == null;
            if (fresh) {
                stream = new MediaStream(entry.getKey());
            }
            for (Object[] pair : entry.getValue()) {
                Sdp.Section section = (Sdp.Section) pair[0];
                String trackId = (String) pair[1];
                Receiver receiver = receivers.get(trackId);
                if (receiver == null) {
                    Long ssrc = section.ssrcByTrack.get(trackId);
                    if (ssrc == null) {
                        ssrc = section.firstSsrc != 0 && section.msids.size() == 1
                                ? section.firstSsrc : SSRCS.incrementAndGet();
                    }
                    MediaStreamTrack track;
                    if ("audio".equals(section.kind)) {
                        AudioTrack audioTrack = new AudioTrack(trackId);
                        stream.addTrack(audioTrack);
                        track = audioTrack;
                    } else {
                        VideoTrack videoTrack = new VideoTrack(trackId);
                        stream.addTrack(videoTrack);
                        track = videoTrack;
                    }
                    receiver = new Receiver(track, ssrc);
                    receivers.put(trackId, receiver);
                }
                receiver.counter.setCodec(codecOf(section, null, receiver.counter.audio),
                        bandwidthOf(section, null, receiver.counter.audio));
            }
            if (fresh) {
                remoteStreams.put(entry.getKey(), stream);
                added.add(stream);
            }
        }
    }

    private static boolean sameTracks(MediaStream stream, List<Object[]> tracks) {
        if (stream.audioTracks.size() + stream.videoTracks.size() != tracks.size()) {
            return false;
        }
        for (Object[] pair : tracks) {
            Sdp.Section section = (Sdp.Section) pair[0];
            List<? extends MediaStreamTrack> list =
                    "audio".equals(section.kind) ? stream.audioTracks : stream.videoTracks;
            boolean found = false;
            for (MediaStreamTrack track : list) {
                found |= track.id().equals(pair[1]);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    // Called with lock held: sends the local tracks that the current descriptions carry.
    private void refreshSenders() {
        Map<String, Sender> wanted = new LinkedHashMap<>();
        if (iceState == IceConnectionState.CONNECTED && localDescription != null) {
            List<Sdp.Section> remote = remoteDescription == null
                    ? new ArrayList<Sdp.Section>() : Sdp.parse(remoteDescription.description);
            for (Sdp.Section local : Sdp.parse(localDescription.description)) {
                Sdp.Section answer = Sdp.byMid(remote, local.mid);
                if (answer != null && answer.port == 0) {
                    continue;
                }
                for (String[] msid : local.msids) {
                    MediaStreamTrack track = localTrack(msid[0], msid[1]);
                    if (track == null) {
                        continue;
                    }
                    Sender sender = senders.remove(track.id());
                    if (sender == null) {
                        sender = new Sender(track, ssrcFor(track));
                        sender.attach();
                    }
                    sender.counter.setCodec(codecOf(answer, local, sender.counter.audio),
                            bandwidthOf(answer, local, sender.counter.audio));
                    wanted.put(track.id(), sender);
                }
            }
        }
        for (Sender gone : senders.values()) {
            gone.detach();
        }
        senders.clear();
        senders.putAll(wanted);
    }

    // Called with lock held.
    private boolean sendsAudio() {
        for (Sender sender : senders.values()) {
            if (sender.counter.audio) {
                return true;
            }
        }
        return false;
    }

    private MediaStreamTrack localTrack(String streamId, String trackId) {
        for (MediaStream stream : localStreams) {
            if (!stream.label().equals(streamId)) {
                continue;
            }
            for (MediaStreamTrack track : stream.tracks()) {
                if (track.id().equals(trackId)) {
                    return track;
                }
            }
        }
        return null;
    }

    private static String codecOf(Sdp.Section first, Sdp.Section second, boolean audio) {
        String codec = first == null ? null : first.codec();
        if (codec == null && second != null) {
            codec = second.codec();
        }
        return codec != null ? codec : (audio ? "opus" : "VP8");
    }

    private static int bandwidthOf(Sdp.Section first, Sdp.Section second, boolean audio) {
        if (first != null && first.bandwidthKbps > 0) {
            return first.bandwidthKbps;
        }
        if (second != null && second.bandwidthKbps > 0) {
            return second.bandwidthKbps;
        }
        return audio ? 32 : 500;
    }

    // Called with lock held.
    private StatsReport[] buildStats(MediaStreamTrack track) {
        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        long sent = 0;
        long received = 0;
        for (Sender sender : senders.values()) {
            sent += sender.counter.bytes();
            if (track == null || track.id().equals(sender.counter.trackId)) {
                reports.add(sender.counter.report(true, now));
            }
        }
        for (Receiver receiver : receivers.values()) {
            received += receiver.counter.bytes();
            if (track == null || track.id().equals(receiver.counter.trackId)) {
                reports.add(receiver.counter.report(false, now));
            }
        }
        if (track == null) {
            boolean active = iceState == IceConnectionState.CONNECTED;
            // The candidate pair is always reported as udp on loopback with googRtt 0, not
            // measured as it is in WebRTC.
            reports.add(new StatsReport("Conn-" + number + "-1-0", "googCandidatePair", now,
                    new StatsReport.Value[]{
                        new StatsReport.Value("googActiveConnection", String.valueOf(active)),
                        new StatsReport.Value("googLocalAddress", "127.0.0.1:" + (50000 + number)),
                        new StatsReport.Value("googTransportType", "udp"),
                        new StatsReport.Value("googRtt", "0"),
                        new StatsReport.Value("bytesSent", String.valueOf(sent)),
                        new StatsReport.Value("bytesReceived", String.valueOf(received))}));
        }
        return reports.toArray(new StatsReport[0]);
    }

    // Called with lock held.
    private void startMedia() {
        if (iceState != IceConnectionState.CONNECTED) {
            return;
        }
        if (mediaThread == null) {
            mediaThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "RongRTC-media");
                    thread.setDaemon(true);
                    mediaThreadRef = thread;
                    return thread;
                }
            });
        }
        for (final Receiver receiver : receivers.values()) {
            if (receiver.ticks == null) {
                long period = receiver.counter.audio ? 20 : 1000 / REMOTE_FPS;
                receiver.ticks = mediaThread.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            receiver.tick();
                        } catch (Throwable t) {
                            Logging.e(TAG, "remote media failed", t);
                        }
                    }
                }, 0, period, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void stopReceiver(Receiver receiver) {
        if (receiver != null && receiver.ticks != null) {
            receiver.ticks.cancel(false);
            receiver.ticks = null;
        }
    }

    // Called with lock held; the caller waits for the thread outside the lock.
    private ScheduledExecutorService takeMediaThread() {
        for (Receiver receiver : receivers.values()) {
            receiver.ticks = null;
        }
        ScheduledExecutorService stopped = mediaThread;
        mediaThread = null;
        if (stopped != null) {
            stopped.shutdownNow();
        }
        return stopped;
    }

    private void awaitStop(ScheduledExecutorService stopped) {
        if (stopped == null || Thread.currentThread() == mediaThreadRef) {
            return;
        }
        try {
            stopped.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void postRenegotiationNeeded() {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (disposed) {
                        return;
                    }
                }
                observer.onRenegotiationNeeded();
            }
        }, null);
    }

    private boolean post(Runnable task, Runnable whenRejected) {
        if (factory.post(task)) {
            return true;
        }
        if (whenRejected != null) {
            whenRejected.run();
        }
        return false;
    }

    private static Runnable setFailure(final SdpObserver sdpObserver) {
        return new Runnable() {
            @Override
            public void run() {
                sdpObserver.onSetFailure("the engine is disposed");
            }
        };
    }

    private static boolean isSdp(SessionDescription sdp) {
        return sdp != null && sdp.type != null && sdp.description != null
                && sdp.description.startsWith("v=0");
    }

    private String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }
}
