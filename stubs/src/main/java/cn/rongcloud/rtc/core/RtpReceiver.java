// Stand-in for the media engine (no native code): replaces the engine's RtpReceiver. This engine
// raises onAddStream, not onAddTrack; the type exists for RongRTCConnection.Observer.
package cn.rongcloud.rtc.core;

public class RtpReceiver {
    RtpReceiver() {
    }
}
