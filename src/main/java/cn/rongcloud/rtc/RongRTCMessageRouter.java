/*
 * Routes IMLib messages by conversation type: messages from RTC_ROOM conversations go to
 * CenterManager and the method returns true, while all others get false.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.ModuleManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * IMLib 模块接受 rtc 层消息的路由接入层。
 */
public class RongRTCMessageRouter implements ModuleManager.MessageRouter {

    private static final String TAG = RongRTCMessageRouter.class.getSimpleName();

    @Override
    public boolean onReceived(Message msg, int left, boolean offline, int offset) {
        FinLog.i(TAG, "onReceiveMessage() message: " + msg);
        // Every received message is logged before this check, whatever its type.
        if (msg.getConversationType().equals(Conversation.ConversationType.RTC_ROOM)) {
            CenterManager.getInstance().onReceivedMessage(msg);
            return true;
        }
        return false;
    }
}
