/*
 * Result callback for operations with no return value: onSuccess, or onFailed with an error code.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * 操作结果回调，在调用方所在的线程回调。
 */
public abstract class RongRTCResultCallBack {

    public abstract void onSuccess();

    public abstract void onFailed(RTCErrorCode errorCode);
}
