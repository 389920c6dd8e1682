/*
 * Plugs the RTC layer into IMLib's module lifecycle: onCreate initializes CenterManager with the
 * context and app key, and later login and connection-status callbacks are forwarded to the
 * CenterManager instance. Messages are not handled here; onReceiveMessage turns down every one,
 * and RTC-room messages are taken by the message router instead. The module also supplies the RTC
 * message classes for IMLib to register.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

/**
 * IMLib 扩展模块，注册 RTC 消息类型并转发登录与连接状态。
 */
public class RongRTCExtensionModule implements IMLibExtensionModule {

    private static final String TAG = "RongRTCExtensionModule";

    @Override
    public void onCreate(Context context, String appKey) {
        CenterManager.init(context, appKey);
    }

    /**
     * Nothing is forwarded to CenterManager on destroy, and the same holds for logout below.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onLogin(String userId, String authToken) {
        CenterManager.getInstance().onLogin(userId, authToken);
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        FinLog.i(TAG, "onChanged() connectionStatus = " + connectionStatus);
        CenterManager.getInstance().onIMConnectChanged(connectionStatus);
    }

    @Override
    public boolean onReceiveMessage(Message msg, int left, boolean offline, int offset) {
        return false;
    }

    @Override
    public List<Class<? extends MessageContent>> getMessageContentList() {
        // A new list is built on each call, holding the publish, unpublish, modify and
        // room-user-state message classes.
        List<Class<? extends MessageContent>> customizeContentList =
                new ArrayList<>();
        customizeContentList.add(PublishResourceMessage.class);
        customizeContentList.add(UnPublishResourceMessage.class);
        customizeContentList.add(ModifyResourceMessage.class);
        customizeContentList.add(RoomUserStateMessage.class);
        return customizeContentList;
    }

    @Override
    public List<Class<? extends MessageContent>> getCmdMessageContentList() {
        // Returns null rather than an empty list, so no command message types are supplied.
        return null;
    }
}
