/*
 * Relays results to the main thread. onSuccess and onFailed are final and only post to
 * CenterManager's UI handler, so subclasses implement the onUi methods instead.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;

/**
 * 操作结果回调：SDK 调用 onSuccess/onFailed，应用实现的 onUiSuccess/onUiFailed 在主线程执行。
 */
public abstract class RongRTCResultUICallBack extends RongRTCResultCallBack {

    public abstract void onUiSuccess();

    public abstract void onUiFailed(RTCErrorCode errorCode);

    @Override
    public final void onSuccess() {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiSuccess();
            }
        });
    }

    @Override
    public final void onFailed(final RTCErrorCode errorCode) {
        // The error code is captured by the Runnable and passed unchanged to onUiFailed.
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }
}
