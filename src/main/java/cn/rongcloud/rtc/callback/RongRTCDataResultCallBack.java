/*
 * Generic result callback: onSuccess receives data of type T, and onFailed receives an
 * RTCErrorCode.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * 房间数据的查询结果回调。
 */
public abstract class RongRTCDataResultCallBack<T> {

    public abstract void onSuccess(T data);

    public abstract void onFailed(RTCErrorCode errorCode);
}
