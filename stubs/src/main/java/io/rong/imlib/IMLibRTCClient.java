// Stand-in for the IM library's RTC room client (io.rong.imlib.IMLibRTCClient), backed by the
// in-memory IMService: rooms with members and their data, room data, outer data (type 1 room,
// type 2 the signed-in user) and RTC tokens. Callbacks run on the calling thread, before the
// method returns; the room action listener runs on the thread that changed the room.
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMLibRTCClient {

    private static final IMLibRTCClient INSTANCE = new IMLibRTCClient();
    static volatile RTCRoomActionListener listener;

    public interface RTCRoomActionListener {
        void onJoining(String roomId);

        /** The room's members (the signed-in user included) after they or their data changed. */
        void onJoined(String roomId, List<RTCUser> users);

        void onExited(String roomId);

        void onError(String roomId, RongIMClient.ErrorCode errorCode);
    }

    private IMLibRTCClient() {
    }

    public static IMLibRTCClient getInstance() {
        return INSTANCE;
    }

    public static void setRtcRoomActionListener(RTCRoomActionListener roomActionListener) {
        listener = roomActionListener;
    }

    /** Adds the signed-in user to the room; answers the members with their data and an RTC token. */
    public void joinRTCRoomAndGetData(String roomId, IRongCallback.IRTCJoinRoomCallback callback) {
        List<RTCUser> users = roomId == null || roomId.isEmpty() ? null : IMService.join(roomId);
        if (users == null) {
            callback.onError(roomId == null || roomId.isEmpty() ? RongIMClient.ErrorCode.PARAMETER_ERROR
                    : RongIMClient.ErrorCode.NOT_CONNECTED);
            return;
        }
        callback.onSuccess(users, IMService.newRtcToken(roomId));
    }

    public void exitRTCRoom(String roomId, RongIMClient.OperationCallback callback) {
        done(callback, IMService.exit(roomId));
    }

    /** Fails when no user is signed in or the user is not a member of the room. */
    public void sendRTCPing(String roomId, RongIMClient.OperationCallback callback) {
        RongIMClient.ErrorCode error;
        synchronized (IMService.LOCK) {
            error = IMService.checkMember(roomId);
        }
        done(callback, error);
    }

    /** Internal data: type 1 the room's, type 2 the user's (seen in RTCUser.getData()). */
    public void rtcPutInnerDatum(String roomId, int type, String key, String value, String objectName,
                                 String content, RongIMClient.OperationCallback callback) {
        done(callback, IMService.putInner(roomId, type, key, value, objectName, content));
    }

    public void rtcPutOuterDatum(String roomId, int type, String key, String value, String objectName,
                                 String content, RongIMClient.OperationCallback callback) {
        done(callback, IMService.putOuter(roomId, type, key, value, objectName, content));
    }

    public void rtcDeleteOuterData(String roomId, int type, String[] keys, String objectName,
                                   String content, RongIMClient.OperationCallback callback) {
        done(callback, IMService.deleteOuter(roomId, type, keys, objectName, content));
    }

    /** Answers the asked keys that are set; null keys answer all of them. */
    public void rtcGetOuterData(String roomId, int type, String[] keys, IRongCallback.IRtcIODataCallback callback) {
        Map<String, String> result = new HashMap<>();
        RongIMClient.ErrorCode error = IMService.getOuter(roomId, type, keys, result);
        if (error == null) {
            callback.onSuccess(result);
        } else {
            callback.onError(error);
        }
    }

    /** A fresh RTC token for a member of the room. */
    public void getRTCToken(String roomId, RongIMClient.ResultCallback<String> callback) {
        RongIMClient.ErrorCode error;
        synchronized (IMService.LOCK) {
            error = IMService.checkMember(roomId);
        }
        if (error == null) {
            callback.onSuccess(IMService.newRtcToken(roomId));
        } else {
            callback.onError(error);
        }
    }

    /** Answers the RTC config JSON (with "h264Profile") to a signed-in user. */
    public void getRTCConfig(String model, String osVersion, long timestamp, IRongCallback.IRTCConfigCallback callback) {
        String json = IMService.rtcConfig();
        if (json == null) {
            callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED);
        } else {
            callback.onSuccess(json, System.currentTimeMillis());
        }
    }

    /** The VoIP info JSON, null unless the host set one (IMService.setVoIPInfo). */
    public String getVoIPInfo() {
        return IMService.voipInfo();
    }

    private static void done(RongIMClient.OperationCallback callback, RongIMClient.ErrorCode error) {
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onError(error);
        }
    }
}
