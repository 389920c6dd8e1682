// Stand-in for the IM library's callback interfaces (io.rong.imlib.IRongCallback). In this
// in-memory service every callback runs on the thread that made the call, before it returns.
package io.rong.imlib;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCUser;

import java.util.List;
import java.util.Map;

public interface IRongCallback {

    interface ISendMessageCallback {
        /** The message was built and is about to be sent. */
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }

    interface IRTCJoinRoomCallback {
        /** The room's members (the caller included) with their data, and an RTC token. */
        void onSuccess(List<RTCUser> users, String rtcToken);

        void onError(RongIMClient.ErrorCode errorCode);
    }

    interface IRTCConfigCallback {
        void onSuccess(String json, long timestamp);

        void onError(RongIMClient.ErrorCode errorCode);
    }

    interface IRtcIODataCallback {
        void onSuccess(Map<String, String> data);

        void onError(RongIMClient.ErrorCode errorCode);
    }
}
