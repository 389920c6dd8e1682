/*
 * Aggregate of one stats pass: overall send and receive bit rates and round-trip time, plus a
 * StatusBean entry for each stream.
 */
package cn.rongcloud.rtc.engine.report;

import java.util.HashMap;

/**
 * 一次统计的汇总：收发码率、往返时延以及每路流的数据。
 */
public class StatusReport {
    public long bitRateSend;
    public long bitRateRcv;
    public long rtt;
    /**
     * 本地音频发送流
     */
    public StatusBean statusAudioSend;
    /**
     * 本地视频发送流，按 trackId 区分
     */
    public HashMap<String, StatusBean> statusVideoSends = new HashMap<>();
    /**
     * 远端视频接收流，按 userId 区分
     */
    public HashMap<String, StatusBean> statusVideoRcvs = new HashMap<>();
    /**
     * 远端音频接收流，按 userId 区分
     */
    public HashMap<String, StatusBean> statusAudioRcvs = new HashMap<>();
}
