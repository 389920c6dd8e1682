/*
 * Receive-side audio level for one remote track, identified by track id and user id, with all
 * values kept as strings.
 */
package cn.rongcloud.rtc.engine.report;

/**
 * 远端音频的接收音量。
 */
public class StatusRecvAudio {
    public String googTrackId;
    public String userID;
    public String audioOutputLevel;
}
