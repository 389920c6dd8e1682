/*
 * Joins and leaves an RTC room through the IM library and keeps a heartbeat running while the user
 * is in a room. A successful join stores the returned token in the media signal client and starts
 * the ping timer. It then builds a room object from the returned user list, leaving out the local
 * user, and passes it to the callback. A successful leave clears roomId and stops the timer. The
 * caller's thread, the IM callbacks and the timer thread all share roomId, pingFailedCount and
 * pingTimer.
 */
package cn.rongcloud.rtc.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinRoomCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RongIMSignalWrapper {
    private static final String TAG = "RongIMSignalWrapper";
    /**
     * Ten seconds in milliseconds, used as both the first delay and the repeat period, so the
     * first ping goes out 10 s after a join succeeds.
     */
    private static final int PING_PERIOD = 10 * 1000;
    RongRTCLocalUser localUser;

    /**
     * Replaced by a new Timer in startPing and set to null in stopPing, because a cancelled Timer
     * cannot schedule more tasks.
     */
    private Timer pingTimer = new Timer();

    /**
     * Counts failed pings since the last success; a success sets it back to 0, and so does
     * reaching the limit of 4.
     */
    int pingFailedCount;
    /**
     * Set when a join starts and cleared only after a successful leave; each timer tick reads it,
     * so a null or empty value makes ticks send nothing.
     */
    String roomId;
    RongRTCRoom rongRTCRoom;


    public void sendJoinRoomMessage(final String roomId, final JoinRoomCallBack callBack) {
        FinLog.i(TAG, "sendJoinRoomMessage()");
        // Stored before the IM call returns, so it is already set even if the join later fails.
        this.roomId = roomId;
        localUser = CenterManager.getInstance().getLocalUser();

        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(roomId, new IRongCallback.IRTCJoinRoomCallback() {
            @Override
            public void onSuccess(List<RTCUser> list, String token) {
                RongMediaSignalClient.getInstance().setRtcToken(token);
                // The heartbeat starts before the remote users are parsed, so pings run even while
                // the callback is still being prepared.
                startPing();

                Map<String, RongRTCRemoteUser> remoteUsers = new HashMap<>();

                if (list != null) {
                    for (RTCUser rtcUser : list) {

                        String uid = rtcUser.getUid();

                        /** 如果不是本地的, 则添加到远端用户列表 */
                        if (!localUser.getUserId().equals(uid)) {
                            String data = null;
                            Map map = rtcUser.getData();
                            if (map != null) {
                                // The published resources come from the "uris" entry of the user's
                                // data map; if the map or the entry is missing, null is passed to
                                // the parser.
                                data = (String) map.get("uris");
                            }

                            FinLog.i(TAG, "json = "+data);

                            RongRTCRemoteUser remoteUser = RongRTCRemoteUser.parseRemoteUsers(uid, data);
                            // Keyed by uid, so if the same uid appears twice the later entry
                            // replaces the earlier one.
                            remoteUsers.put(uid, remoteUser);
                        }
                    }
                }
                rongRTCRoom = new RongRTCRoom(roomId, localUser, remoteUsers);

                if (callBack != null) {
                    FinLog.i(TAG, "getRTCUserData success remoteUsers size : " + rongRTCRoom.getRemoteUsers().size());
                    callBack.onSuccess(rongRTCRoom);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                FinLog.e(TAG, "getRTCUserData onError RongIMClient.ErrorCode: " + errorCode);
                if (callBack != null) {
                    // Every IM error code is reported as the same generic RTC error; the exact
                    // code only reaches the log.
                    callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                }
            }
        });
    }


    public void sendLeaveRoomMessage(String roomid, final RongRTCResultCallBack callBack) {
        IMLibRTCClient.getInstance().exitRTCRoom(roomid, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                FinLog.d(TAG, "exitRTCRoom success ");

                // Clearing roomId makes later timer ticks skip the ping before the timer itself is
                // cancelled.
                roomId = null;
                stopPing();
                if (callBack != null) {
                    callBack.onSuccess();
                }

            }

            @Override
            public void onError(RongIMClient.ErrorCode error) {
                // After a failed leave, roomId and the timer are left as they were, so pings keep
                // going.
                FinLog.d(TAG, "exitRTCRoom error = " + error.getValue());
                if (callBack != null) {
                    callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                }
            }
        });

    }

    public String getCurrentUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }


    /**
     * Cancels any existing timer before scheduling on a new one, so calling this twice never
     * leaves two ping tasks running.
     */
    final void startPing() {
        if (pingTimer == null) {
            pingTimer = new Timer();
        } else {
            pingTimer.cancel();
            pingTimer = new Timer();
        }
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(roomId)) {
                    /** IM 信令 Ping 接口 */
                    IMLibRTCClient.getInstance().sendRTCPing(roomId, new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            pingFailedCount = 0;
                            FinLog.i(TAG, "sendRTCPing() success ");
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            pingFailedCount++;
                            // Example: fail, fail, success brings the count back to 0; four
                            // failures in a row then reach 4 and trigger the exceptional-quit
                            // report.
                            if (pingFailedCount >= 4) {
                                pingFailedCount = 0;

                                /** 上报异常退出标记 */
                                CenterManager.getInstance().onExceptionalQuit();

                                // Stops further pings from inside the callback; pings resume only
                                // when a later successful join calls startPing again.
                                stopPing();
                            }
                            FinLog.i(TAG, "sendRTCPing() error =  " + errorCode + " , netWorkAvailable = " + isNetWorkAvailable() + " ,IM connectionStatus = " + RongIMClient.getInstance().getCurrentConnectionStatus());
                        }
                    });
                }
            }
        }, PING_PERIOD, PING_PERIOD);
    }


    final boolean isNetWorkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which is reported as
        // unavailable.
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    /**
     * Safe to call repeatedly: after the first call the timer is null and nothing more happens.
     */
    final void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

}
