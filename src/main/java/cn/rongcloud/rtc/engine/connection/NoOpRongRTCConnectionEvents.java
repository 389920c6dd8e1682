/*
 * Implements RongRTCConnectionEvents with every callback body empty, so any connection event
 * passed to it for any user ID is ignored. It keeps a reference to the AudioVideoClientP2P that
 * created it, but no callback reads it.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.MediaType;

class NoOpRongRTCConnectionEvents implements RongRTCConnectionEvents {
    /**
     * Set once by the constructor and never reassigned.
     */
    final AudioVideoClientP2P owner;

    NoOpRongRTCConnectionEvents(AudioVideoClientP2P audioVideoClientP2P) {
        owner = audioVideoClientP2P;
    }

    @Override
    public void onIceCandidate(String userId, IceCandidate candidate) {

    }

    @Override
    public void onIceCandidatesRemoved(String userId, IceCandidate[] candidates) {

    }

    @Override
    public void onIceConnected(String userId) {

    }

    @Override
    public void onIceDisconnected(String userId) {

    }

    @Override
    public void onRongRTCConnectionClosed(String userId) {

    }

    @Override
    public void onRongRTCConnectionStatsReady(String userId, StatsReport[] reports) {

    }

    @Override
    public void onRongRTCConnectionError(String userId, String errorMessage) {

    }

    @Override
    public void onVideoTackAdded(String userId, String tag, MediaType mediaType, VideoTrack videoTrack) {

    }
}
