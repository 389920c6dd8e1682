/*
 * Base callback for joining a room: onSuccess carries the joined room, and onFailed carries the
 * error code.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

/**
 * 加入房间的结果回调，在调用方所在的线程回调。
 */
public abstract class JoinRoomCallBack {

    public abstract void onSuccess(RongRTCRoom room);

    public abstract void onFailed(RTCErrorCode errorCode);
}
