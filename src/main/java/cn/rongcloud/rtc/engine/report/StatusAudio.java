/*
 * Single-field holder for the local microphone input level, kept as a string.
 */
package cn.rongcloud.rtc.engine.report;

/**
 * 本地麦克风的输入音量。
 */
public class StatusAudio {
    public String audioInputLevel;
}
