/*
 * Wraps one RongRTCConnection peer connection for a connection ID. The constructor builds the ICE
 * and encryption configuration and attaches the local stream. createOffer, createAnswer and
 * setRemoteDescription drive SDP negotiation through the shared SDP observers, while remote ICE
 * candidate work is handed to the executor as tasks. Offer state (offering, offerStatus,
 * localDescription) decides whether a new offer is built or the cached one is sent again. Results
 * go to the ConnectionEventListener keyed by connectionId, and close stops both timers and
 * disposes the connection.
 */
package cn.rongcloud.rtc.engine.connection;

import android.text.TextUtils;

import cn.rongcloud.rtc.RongRTCEngine;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.engine.binstack.json.module.StatusReportParser;
import cn.rongcloud.rtc.engine.binstack.util.BitrateFlags;
import cn.rongcloud.rtc.engine.binstack.util.Logger;
import cn.rongcloud.rtc.engine.binstack.util.TaskExecutor;
import cn.rongcloud.rtc.engine.context.EngineSwitches;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 连接客户端描述类，包含连接客户端的会话协商逻辑
 */
public final class RongRTCConnectionClient {
    /**
     * Observer passed to the factory when the peer connection is created, so that connection
     * callbacks reach this client.
     */
    private final ConnectionObserver connectionObserver = new ConnectionObserver(this);
    public String connectionId;
    /**
     * Capability reported by the server; changeToObserverOrNormal passes it to createOffer, where
     * the value 2 enables the tiny stream.
     */
    public long serverCapability;
    public static HashMap<String, String> stringMap = new HashMap<>();
    SessionDescription localDescription;
    private MediaStream tinyStream;
    /**
     * Shared by createOffer and createAnswer; it is built with the flag true, while
     * remoteSdpObserver is built with false.
     */
    final ConnectionSdpObserver offerObserver = new ConnectionSdpObserver(this, true);
    //设置远端sdp的观察者
    private final ConnectionSdpObserver remoteSdpObserver = new ConnectionSdpObserver(this, false);
    /**
     * While true, reportError stays silent and createOffer, createAnswer, setRemoteDescription and
     * startStatsTimer do nothing.
     */
    boolean disposed;
    boolean offering;
    private MediaStream localStream;
    private MediaConstraints offerConstraints;
    RongRTCConnection peerConnection;

    /**
     * 延后添加的远端ICE候选者队列
     */
    LinkedList<IceCandidate> pendingCandidates;

    /**
     * rtc连接对象工厂
     */
    private RongRTCConnectionFactory connectionFactory;
    ConnectionEventListener eventListener;
    /**
     * 执行器
     */
    TaskExecutor executor;
    //SDP发送状态
    OfferStatus offerStatus = OfferStatus.DONE;
    /**
     * Set for the duration of close; createOffer and setRemoteDescription return early while it is
     * true.
     */
    boolean closing = false;

    StatusReportParser statusReportParser = new StatusReportParser();
    StatsObserver statsObserver = new StatsReportObserver(this);
    Timer reportTimer = null;
    int retryCount = 0;

    /**
     * Always logs the error, but notifies the listener only while the client is not disposed.
     */
    void reportError(String errorMessage) {
        Logger.e("RongRTCConnectionClient", "RongRTC connection error: " + errorMessage);
        if (!this.disposed) {
            this.eventListener.onRongRTCConnectionError(this.connectionId, errorMessage);
        }
    }

    /**
     * 把延后的远端ICE候选者添加到连接中
     */
    void drainCandidates() {
        // Adds the queued candidates in arrival order, then sets the list to null so that a second
        // call does nothing.
        if (this.pendingCandidates != null) {
            Logger.d("RongRTCConnectionClient", "Add " + this.pendingCandidates.size() + " remote candidates");
            for (IceCandidate candidate : this.pendingCandidates) {
                this.peerConnection.addIceCandidate(candidate);
            }
            this.pendingCandidates = null;
        }
    }

    /**
     * Starts the stats poll at most once: it fires after 1 s and then every 1 s, and only when a
     * peer connection exists and the client is not disposed.
     */
    void startStatsTimer() {
        if (statsTimer == null && this.peerConnection != null && !this.disposed) {
            statsTimer = new Timer();
            statsTimer.schedule(new StatsTimerTask(this), 1000L, 1000L);
        }
    }

    /**
     * 创建RongRTC的连接
     *
     * @param connectionId      连接ID
     * @param eventListener     连接事件监听器
     * @param executor          事件执行器
     * @param connectionFactory RongRTC连接对象工厂
     * @param localStream       本地的媒体流
     * @param tinyStream        本地小流
     */
    RongRTCConnectionClient(String connectionId, ConnectionEventListener eventListener, TaskExecutor executor,
                            RongRTCConnectionFactory connectionFactory, MediaStream localStream, MediaStream tinyStream) {
        this.connectionId = connectionId;
        this.eventListener = eventListener;
        this.executor = executor;
        this.connectionFactory = connectionFactory;
        this.localStream = localStream;
        // The tiny stream is kept only when the engine enables it; otherwise the field stays null.
        if (RongRTCEngine.getInstance().getCreateTinyStreamEnabledState()) { //添加封装的流
            this.tinyStream = tinyStream;
        }
        if (this.connectionFactory != null && !disposed) {
            Logger.d("RongRTCConnectionClient", "Create RongRTC connection.");

            // The candidate queue is created only when a factory is present, so candidates can be
            // held until drainCandidates runs.
            this.pendingCandidates = new LinkedList<>();
            MediaConstraints pcConstraints = new MediaConstraints();
            pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement",
                    String.valueOf(EngineSwitches.dtlsSrtpKeyAgreement)));
            Logger.d("RongRTCConnectionClient", "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= "
                    + String.valueOf(EngineSwitches.dtlsSrtpKeyAgreement));

            List<RongRTCConnection.IceServer> iceServers = new ArrayList<>();
            // The TURN entry is added only when useRelayed is exactly the string "0". Any other
            // value, including null, leaves the server list empty.
            if ("0".equals(EngineSwitches.useRelayed)) {
                iceServers.add(new RongRTCConnection.IceServer(
                        "turn:relay.example:3478?transport=udp",
                        "<turn-username>", "<turn-password>"));
            }
            RongRTCConnection.RTCConfiguration rtcConfiguration = new RongRTCConnection.RTCConfiguration(iceServers);
            // Puts all media on one transport, requires RTCP multiplexing, keeps gathering
            // candidates after the first round and uses ECDSA certificates.
            rtcConfiguration.tcpCandidatePolicy = RongRTCConnection.TcpCandidatePolicy.ENABLED;
            rtcConfiguration.bundlePolicy = RongRTCConnection.BundlePolicy.MAXBUNDLE;
            rtcConfiguration.rtcpMuxPolicy = RongRTCConnection.RtcpMuxPolicy.REQUIRE;
            rtcConfiguration.continualGatheringPolicy = RongRTCConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfiguration.keyType = RongRTCConnection.KeyType.ECDSA;
            // A null or empty path selects no external encryption.
            if (!TextUtils.isEmpty(EngineSwitches.encryptFilePath)) {
                //如果设置了外部加密文件，使用外部加密，并设置encryptFilePath
                Logger.d("RongRTCConnectionClient", "使用外部加密文件进行加密！");
                rtcConfiguration.encryptFilePath = EngineSwitches.encryptFilePath;
                rtcConfiguration.externalEncryptType = RongRTCConnection.ExternalEncryptType.ExternalEncryptFileXor;
            } else {
                //如果没有设置外部加密文件，不使用外部加密，设置externalEncryptType的类型为ExternalEncryptNone
                rtcConfiguration.externalEncryptType = RongRTCConnection.ExternalEncryptType.ExternalEncryptNone;
            }

            this.peerConnection = this.connectionFactory
                    .createRongRTCConnection(rtcConfiguration, pcConstraints, this.connectionObserver);
            this.offering = false;

            // This is a factory-wide flag taken from encryptEnabled, separate from the
            // per-connection encrypt file chosen above.
            if (EngineSwitches.encryptEnabled) {
                this.connectionFactory.setExternalEncrypt(true);
            } else {
                this.connectionFactory.setExternalEncrypt(false);
            }
            Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
            Logger.d("RongRTCConnectionClient", "RongRTC connection created." + this.peerConnection);

            // Observers join without sending their local stream; changeToObserverOrNormal can add
            // it later.
            if (EngineSwitches.userType == RongRTCEngine.UserType.RongRTC_User_Observer) {
                Logger.i("RongRTCConnectionClient", "处于观察者模式，不传递本地视频流");
            } else {
                this.peerConnection.addStream(this.localStream);
            }

        } else {
            // With no factory, peerConnection stays null, so every negotiation method returns
            // early.
            Logger.e("RongRTCConnectionClient", "RongRTCConnectionFactory is not created");
        }
    }

    /**
     * 关闭RongRTC连接
     */
    public final synchronized void close() {
        // The closing flag stops a nested call, such as one made from the listener, from running
        // the sequence twice. The flag is reset at the end, so a later call runs the sequence
        // again and notifies the listener again.
        if (closing) return;
        closing = true;
        cancelReportTimer();

        // Streams are removed before dispose. The reference is then nulled so that other methods
        // treat the connection as gone.
        if (this.peerConnection != null) {
            if (statsTimer != null) {
                statsTimer.cancel();
            }
            Logger.d("RongRTCConnectionClient", "trying to close RongRTC connetion: "
                    + this.peerConnection.getClass().toString());
            if (localStream != null) {
                peerConnection.removeStream(localStream);
            }
            // The tiny stream is removed only while the engine still reports tiny streams as
            // enabled.
            if (tinyStream != null && RongRTCEngine.getInstance().getCreateTinyStreamEnabledState()) {
                peerConnection.removeStream(tinyStream);
            }
            this.peerConnection.dispose();
            this.peerConnection = null;

            Logger.d("RongRTCConnectionClient", "RongRTC connection closed.");
        }
        // The listener is told about the close even when there was no peer connection.
        this.eventListener.onRongRTCConnectionClosed(connectionId);
        closing = false;
    }

    /**
     * Always asks to receive both audio and video and sets IceRestart explicitly to true or false.
     * The result is also kept in offerConstraints.
     */
    private MediaConstraints buildConstraints(boolean iceRestart) {
        this.offerConstraints = new MediaConstraints();
        this.offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        this.offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (iceRestart) {
            this.offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        } else {
            this.offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "false"));
        }
        return this.offerConstraints;
    }


    /**
     * When change is true, the client switches to observer and removes the local and tiny streams.
     * When false, it switches to normal and adds back only the local stream, leaving the tiny
     * stream to createOffer. A request for the mode already in effect returns without
     * renegotiating; otherwise a new offer with ICE restart follows, using the stored
     * serverCapability.
     */
    public final void changeToObserverOrNormal(boolean change, MediaStream localStream) {
        if (change) {
            if (EngineSwitches.userType == RongRTCEngine.UserType.RongRTC_User_Observer) {
                return;
            } else {
                EngineSwitches.userType = RongRTCEngine.UserType.RongRTC_User_Observer;
                this.peerConnection.removeStream(localStream);
                if (tinyStream != null) {
                    peerConnection.removeStream(tinyStream);
                }
            }
        } else {
            if (EngineSwitches.userType == RongRTCEngine.UserType.RongRTC_User_Normal) {
                return;
            } else {
                EngineSwitches.userType = RongRTCEngine.UserType.RongRTC_User_Normal;
                this.peerConnection.addStream(localStream);
            }
        }
        this.createOffer(true, serverCapability);
    }

    /**
     * 创建RongRTC的Offer
     */
    public final void createOffer(boolean iceRestart, long serverCapability) {
        if (this.peerConnection == null || this.disposed) {
            return;
        }
        if (this.closing) {
            return;
        }

        // While an offer is still SENDING, the cached localDescription is delivered to the
        // listener again instead of a new offer being created.
        if (offerStatus == OfferStatus.SENDING) {
            Logger.e("RongRTCConnectionClient", "已经创建过Offer，本次不创建，再次发送！");
            this.eventListener.onLocalDescription(this.connectionId, this.localDescription);
            return;
        }
        Logger.d("RongRTCConnectionClient", " Create OFFER");
        Logger.d("RongRTCConnectionClient", serverCapability == 2 ? "服务端支持大小流" : "服务端不支持大小流");
        // The tiny stream is added only if the engine enables it, the server capability is 2, the
        // user is not an observer and the stream is not already attached. The serverCapability
        // parameter, not the field, is tested here.
        if (RongRTCEngine.getInstance().getCreateTinyStreamEnabledState() && serverCapability == 2
                && EngineSwitches.userType != RongRTCEngine.UserType.RongRTC_User_Observer
                && !this.peerConnection.containsStream(tinyStream)) { //服务端支持大小流且不是观察者时，把本地小流添加到连接中
            peerConnection.addStream(tinyStream);
        }
        // Marks the pending local SDP as an offer; createAnswer resets this to false.
        this.offering = true;
        if (!closing)
            this.peerConnection.createOffer(this.offerObserver, this.buildConstraints(iceRestart));
    }

    /**
     * 创建RongRTC的Answer
     */
    public final void createAnswer() {
        if (this.peerConnection == null || this.disposed) {
            return;
        }

        Logger.d("RongRTCConnectionClient", " create ANSWER");
        this.offering = false;
        // The answer uses the same observer as offers and never requests an ICE restart.
        this.peerConnection.createAnswer(this.offerObserver, this.buildConstraints(false));

    }

    /**
     * 在执行器中把远端ICE候选者交给RongRTC连接管道
     *
     * @param candidate 远端ICE候选者
     */
    public final void addRemoteIceCandidate(final IceCandidate candidate) {
        // Candidate work runs on the executor, not on the caller's thread.
        this.executor.execute(new AddCandidateTask(this, candidate));
    }

    /**
     * 在执行器中把远端移除ICE候选者信息交给RongRTC连接管道
     *
     * @param candidates 远端ICE候选者
     */
    public final void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        this.executor.execute(new RemoveCandidatesTask(this, candidates));
    }

    /**
     * 设置远端SDP（Offer和Answer）给到RongRTC连接管道
     *
     * @param sdp 远端会话描述信息
     */
    public final void setRemoteDescription(SessionDescription sdp) {
        if (this.peerConnection == null || this.disposed || this.closing) {
            Logger.e("RongRTCConnectionClient", "blinkConnection == null，放弃本次设置");
            return;
        }

        // An ANSWER arriving while the status is DONE is dropped. An OFFER arriving while the
        // local offer is SENDING is also dropped.
        if (this.offerStatus == OfferStatus.DONE && sdp.type == SessionDescription.Type.ANSWER) {
            Logger.e("RongRTCConnectionClient", "已经设置过一次SDP，放弃本次设置");
            return;
        }
        if (this.offerStatus == OfferStatus.SENDING && sdp.type == SessionDescription.Type.OFFER) {
            Logger.e("RongRTCConnectionClient", "有未发送的OFFER SDP，放弃本次设置");
            return;
        }

        String sdpDescription;

        //设置音视频的P2P传输码率等
        boolean isFirstSetRemoteSdp = this.peerConnection.getRemoteDescription() == null;
        // Only the first remote description (when none is set yet) asks for
        // x-google-start-bitrate. Later ones get the start bitrate only if
        // BitrateFlags.forceStartBitrate is set.
        if (isFirstSetRemoteSdp) {
            sdpDescription = preferCodec(sdp.description, EngineSwitches.videoCodec, true);
        } else {
            sdpDescription = preferCodec(sdp.description, EngineSwitches.videoCodec, false);
        }
        Logger.d("RongRTCConnectionClient", "Set remote SDP:" + sdp.type + "\n" + sdpDescription.toString());
        // The rewritten text replaces the original description and keeps its type.
        sdp = new SessionDescription(sdp.type, sdpDescription);

        if (!closing)
            this.peerConnection.setRemoteDescription(this.remoteSdpObserver, sdp);
        this.offerStatus = OfferStatus.DONE;


    }

    /**
     * Rewrites SDP text line by line. It appends b=AS to a=mid:video, blanks lines containing
     * extmap:5, adds an a=fmtp bitrate line after the codec's rtpmap, and moves the codec's
     * payload type to the front of the m=video line. The output uses CRLF and drops empty lines.
     */
    static String preferCodec(String sdpDescription, String codec, boolean setStartBitrate) {
        String[] sdpParts = sdpDescription.split("\r\n");
        String resultSdp;
        // Example: "v=0\na=x" gives one part when split on CRLF, so it is rebuilt as
        // "v=0\r\na=x\r\n" and split again into two parts.
        if (sdpParts.length == 1) { //只有一行时，按换行符重新拆分并统一为CRLF
            String[] temp = sdpDescription.split("\n");
            if (temp.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String str : temp) {
                    sb.append(str).append("\r\n");
                }
                sdpDescription = sb.toString();
                sdpParts = sdpDescription.split("\r\n");
            }
        }

        int videoLineIndex = -1;
        String payloadType = null;
        String originalSdp = sdpDescription;
        // The codec name is inserted into the regex as is; for example, "H264" matches
        // "a=rtpmap:98 H264/90000" and captures 98. An optional trailing CR is allowed.
        Pattern pattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
        String fmtpFormat = "\r\na=fmtp:%s x-google-min-bitrate=%d;";
        String startBitrateFormat = "x-google-start-bitrate=%d";
        for (int i = 0; i < sdpParts.length; i++) {
            if (sdpParts[i].startsWith("m=video ")) {
                videoLineIndex = i;
                continue;
            }
            if (sdpParts[i].startsWith("a=mid:video")) {
                // The bandwidth line goes into the same array element after an embedded CRLF, so
                // in the output it follows a=mid:video directly.
                sdpParts[i] = sdpParts[i] + String.format("\r\nb=AS:%d", EngineSwitches.maxBitrate);
            }
            if (sdpParts[i].startsWith("a=candidate")) {
                Logger.d("RongRTCConnectionClient", sdpParts[i]);
            }

            // A blanked entry is skipped by the join loops below.
            if (sdpParts[i].contains("extmap:5")) { //去掉extmap:5扩展行
                sdpParts[i] = "";
            }

            Matcher matcher = pattern.matcher(sdpParts[i]);
            if (matcher.matches()) {
                payloadType = matcher.group(1);
                String fmtpLine = String.format(fmtpFormat, payloadType, EngineSwitches.minBitrate);
                StringBuffer fmtp = new StringBuffer(fmtpLine);
                // Example: min 100 and max 900 append "\r\na=fmtp:98
                // x-google-min-bitrate=100;x-google-start-bitrate=500" to the rtpmap line. The
                // force flag is used up once here.
                if (setStartBitrate || BitrateFlags.forceStartBitrate) {
                    startBitrateFormat = String.format(startBitrateFormat,
                            (EngineSwitches.minBitrate + EngineSwitches.maxBitrate) / 2);
                    fmtp.append(startBitrateFormat);
                    BitrateFlags.forceStartBitrate = false;
                }
                sdpParts[i] = sdpParts[i] + fmtp.toString();
            }
        }
        // If the m=video line or the codec is missing, the edited parts are joined in their
        // original order and returned without reordering payloads.
        if (videoLineIndex == -1 || payloadType == null) {
            StringBuilder sdpBuilder = new StringBuilder();
            for (String item : sdpParts) {
                if (!TextUtils.isEmpty(item)) {
                    sdpBuilder.append(item).append("\r\n");
                }
            }
            resultSdp = sdpBuilder.toString();
        } else {
            resultSdp = originalSdp;
        }
        if (videoLineIndex == -1) {
            Logger.w("RongRTCConnectionClient", "No m=video  line, so can't prefer " + codec);
            return resultSdp;
        }
        if (payloadType == null) {
            Logger.w("RongRTCConnectionClient", "No rtpmap for " + codec);
            return resultSdp;
        }
        Logger.d("RongRTCConnectionClient", "Found " + codec + " rtpmap " + payloadType + ", prefer at "
                + sdpParts[videoLineIndex]);
        // The m-line fields are media, port, protocol, then payload types. With fewer than four
        // fields, the line is left as it is.
        String[] mLineParts = sdpParts[videoLineIndex].split(" ");
        if (mLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int mlineIndex = 0;
            newMLine.append(mLineParts[mlineIndex++]).append(" ");
            newMLine.append(mLineParts[mlineIndex++]).append(" ");
            newMLine.append(mLineParts[mlineIndex++]).append(" ");
            // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with payload 98 becomes "m=video 9
            // UDP/TLS/RTP/SAVPF 98 96 97".
            newMLine.append(payloadType);
            for (int j = mlineIndex; j < mLineParts.length; j++) {
                if (!mLineParts[j].equals(payloadType)) {
                    newMLine.append(" ").append(mLineParts[j]);
                }
            }
            sdpParts[videoLineIndex] = newMLine.toString();
            Logger.d("RongRTCConnectionClient", "Change media description: " + sdpParts[videoLineIndex]);
        } else {
            Logger.e("RongRTCConnectionClient", "Wrong SDP media description format: " + sdpParts[videoLineIndex]);
        }
        // Final join of every edited line with CRLF, skipping blanked entries.
        StringBuilder resultBuilder = new StringBuilder();
        for (String item : sdpParts) {
            if (!TextUtils.isEmpty(item)) {
                resultBuilder.append(item).append("\r\n");
            }
        }
        resultSdp = resultBuilder.toString();
        return resultSdp;
    }

    /**
     * Created by startStatsTimer and cancelled in close.
     */
    Timer statsTimer;

    /**
     * Cancels the report timer and clears the field, so startReportTimer can create a new one;
     * close calls this first.
     */
    final void cancelReportTimer() {
        if (reportTimer != null) {
            reportTimer.cancel();
            reportTimer = null;
        }
    }

    /**
     * Replaces any running report timer; the new one fires after 1 s and then every 10 s.
     * Exceptions from creating or scheduling the timer are only printed.
     */
    void startReportTimer() {
        try {
            if (reportTimer != null) {
                cancelReportTimer();
            }
            reportTimer = new Timer();
            reportTimer.schedule(new ReportTimerTask(this), 1000L, 10000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values of offerStatus, which starts at DONE. While SENDING, createOffer sends the cached
     * description again and setRemoteDescription drops offers; setRemoteDescription sets DONE
     * after applying a description.
     */
    enum OfferStatus {
        SENDING, DONE
    }
}
