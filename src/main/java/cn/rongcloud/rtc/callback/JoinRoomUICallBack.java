/*
 * Moves the join result onto the main thread. The final onSuccess and onFailed each post a
 * Runnable to CenterManager's UI handler, which then calls the matching onUi method.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

/**
 * 加入房间的结果回调：onUiSuccess/onUiFailed 在主线程执行。
 */
public abstract class JoinRoomUICallBack extends JoinRoomCallBack {

    public abstract void onUiSuccess(RongRTCRoom room);

    public abstract void onUiFailed(RTCErrorCode errorCode);

    @Override
    public final void onSuccess(final RongRTCRoom room) {
        // Returns at once. The room is captured and delivered later, in post order with any other
        // work queued on that handler.
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiSuccess(room);
            }
        });
    }

    @Override
    public final void onFailed(final RTCErrorCode errorCode) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }
}
