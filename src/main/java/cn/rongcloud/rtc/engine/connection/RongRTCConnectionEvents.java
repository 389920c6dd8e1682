/*
 * Events a connection reports upward, each tagged with the id of the connection it came from:
 * errors, ICE candidates added or removed, ICE connect and disconnect, remote video tracks
 * arriving, closing, and stats reports.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.MediaType;

/**
 * RongRTCConnectionClient 向上层报告连接事件。
 */
public interface RongRTCConnectionEvents {

    void onRongRTCConnectionError(String connectionId, String errorMessage);

    void onIceCandidate(String connectionId, IceCandidate candidate);

    void onIceCandidatesRemoved(String connectionId, IceCandidate[] candidates);

    void onIceConnected(String connectionId);

    /**
     * streamId and MediaType tell which remote stream the new video track belongs to.
     */
    void onVideoTackAdded(String connectionId, String streamId, MediaType type, VideoTrack videoTrack);

    void onIceDisconnected(String connectionId);

    void onRongRTCConnectionClosed(String connectionId);

    void onRongRTCConnectionStatsReady(String connectionId, StatsReport[] reports);
}
