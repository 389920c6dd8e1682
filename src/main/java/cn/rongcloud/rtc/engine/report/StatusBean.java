/*
 * Per-stream statistics record whose public fields are filled by the stats code. toString prints a
 * compact summary for logs.
 */
package cn.rongcloud.rtc.engine.report;

/**
 * 单路流（发送或接收）的统计数据。
 */
public class StatusBean {
    /**
     * 发送流为 trackId，接收流为 userId
     */
    public String id;
    public boolean isSend;
    public String mediaType;
    public String codecName;
    public long frameWidth;
    public long frameHeight;
    public long frameRate;
    /**
     * 累计收发的 kbit 数
     */
    public long totalBitRate;
    /**
     * 与上一次统计相比的码率
     */
    public long bitRate;
    public long packets;
    public long packetsLost;
    public long packetLostRate;
    public long rtt;

    @Override
    public String toString() {
        // Leaves out packets, packetsLost and totalBitRate. The frame prints as width x height @
        // rate, for example 640x480@15.
        return "StatusBean{id=" + id + ", isSend=" + isSend + ", mediaType=" + mediaType
                + ", codecName=" + codecName + ", frame=" + frameWidth + "x" + frameHeight + "@" + frameRate
                + ", bitRate=" + bitRate + ", packetLostRate=" + packetLostRate + ", rtt=" + rtt + "}";
    }
}
