package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.engine.report.StatusReport;

import java.util.HashMap;

/**
 * 连接状态报告监听，在主线程回调。
 */
public interface RongRTCStatusReportListener {

    /**
     * 收发码率、丢包率与往返时延
     */
    void onConnectionStats(StatusReport statusReport);

    /**
     * 远端用户的音量等级，userId -> 0~9
     */
    void onAudioReceivedLevel(HashMap<String, String> audioLevel);

    /**
     * 本地麦克风的音量等级 0~9
     */
    void onAudioInputLevel(String audioLevel);
}
