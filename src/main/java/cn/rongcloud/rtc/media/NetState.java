package cn.rongcloud.rtc.media;

/**
 * Network type reported by NetworkConnectChangedReceiver. NONE is the starting state; any change
 * to WIFI or MOBILE while in a room starts a reconnect.
 */
public enum NetState {
    /**
     * 无网络
     */
    NONE,
    /**
     * WIFI 网络
     */
    WIFI,
    /**
     * 移动网络
     */
    MOBILE
}
