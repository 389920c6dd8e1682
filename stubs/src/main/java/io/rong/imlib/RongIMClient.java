// Stand-in for the IM library's client (io.rong.imlib.RongIMClient), backed by the in-memory
// IMService of this process. init loads the extension module by class name; connect signs in
// (the token names the user). Callbacks run on the calling thread, before the method returns.
package io.rong.imlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RongIMClient {

    private static final String TAG = "RongIMClient";
    /** The extension module the IM library loads on init. */
    static final String RTC_MODULE = "cn.rongcloud.rtc.RongRTCExtensionModule";

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static volatile ConnectionStatusListener statusListener;

    public interface ConnectionStatusListener {

        enum ConnectionStatus {
            CONNECTED, CONNECTING, DISCONNECTED, TOKEN_INCORRECT
        }

        void onChanged(ConnectionStatus status);
    }

    public enum ErrorCode {
        UNKNOWN(-1),
        NOT_CONNECTED(30001),
        NOT_IN_ROOM(30003),
        NOT_INITIALIZED(33001),
        PARAMETER_ERROR(33003);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    /** onSuccess gets the signed-in user id; an empty token gives onTokenIncorrect. */
    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the extension module by class name, calls its onCreate and registers its message
     * types. A second init replaces (and destroys) the modules of the first one.
     */
    public static void init(Context context, String appKey) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (IMLibExtensionModule old : IMService.setApp(app)) {
            old.onDestroy();
        }
        IMLibExtensionModule module;
        try {
            module = (IMLibExtensionModule) Class.forName(RTC_MODULE).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "init: module " + RTC_MODULE + " not loaded: " + e);
            return;
        }
        module.onCreate(app, appKey);
        registerTypes(module.getMessageContentList());
        registerTypes(module.getCmdMessageContentList());
        IMService.modules.add(module);
    }

    /** Signs in the user the token names, then tells the modules (onLogin, CONNECTED). */
    public static void connect(String token, ConnectCallback callback) {
        if (!IMService.isInitialized()) {
            if (callback != null) {
                callback.onError(ErrorCode.NOT_INITIALIZED);
            }
            return;
        }
        if (TextUtils.isEmpty(token)) {
            notifyStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            if (callback != null) {
                callback.onTokenIncorrect();
            }
            return;
        }
        String userId = token;
        IMService.signIn(userId);
        for (IMLibExtensionModule module : IMService.modules) {
            module.onLogin(userId, token);
        }
        notifyStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        if (callback != null) {
            callback.onSuccess(userId);
        }
    }

    /** Signs out; room memberships stay on the service, but calls need a signed-in user. */
    public void disconnect() {
        if (IMService.signIn(null)) {
            notifyStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        }
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    /** Lets incoming content of this type (by its @MessageTag value) be decoded. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            Log.w(TAG, "registerMessageType: no @MessageTag on " + type.getName());
            return;
        }
        IMService.messageTypes.put(tag.value(), type);
    }

    public String getCurrentUserId() {
        return IMService.currentUserId();
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return IMService.status;
    }

    /**
     * Sends content in a conversation. In an RTC_ROOM conversation the target is the room id and
     * the sender must be a member. The sent message is kept by the service (IMService.getSentMessages).
     */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        Message msg = Message.obtain(targetId, type, content);
        if (type == null || TextUtils.isEmpty(targetId) || msg.getObjectName() == null) {
            if (callback != null) {
                callback.onError(msg, ErrorCode.PARAMETER_ERROR);
            }
            return;
        }
        ErrorCode error = IMService.send(msg);
        if (callback != null) {
            callback.onAttached(msg);
            if (error == null) {
                callback.onSuccess(msg);
            } else {
                callback.onError(msg, error);
            }
        }
    }

    private static void registerTypes(List<Class<? extends MessageContent>> types) {
        if (types != null) {
            for (Class<? extends MessageContent> type : types) {
                registerMessageType(type);
            }
        }
    }

    static void notifyStatus(ConnectionStatusListener.ConnectionStatus status) {
        IMService.status = status;
        for (IMLibExtensionModule module : IMService.modules) {
            module.onConnectStatusChanged(status);
        }
        ConnectionStatusListener listener = statusListener;
        if (listener != null) {
            listener.onChanged(status);
        }
    }

    static void clearListener() {
        statusListener = null;
    }
}
