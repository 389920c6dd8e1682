/*
 * Turns each round of WebRTC StatsReport entries into a StatusReport with per-user receive beans,
 * per-track send beans, summed send and receive bitrates and the active candidate pair's RTT. It
 * also produces 0 to 9 audio levels for received users and for the local input. parse runs a round
 * only while a listener is registered, then posts the results to the UI handler for the single
 * static listener. Bitrates and loss rates are differences from the previous round, kept in
 * preStatusReport and the packet counter fields. Calls must therefore come in order on one parser,
 * and the first round compares against a fresh StatusReport and zero counters.
 */
package cn.rongcloud.rtc.engine.report;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Map;

public class StatusReportParser {

    /**
     * These strings are compared with report types and Value names. The bracketed forms below are
     * instead searched for in the whole report.toString() text.
     */
    private static final String bytesReceived = "bytesReceived";

    private static final String bytesSent = "bytesSent";

    private static final String packetsSentStr = "packetsSent";

    private static final String packetsReceived = "packetsReceived";

    private static final String packetsLost = "packetsLost";

    private static final String googRtt = "googRtt";

    private static final String ssrc = "ssrc";

    private static final String mediaType = "mediaType";
    /**
     * Found as a substring of the report text, this tells audio SSRC reports apart from all
     * others, which are treated as video.
     */
    private static final String mediaType_audio = "[mediaType: audio]";


    private static final String googFrameWidthSent = "googFrameWidthSent";

    private static final String googFrameHeightSent = "googFrameHeightSent";

    private static final String googFrameRateSent = "googFrameRateSent";

    private static final String audioInputLevelStr = "audioInputLevel";

    //aec audio output level
    private static final String audioOutputLevel = "audioOutputLevel";

    private static final String googFrameWidthReceived = "googFrameWidthReceived";

    private static final String googFrameHeightReceived = "googFrameHeightReceived";

    private static final String googFrameRateReceived = "googFrameRateReceived";

    private static final String googCodecName = "googCodecName";

    private static final String googTrackId = "googTrackId";


    private static final String googCandidatePair = "googCandidatePair";
    /**
     * Only a candidate pair whose text marks it active supplies the connection RTT.
     */
    private static final String googActiveConnection_true = "[googActiveConnection: true]";

    /**
     * Received audio level per user ID, written each round and copied for the UI thread by parse.
     * Entries are only added or overwritten, so a user's last level stays in the map.
     */
    HashMap<String, String> audioReceivedLevel = new HashMap<>();
    /**
     * Latest local input level as a 0 to 9 string. The posted task reads this field when it runs,
     * not a copy taken at post time.
     */
    String audioInputLevel;

    /**
     * 发送丢包率、接收丢包率
     */
    private int packetSendLossRate = 0;
    /**
     * Both are reset to 0 at the start of each round and stay 0 whenever the delta checks after
     * the loop reject the counters.
     */
    private int packetRcvLossRate = 0;

    /**
     * Send totals hold the values of the last send report parsed in a round; they are overwritten,
     * not summed. The _lastTime fields hold the previous round's totals for the deltas.
     */
    int packetsSent = 0;
    int packetsSendLost = 0;
    int packetsSent_lastTime = 0;
    int packetsSendLost_lastTime = 0;

    /**
     * Receive totals are zeroed at the start of each round, then summed over every received
     * stream.
     */
    int packetsRcv = 0;
    int packetsRcvLost = 0;
    int packetsRcv_lastTime = 0;
    int packetsRcvLost_lastTime = 0;

    //音量等级映射表：原始音量值每1000为一档，以档位为下标取0~9的等级
    int[] currentLevel = new int[]{0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};

    /**
     * Static, so one listener is shared by all parser instances, and registering replaces any
     * earlier listener.
     */
    public static RongRTCStatusReportListener eventsListener = null;

    /**
     * The previous round's result. Every delta in this round is measured against it.
     */
    private StatusReport preStatusReport = new StatusReport();

    public void parse(StatsReport[] reports, final HashMap<String, String> mediaMap) {
        // With no listener nothing is parsed, so the counters and preStatusReport stay at the last
        // parsed round, and the next round's deltas span the whole gap.
        if (eventsListener != null) {
            parseStatusReport(reports, mediaMap);
            // The UI thread gets a copy, because the next round writes the map on this thread.
            final HashMap<String, String> levels = new HashMap<>(audioReceivedLevel);
            CenterManager.getInstance().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, because the listener may be unregistered
                    // between posting and running.
                    if (eventsListener != null) {
                        eventsListener.onAudioReceivedLevel(levels);
                        eventsListener.onAudioInputLevel(audioInputLevel);
                    }
                }
            });
        }
    }

    /**
     * @param reports    WebRtc的状态报告
     * @param trackInfos trackId & userId
     */
    private void parseStatusReport(StatsReport[] reports, HashMap<String, String> trackInfos) {

        String trackId;
        packetSendLossRate = 0;
        packetRcvLossRate = 0;
        packetsRcv = 0;
        packetsRcvLost = 0;

        StatusBean statusBean;
        StatusReport currentReport = new StatusReport();
        currentReport.bitRateRcv = 0;
        currentReport.bitRateSend = 0;
        for (StatsReport report : reports) {
            // A failure inside one report is logged and skips only the rest of that report.
            // Earlier reports and the ones after it are still parsed.
            try {
                // Reset for each report so that a report without googTrackId cannot reuse the
                // previous report's track.
                trackId = "";
                if (report.type.equals(ssrc)) {
                    // A report counts as receive-side if its text contains packetsReceived, and as
                    // send-side below if it contains packetsSent.
                    if (report.toString().contains(packetsReceived)) {
                        statusBean = new StatusBean();
                        statusBean.isSend = false;
                        for (StatsReport.Value v : report.values) {
                            switch (v.name) {
                                case googTrackId:
                                    trackId = v.value;
                                    break;
                                case googCodecName:
                                    statusBean.codecName = v.value;
                                    break;
                                case mediaType:
                                    statusBean.mediaType = v.value;
                                    break;
                                case googRtt:
                                    statusBean.rtt = toLong(v.value);
                                    break;
                                case bytesReceived:
                                    // The byte total is cumulative and is turned into kilobits:
                                    // 128000 bytes gives 128000 * 8 / 1024 = 1000. bitRate is
                                    // later taken as the difference from the previous round.
                                    statusBean.totalBitRate = toLong(v.value) * 8 / 1024;
                                    break;
                                case googFrameRateReceived:
                                    statusBean.frameRate = toLong(v.value);
                                    break;
                                case googFrameWidthReceived:
                                    statusBean.frameWidth = toLong(v.value);
                                    break;
                                case googFrameHeightReceived:
                                    statusBean.frameHeight = toLong(v.value);
                                    break;
                                case packetsLost:
                                    statusBean.packetsLost = toLong(v.value);
                                    // Added across all received streams, audio and video alike, to
                                    // give the round's receive loss rate.
                                    packetsRcvLost += toLong(v.value);
                                    break;
                                case packetsReceived:
                                    statusBean.packets = toLong(v.value);
                                    packetsRcv += toLong(v.value);
                                    break;
                            }
                        }
                        // Streams whose track ID maps to no user are dropped. Several streams of
                        // one user are merged by adding the stored bean's bitrate, packet count
                        // and lost count into the new bean.
                        if (trackInfos.containsKey(trackId)) {
                            statusBean.id = trackInfos.get(trackId);
                            // Audio and video receive beans are kept apart, each keyed by user ID,
                            // so one user can have an entry in both maps.
                            if (report.toString().contains(mediaType_audio)) {
                                if (currentReport.statusAudioRcvs.get(statusBean.id) == null) {
                                    currentReport.statusAudioRcvs.put(statusBean.id, statusBean);
                                } else {
                                    statusBean.totalBitRate += currentReport.statusAudioRcvs.get(statusBean.id).totalBitRate;
                                    statusBean.packets += currentReport.statusAudioRcvs.get(statusBean.id).packets;
                                    statusBean.packetsLost += currentReport.statusAudioRcvs.get(statusBean.id).packetsLost;
                                    currentReport.statusAudioRcvs.put(statusBean.id, statusBean);
                                }
                            } else {
                                if (currentReport.statusVideoRcvs.get(statusBean.id) == null) {
                                    currentReport.statusVideoRcvs.put(statusBean.id, statusBean);
                                } else {
                                    statusBean.totalBitRate += currentReport.statusVideoRcvs.get(statusBean.id).totalBitRate;
                                    statusBean.packets += currentReport.statusVideoRcvs.get(statusBean.id).packets;
                                    statusBean.packetsLost += currentReport.statusVideoRcvs.get(statusBean.id).packetsLost;
                                    currentReport.statusVideoRcvs.put(statusBean.id, statusBean);
                                }
                            }
                        }
                    }
                    if (report.toString().contains(packetsSentStr)) {
                        statusBean = new StatusBean();
                        statusBean.isSend = true;
                        for (StatsReport.Value v : report.values) {
                            switch (v.name) {
                                case googCodecName:
                                    statusBean.codecName = v.value;
                                    break;
                                case googTrackId:
                                    trackId = v.value;
                                    break;
                                case mediaType:
                                    statusBean.mediaType = v.value;
                                    break;
                                case googFrameHeightSent:
                                    statusBean.frameHeight = toLong(v.value);
                                    break;
                                case googFrameRateSent:
                                    statusBean.frameRate = toLong(v.value);
                                    break;
                                case googFrameWidthSent:
                                    statusBean.frameWidth = toLong(v.value);
                                    break;
                                case googRtt:
                                    statusBean.rtt = toLong(v.value);
                                    break;
                                case bytesSent:
                                    statusBean.totalBitRate = toLong(v.value) * 8 / 1024;
                                    break;
                                case packetsLost:
                                    statusBean.packetsLost = toLong(v.value);
                                    // Overwritten rather than added, so with several send streams
                                    // the last one parsed decides the send loss rate.
                                    packetsSendLost = (int) toLong(v.value);
                                    break;
                                case packetsSentStr:
                                    statusBean.packets = toLong(v.value);
                                    packetsSent = (int) toLong(v.value);
                                    break;
                            }
                        }
                        // Send beans keep the raw track ID. The trackInfos map is not consulted
                        // for the send side.
                        statusBean.id = trackId;
                        if (report.toString().contains(mediaType_audio)) {
                            // There is one audio send bean per report, so each audio send stream
                            // replaces the last, and deltas are taken against the previous round's
                            // single bean.
                            statusBean.packetLostRate = calculateLossRate(statusBean, preStatusReport.statusAudioSend);
                            // The delta is scaled by the configured audio percent. For example,
                            // 200 kbit at 0.8 gives 160, truncated by longValue.
                            statusBean.bitRate = Double.valueOf((calculateBitRate(statusBean, preStatusReport.statusAudioSend) * CenterManager.getInstance().getRTCConfig().getAudioBitratePercent())).longValue();
                            // Audio and video send bitrates are summed into one send total.
                            currentReport.bitRateSend += statusBean.bitRate;
                            currentReport.statusAudioSend = statusBean;
                        } else {
                            statusBean.packetLostRate = calculateLossRate(statusBean, preStatusReport.statusVideoSends.get(statusBean.id));
                            statusBean.bitRate = calculateBitRate(statusBean, preStatusReport.statusVideoSends.get(statusBean.id));
                            currentReport.bitRateSend += statusBean.bitRate;
                            currentReport.statusVideoSends.put(statusBean.id, statusBean);
                        }
                    }
                }
                // Several active pairs would each overwrite rtt, leaving the last one parsed.
                if (report.type.equals(googCandidatePair)) {
                    if (report.toString().contains(googActiveConnection_true)) {
                        for (StatsReport.Value v : report.values) {
                            if (v.name.equals(googRtt)) {
                                currentReport.rtt = toLong(v.value);
                            }
                        }
                    }
                }

                // A second pass over the same audio report, this time for levels only.
                if (report.type.equals(ssrc) && report.toString().contains(mediaType_audio)) {
                    if (report.toString().contains(packetsReceived)) {
                        StatusRecvAudio audio = new StatusRecvAudio();
                        for (StatsReport.Value v : report.values) {
                            switch (v.name) {
                                case googTrackId:
                                    audio.googTrackId = v.value;
                                    break;
                                case audioOutputLevel:
                                    // Each 1000 raw units is one step: 5500 / 1000 = 5, and
                                    // currentLevel[5] = 4. The table has indices 0 to 32, so a raw
                                    // value of 33000 or more throws, and the catch skips the rest
                                    // of this report.
                                    int levelIndex = Integer.valueOf(v.value) / 1000;
                                    audio.audioOutputLevel = String.valueOf(currentLevel[levelIndex]);
                                    break;
                            }
                        }
                        // An unmapped track ID gives a null user ID, which HashMap stores as a
                        // null key.
                        audio.userID = trackInfos.get(audio.googTrackId);
                        audioReceivedLevel.put(audio.userID, audio.audioOutputLevel);
                    }
                    if (report.toString().contains(packetsSentStr)) {
                        StatusAudio inputAudio = new StatusAudio();
                        for (StatsReport.Value v : report.values) {
                            switch (v.name) {
                                case audioInputLevelStr:
                                    int levelIndex = Integer.valueOf(v.value) / 1000;
                                    inputAudio.audioInputLevel = String.valueOf(currentLevel[levelIndex]);
                                    break;
                            }
                        }
                        audioInputLevel = inputAudio.audioInputLevel;
                    }
                }
            } catch (Exception e) {
                FinLog.e("StatusReportParser", e.getMessage());
            }
        }
        // If either total fell since the last round, the rate stays at the 0 set at the top.
        if (packetsRcv - packetsRcv_lastTime < 0 || packetsRcvLost - packetsRcvLost_lastTime < 0) {
            //先不管了
        } else {
            // No new packets received counts as total loss, 100.
            if (packetsRcv - packetsRcv_lastTime == 0) {
                packetRcvLossRate = 100;
            } else {
                // Example: received goes from 1000 to 1190 and lost from 20 to 30, giving 10 * 100
                // / (190 + 10) = 5.
                packetRcvLossRate = (packetsRcvLost - packetsRcvLost_lastTime) * 100 / (packetsRcv - packetsRcv_lastTime + packetsRcvLost - packetsRcvLost_lastTime);
            }
        }
        // The totals are stored whatever branch ran, so a drop is measured from the new lower
        // values next round.
        packetsRcv_lastTime = packetsRcv;
        packetsRcvLost_lastTime = packetsRcvLost;

        // Both deltas must be positive. No new losses, or no new packets, leaves the send rate at
        // 0.
        if (packetsSent - packetsSent_lastTime > 0 && packetsSendLost - packetsSendLost_lastTime > 0) {
            packetSendLossRate = (packetsSendLost - packetsSendLost_lastTime) * 100 / (packetsSent - packetsSent_lastTime + packetsSendLost - packetsSendLost_lastTime);
        }


        packetsSent_lastTime = packetsSent;
        packetsSendLost_lastTime = packetsSendLost;
        long totalVideoRcvBitRate = 0;
        // Receive bitrates and loss rates are computed after the loop, because merged streams are
        // only complete once every report has been read.
        for (Map.Entry<String, StatusBean> entry : currentReport.statusVideoRcvs.entrySet()) {
            StatusBean bean = entry.getValue();
            StatusBean preBean = preStatusReport.statusVideoRcvs.get(entry.getKey());
            bean.bitRate = calculateBitRate(bean, preBean);
            bean.packetLostRate = calculateLossRate(bean, preBean);
            totalVideoRcvBitRate += bean.bitRate;
        }

        long totalAudioRcvBitRate = 0;
        for (Map.Entry<String, StatusBean> entry : currentReport.statusAudioRcvs.entrySet()) {
            StatusBean bean = entry.getValue();
            StatusBean preBean = preStatusReport.statusAudioRcvs.get(entry.getKey());
            // Audio receive bitrates get the same percent scaling as audio send.
            bean.bitRate = Double.valueOf((calculateBitRate(bean, preBean) * CenterManager.getInstance().getRTCConfig().getAudioBitratePercent())).longValue();
            bean.packetLostRate = calculateLossRate(bean, preBean);
            totalAudioRcvBitRate += bean.bitRate;
        }

        // The unary plus has no effect. The total is audio plus video.
        currentReport.bitRateRcv = +totalAudioRcvBitRate + totalVideoRcvBitRate;
        if (eventsListener != null) {
            CenterManager.getInstance().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (eventsListener != null) {
                        eventsListener.onConnectionStats(currentReport);
                    }
                }
            });
        }
        // Kept after posting. The next round only reads it and builds a new StatusReport, so the
        // object handed to the listener is not written again here.
        preStatusReport = currentReport;
    }

    /**
     * Null, empty, non-numeric and out-of-range text all yield 0.
     */
    private long toLong(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Long.valueOf(value);
        } catch (Exception e) {
            FinLog.e("StatusReportParser", e.getMessage());
        }
        return 0;
    }

    /**
     * Loss percentage between two snapshots of one stream, or 0 if either is missing. Example:
     * packets 500 to 600 and lost 10 to 15 give 100 * 5 / 105 = 4.
     */
    private long calculateLossRate(StatusBean current, StatusBean pre) {
        long lossRate;
        if (current != null && pre != null) {
            // Absolute values keep the deltas non-negative when a counter goes down.
            long pk = Math.abs(current.packets - pre.packets);
            long lostPk = Math.abs(current.packetsLost - pre.packetsLost);
            // An unchanged packet count is reported as 100 percent loss, as in the receive total.
            if (pk == 0) {
                lossRate = 100;
            } else {
                lossRate = 100 * lostPk / (pk + lostPk);
            }
        } else {
            lossRate = 0;
        }
        return lossRate;
    }

    /**
     * Kilobits added since the previous snapshot, with any drop treated as 0. Without a previous
     * snapshot, the whole cumulative total is returned, so a stream's first round reports
     * everything sent or received so far.
     */
    private long calculateBitRate(StatusBean current, StatusBean pre) {
        long bitRate;
        if (pre != null) {
            if (current.totalBitRate - pre.totalBitRate > 0) {
                bitRate = current.totalBitRate - pre.totalBitRate;
            } else {
                bitRate = 0;
            }
        } else {
            if (current.totalBitRate > 0) {
                bitRate = current.totalBitRate;
            } else {
                bitRate = 0;
            }
        }
        return bitRate;
    }

    /**
     * 注册状态报告监听器
     *
     * @param listener 监听器
     */
    public static void registerStatusReportListener(RongRTCStatusReportListener listener) {
        // Registering replaces the current listener for every parser.
        if (StatusReportParser.eventsListener != listener) {
            StatusReportParser.eventsListener = listener;
        }
    }

    /**
     * 解绑状态报告监听器
     *
     * @param listener 回调
     */
    public static void unRegisterStatusReportListener(RongRTCStatusReportListener listener) {
        // Only the registered instance can clear it. Passing any other listener leaves it in
        // place.
        if (StatusReportParser.eventsListener == listener) {
            StatusReportParser.eventsListener = null;
        }
    }
}
