/*
 * Turns each batch of StatsReport entries into a StatusReport snapshot, packet-loss percentages
 * and audio level strings, then pushes them to the engine's event handler and, when set, to the
 * static debug callback. parse calls parseStatusReport, which walks ssrc and candidate-pair
 * reports, builds StatusBean entries per track, and gets interval values by subtracting the totals
 * kept from the previous call. That previous state lives in instance fields (preStatusReport and
 * the _lastTime counters), so one parser instance must see successive snapshots of the same
 * connection in order. A fresh instance treats its first snapshot as starting from zero.
 */
package cn.rongcloud.rtc.engine.binstack.json.module;

import android.text.TextUtils;

import cn.rongcloud.rtc.RongRTCEngine;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.engine.context.EngineSwitches;

import java.util.HashMap;
import java.util.Map;

public class StatusReportParser {
    // 用于回调连接统计信息
    public static RongRTCDebugCallbacks debugCallbacks;

    /**
     * Latest level string per receiving user id, filled from audioOutputLevel. Entries are added
     * or overwritten but never removed, so a user seen once stays in the map passed to
     * onAudioReceivedLevel.
     */
    private HashMap<String, String> audioReceivedLevel = new HashMap<>();
    /**
     * Mapped level from the last send audio report. It keeps its old value, null before any such
     * report, when a snapshot has no send audio report.
     */
    private String audioInputLevel;
    /**
     * Connection-wide percentages from the counters below. Both are reset to 0 at the start of
     * every parse, so a rate is 0 whenever its formula is skipped.
     */
    private int packetSendLossRate = 0;
    private int packetRcvLossRate = 0;
    /**
     * Send totals are assigned from the packetsSent and packetsLost values of send reports. The
     * _lastTime pair holds the totals seen at the end of the previous call and is used for deltas.
     */
    long packetsSent = 0, packetsSendLost = 0, packetsSent_lastTime = 0, packetsSendLost_lastTime = 0;
    /**
     * Receive totals are summed over all receive reports in one call; the _lastTime pair keeps the
     * previous call's sums.
     */
    int packetsRcv = 0, packetsRcvLost = 0, packetsRcv_lastTime = 0, packetsRcvLost_lastTime = 0;
    /**
     * Maps a raw audio level to the level string: the raw value is divided by 1000 and used as an
     * index into these 33 entries, so raw values 0 to 32999 are accepted. For example, 5500 gives
     * index 5 and level 4. A larger or negative value throws, and the per-report catch then drops
     * the rest of that report.
     */
    int[] currentLevel = new int[]{0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
    /**
     * Baseline for per-track deltas. Because it starts empty, every lookup on the first call is
     * null, so the first loss rates are 0 and the first bit rates equal the cumulative totals.
     */
    private StatusReport preStatusReport = new StatusReport();

    /**
     * Parses first, so the callbacks below receive this snapshot's values. Callbacks are sent only
     * while an event handler is registered, and loss callbacks only when enableLossReport is on.
     */
    public void parse(StatsReport[] statsReports, HashMap<String, String> trackIDs) {
        parseStatusReport(statsReports, trackIDs);
        if (EngineSwitches.enableLossReport && RongRTCEngine.getInstance().getRongRTCEngineEventHandler() != null) {
            RongRTCEngine.getInstance().getRongRTCEngineEventHandler().onNetworkSentLost(packetSendLossRate);
            RongRTCEngine.getInstance().getRongRTCEngineEventHandler().onNetworkReceiveLost(packetRcvLossRate);
        }
        if (RongRTCEngine.getInstance().getRongRTCEngineEventHandler() != null) {
            RongRTCEngine.getInstance().getRongRTCEngineEventHandler().onAudioReceivedLevel(audioReceivedLevel);
            RongRTCEngine.getInstance().getRongRTCEngineEventHandler().onAudioInputLevel(audioInputLevel);
        }

    }

    private void parseStatusReport(StatsReport[] statsReports, HashMap<String, String> trackIDs) {
        // Only the rates and receive totals are reset; send totals are not. A call with no send
        // report therefore has zero send deltas and a send rate of 0.
        packetSendLossRate = 0;
        packetRcvLossRate = 0;
        packetsRcv = 0;
        packetsRcvLost = 0;
        // Built fresh on each call and later handed to the debug callback; only the baseline copy
        // survives into the next call.
        StatusReport statusReport = new StatusReport();
        statusReport.bitRateRcv = 0;
        statusReport.bitRateSend = 0;
        // Each report is handled in its own try, so a bad value in one report skips only the rest
        // of that report.
        for (StatsReport report : statsReports) {
            try {
                // 接收与发送段共用同一个 trackId
                String googTrackId = "";
                //拿到SSRC段信息
                if (report.type.equals("ssrc")) {
                    // Receive sections are recognised by the packetsReceived name appearing in the
                    // report's text. A report naming both packetsReceived and packetsSent is
                    // processed by both branches.
                    if (report.toString().contains("packetsReceived")) {
                        StatusBean bean = new StatusBean();
                        bean.isSend = false;
                        for (StatsReport.Value value : report.values) {
                            if (value.name.equals("googTrackId")) {
                                googTrackId = value.value;
                            }
                            if (value.name.equals("googCodecName")) {
                                bean.codecName = value.value;
                            }
                            if (value.name.equals("mediaType")) {
                                bean.mediaType = value.value;
                            }
                            if (value.name.equals("googRtt")) {
                                bean.rtt = toLong(value.value);
                            }
                            if (value.name.equals("bytesReceived")) {
                                // Converts the byte total to cumulative kilobits: 128000 bytes * 8
                                // / 1024 = 1000. The per-interval bitRate is later the difference
                                // of two such totals.
                                bean.totalBitRate = toLong(value.value) * 8 / 1024;
                            }
                            if (value.name.equals("googFrameRateReceived")) {
                                bean.frameRate = toLong(value.value);
                            }
                            if (value.name.equals("googFrameWidthReceived")) {
                                bean.frameWidth = toLong(value.value);
                            }
                            if (value.name.equals("googFrameHeightReceived")) {
                                bean.frameHeight = toLong(value.value);
                            }
                            if (value.name.equals("packetsLost")) {
                                bean.packetsLost = toLong(value.value);
                                // Summed across all receive reports to give the connection-wide
                                // counters used for packetRcvLossRate.
                                packetsRcvLost += toLong(value.value);
                            }
                            if (value.name.equals("packetsReceived")) {
                                bean.packets = toLong(value.value);
                                packetsRcv += toLong(value.value);
                            }
                        }

                        // Receive beans are kept only when the track maps to an id. Beans sharing
                        // an id are merged: totalBitRate, packets and packetsLost are summed, and
                        // the other fields come from the latest report.
                        if (trackIDs.containsKey(googTrackId)) {
                            bean.id = trackIDs.get(googTrackId);
                            // Audio versus video is chosen from the report text; anything not
                            // marked audio is filed as video.
                            if (report.toString().contains("[mediaType: audio]")) {
                                if (statusReport.statusAudioRcvs.get(bean.id) == null) {
                                    statusReport.statusAudioRcvs.put(bean.id, bean);
                                } else {
                                    bean.totalBitRate += statusReport.statusAudioRcvs.get(bean.id).totalBitRate;
                                    bean.packets += statusReport.statusAudioRcvs.get(bean.id).packets;
                                    bean.packetsLost += statusReport.statusAudioRcvs.get(bean.id).packetsLost;
                                    statusReport.statusAudioRcvs.put(bean.id, bean);
                                }
                            } else {
                                if (statusReport.statusVideoRcvs.get(bean.id) == null) {
                                    statusReport.statusVideoRcvs.put(bean.id, bean);
                                } else {
                                    bean.totalBitRate += statusReport.statusVideoRcvs.get(bean.id).totalBitRate;
                                    bean.packets += statusReport.statusVideoRcvs.get(bean.id).packets;
                                    bean.packetsLost += statusReport.statusVideoRcvs.get(bean.id).packetsLost;
                                    statusReport.statusVideoRcvs.put(bean.id, bean);
                                }
                            }
                        }

                    }

                    if (report.toString().contains("packetsSent")) {
                        StatusBean bean = new StatusBean();
                        bean.isSend = true;
                        for (StatsReport.Value value : report.values) {
                            if (value.name.equals("googCodecName")) {
                                bean.codecName = value.value;
                            }
                            if (value.name.equals("googTrackId")) {
                                googTrackId = value.value;
                            }
                            if (value.name.equals("mediaType")) {
                                bean.mediaType = value.value;
                            }
                            if (value.name.equals("googFrameHeightSent")) {
                                bean.frameHeight = toLong(value.value);
                            }
                            if (value.name.equals("googFrameRateSent")) {
                                bean.frameRate = toLong(value.value);
                            }
                            if (value.name.equals("googFrameWidthSent")) {
                                bean.frameWidth = toLong(value.value);
                            }
                            if (value.name.equals("googRtt")) {
                                bean.rtt = toLong(value.value);
                            }
                            if (value.name.equals("bytesSent")) {
                                bean.totalBitRate = toLong(value.value) * 8 / 1024;
                            }
                            if (value.name.equals("packetsLost")) {
                                bean.packetsLost = toLong(value.value);
                                // Assigned rather than added, so with several send reports the
                                // connection-wide send counters hold the last report's values.
                                packetsSendLost = toLong(value.value);
                            }
                            if (value.name.equals("packetsSent")) {
                                bean.packets = toLong(value.value);
                                packetsSent = toLong(value.value);
                            }
                        }
                        // Send beans are keyed by the raw track id, not mapped through trackIDs.
                        bean.id = googTrackId;
                        if (report.toString().contains("[mediaType: audio]")) {
                            // Audio send keeps one bean, compared with the previous call's single
                            // audio send bean. Its bit rate is scaled by
                            // EngineSwitches.bitRateScale and truncated; for example, 100 with a
                            // scale of 0.5 gives 50.
                            bean.packetLostRate = calculateLossRate(bean, preStatusReport.statusAudioSend);
                            bean.bitRate = Double.valueOf(calculateBitRate(bean, preStatusReport.statusAudioSend) *
                                    EngineSwitches.bitRateScale).longValue();
                            statusReport.bitRateSend += bean.bitRate;
                            statusReport.statusAudioSend = bean;
                        } else {
                            // Video send beans are compared with the previous bean of the same
                            // track id. Both audio and video send bit rates add into bitRateSend.
                            bean.packetLostRate = calculateLossRate(bean, preStatusReport.statusVideoSends.get(bean.id));
                            bean.bitRate = calculateBitRate(bean, preStatusReport.statusVideoSends.get(bean.id));
                            statusReport.bitRateSend += bean.bitRate;
                            statusReport.statusVideoSends.put(bean.id, bean);
                        }
                    }
                }
                // 从客户端 candidate pair 拿到 rtt
                if (report.type.equals("googCandidatePair")) {
                    // Only the active pair's googRtt is kept; if several pairs report active, the
                    // last one wins.
                    if (report.toString().contains("[googActiveConnection: true]")) {
                        for (StatsReport.Value value : report.values) {
                            if (value.name.equals("googRtt")) {
                                statusReport.rtt = toLong(value.value);
                            }
                        }
                    }
                }
                // A second pass over the same ssrc report extracts audio levels. It runs after the
                // stats branch, so a level error cannot lose the bean already stored.
                if (report.type.equals("ssrc")) {
                    if (report.toString().contains("[mediaType: audio]")) {
                        if (report.toString().contains("packetsReceived")) {
                            StatusRecvAudio stautsRecvAudio = new StatusRecvAudio();
                            for (StatsReport.Value value : report.values) {
                                if (value.name.equals("googTrackId")) {
                                    stautsRecvAudio.googTrackId = value.value;
                                }
                                if (value.name.equals("audioOutputLevel")) {
                                    int levelIndex = Integer.valueOf(value.value) / 1000;
                                    stautsRecvAudio.audioOutputLevel = String.valueOf(currentLevel[levelIndex]);
                                }
                            }
                            // An unmapped track id yields a null user id, which HashMap accepts as
                            // a key.
                            stautsRecvAudio.userID = trackIDs.get(stautsRecvAudio.googTrackId);
                            audioReceivedLevel.put(stautsRecvAudio.userID, stautsRecvAudio.audioOutputLevel);
                        }
                        if (report.toString().contains("packetsSent")) {
                            StatusAudio stautsSendAudio = new StatusAudio();
                            for (StatsReport.Value value : report.values) {
                                if (value.name.equals("audioInputLevel")) {
                                    int levelIndex = Integer.valueOf(value.value) / 1000;
                                    stautsSendAudio.audioInputLevel = String.valueOf(currentLevel[levelIndex]);
                                }
                            }
                            audioInputLevel = stautsSendAudio.audioInputLevel;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Receive loss over the interval is the lost delta as a percentage of received plus lost
        // deltas. For example, received 1000 to 1090 and lost 5 to 15 gives 100*10/(90+10) = 10.
        // No new packets gives 100, and a drop in either counter leaves the rate at 0 from the
        // reset.
        if (packetsRcv - packetsRcv_lastTime >= 0 && packetsRcvLost - packetsRcvLost_lastTime >= 0) {
            if (packetsRcv - packetsRcv_lastTime == 0) {
                packetRcvLossRate = 100;
            } else {
                packetRcvLossRate = (int) (100 * (packetsRcvLost - packetsRcvLost_lastTime) / (packetsRcv - packetsRcv_lastTime + packetsRcvLost - packetsRcvLost_lastTime));
            }
        }
        // The baselines are updated even when the rate was skipped.
        packetsRcv_lastTime = packetsRcv;
        packetsRcvLost_lastTime = packetsRcvLost;

        // Send loss is computed only when both sent and lost grew; otherwise the rate stays 0,
        // including when nothing new was sent.
        if (packetsSent - packetsSent_lastTime > 0 && packetsSendLost - packetsSendLost_lastTime > 0) {
            packetSendLossRate = (int) (100 * (packetsSendLost - packetsSendLost_lastTime) / (packetsSent - packetsSent_lastTime + packetsSendLost - packetsSendLost_lastTime));
        }
        packetsSent_lastTime = packetsSent;
        packetsSendLost_lastTime = packetsSendLost;


        //计算视频接收码率
        long bitRateVRcv = 0;
        // Per-track receive rates need the merged beans, so they are computed after the loop. The
        // previous bean comes from the baseline under the same user id key.
        for (Map.Entry<String, StatusBean> entry : statusReport.statusVideoRcvs.entrySet()) {
            StatusBean current = entry.getValue();
            StatusBean pre = preStatusReport.statusVideoRcvs.get(entry.getKey());
            current.bitRate = calculateBitRate(current, pre);
            current.packetLostRate = calculateLossRate(current, pre);
            bitRateVRcv += current.bitRate;
        }
        //计算音频接收码率
        long bitRateARcv = 0;
        for (Map.Entry<String, StatusBean> entry : statusReport.statusAudioRcvs.entrySet()) {
            StatusBean current = entry.getValue();
            StatusBean pre = preStatusReport.statusAudioRcvs.get(entry.getKey());
            // Audio receive rates get the same bitRateScale scaling and truncation as audio send.
            current.bitRate = Double.valueOf(calculateBitRate(current, pre) * EngineSwitches.bitRateScale).longValue();
            current.packetLostRate = calculateLossRate(current, pre);
            bitRateARcv += current.bitRate;
        }
        statusReport.bitRateRcv = bitRateVRcv + bitRateARcv;
        // The next call's deltas are taken against a baseline of its own, so clearing the send
        // stats below does not clear them from the baseline.
        StatusReport baseline = new StatusReport();
        baseline.statusAudioSend = statusReport.statusAudioSend;
        baseline.statusVideoSends.putAll(statusReport.statusVideoSends);
        baseline.statusVideoRcvs.putAll(statusReport.statusVideoRcvs);
        baseline.statusAudioRcvs.putAll(statusReport.statusAudioRcvs);
        // 如果不需要清除发布相关统计信息需要修改 clearSendStatsOnReport 开关为 false
        if (EngineSwitches.clearSendStatsOnReport) {
            // 设置发布音频的统计为 null
            if (statusReport.statusAudioSend != null) {
                statusReport.statusAudioSend = null;
            }

            // 设置发布视频的统计为空
            if (statusReport.statusVideoSends != null) {
                // Clearing happens after the send bit rates were summed into bitRateSend. The
                // total survives, while the per-track send beans are removed from what the
                // callback sees.
                statusReport.statusVideoSends.clear();
            }
        }
        // 当 debugCallbacks 非 null 的时候表示需要 debug 信息，回调给指定类
        if (debugCallbacks != null) {
            // Called after receive rates are filled and before the baseline is replaced.
            debugCallbacks.onConnectionStats(statusReport);
        }
        // Must come last, because every earlier step reads preStatusReport as the previous
        // snapshot.
        preStatusReport = baseline;
    }

    /**
     * Returns 0 for null, empty or non-integer text, including values outside long range.
     */
    private long toLong(String value) {
        long result = 0;
        try {
            if (!TextUtils.isEmpty(value)) {
                result = Long.valueOf(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Percentage of lost packets between two beans. For example, packets 900 to 990 and lost 10 to
     * 20 gives 100*10/(90+10) = 10. Absolute differences keep a decreasing counter from giving a
     * negative rate. A missing bean gives 0, and an unchanged packet count gives 100.
     */
    private long calculateLossRate(StatusBean current, StatusBean pre) {
        long packetLostRate = 100;
        if (current != null && pre != null) {
            long packtesDiv = Math.abs(current.packets - pre.packets);
            long lostDiv = Math.abs(current.packetsLost - pre.packetsLost);
            if (packtesDiv != 0) {
                packetLostRate = 100 * lostDiv / (packtesDiv + lostDiv);
            }
        } else {
            packetLostRate = 0;
        }
        return packetLostRate;
    }

    /**
     * Difference of cumulative kilobit totals. With no previous bean the whole total is returned,
     * so a new track's first value is its running total. current must not be null.
     */
    private long calculateBitRate(StatusBean current, StatusBean pre) {
        if (pre == null) {
            return current.totalBitRate;
        }
        return current.totalBitRate - pre.totalBitRate;
    }

    /**
     * Set through debugCallbacks. onConnectionStats gets each snapshot once its receive rates are
     * filled and its send stats may have been cleared.
     */
    public interface RongRTCDebugCallbacks {

        void onConnectionStats(StatusReport statusReport);

    }
}
