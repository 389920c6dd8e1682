/*
 * Keeps one RongRTCConnectionClient per peer ID in a map and implements the AudioVideoClient hooks
 * over it: lookup by peer, removal of one peer, closing all peers, and an in-call check. The close
 * and remove paths delete map entries, and isInCall is true only while the map has entries, so
 * emptying the map is what ends the call state.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.media.AudioVideoClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;

public class AudioVideoClientP2P extends AudioVideoClient {
    private static final String TAG = "AudioVideoClientP2P";

    private HashMap<String, RongRTCConnectionClient> rtcConnections = new HashMap<>();
    private RongRTCConnectionEvents rongRTCConnectionEvents = new NoOpRongRTCConnectionEvents(this);

    @Override
    protected void closeRongRTCConnection() {
        FinLog.d(TAG, "closing all peerconnecions !");
        if (rtcConnections.size() == 0) {
            FinLog.d(TAG, "no peerconnecion to close!");
            return;
        }

        try {
            // Null entries are skipped. If one close throws, the rest are still closed and the map
            // is cleared.
            for (RongRTCConnectionClient connectionClient : rtcConnections.values()) {
                if (connectionClient != null) {
                    FinLog.d(TAG, "close peerconnecion: " + connectionClient.userID);
                    try {
                        connectionClient.close();
                    } catch (Exception e) {
                        FinLog.e(TAG, e.getMessage());
                    }
                }
            }

            // The map is cleared after the loop, even if some close calls failed, so isInCall
            // returns false afterwards.
            rtcConnections.clear();

            FinLog.d(TAG, "all peerconnecions have been closed!");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public RongRTCConnectionClient getRongRTCConnection(String peerID) {
        FinLog.e(TAG, "初始化RongRTCConnectionFactory 失败！");

        // Only a missing key reaches the create step. A key mapped to null is returned as null
        // without it.
        if (!rtcConnections.containsKey(peerID)) {
            createRongRTCConnection(peerID);
        }
        // createRongRTCConnection puts nothing into the map, so an unknown peer ID yields null
        // here.
        return rtcConnections.get(peerID);
    }

    private synchronized void createRongRTCConnection(String peerID) {
        try {
            FinLog.d(TAG, "create peerconnecion for:" + peerID);
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    public void removeRongRTCConnection(String userID) {
        if (rtcConnections.containsKey(userID)) {

            FinLog.d(TAG, "removing peerconnecion for:" + userID);
            // The containsKey check above keeps this lookup from reaching the create step. If
            // close throws, the remove below is skipped and the entry stays.
            getRongRTCConnection(userID).close();
            rtcConnections.remove(userID);
        }
    }

    @Override
    public boolean isInCall() {
        // True while any entry remains, null entries included.
        return rtcConnections.size() == 0 ? false : true;
    }
}
