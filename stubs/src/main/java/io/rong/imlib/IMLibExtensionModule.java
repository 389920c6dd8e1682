// Stand-in for the IM library's extension module contract (io.rong.imlib.IMLibExtensionModule):
// RongIMClient.init loads a module by class name and drives it through these calls.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public interface IMLibExtensionModule {

    void onCreate(Context context, String appKey);

    void onDestroy();

    void onLogin(String userId, String authToken);

    void onLogout();

    void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status);

    boolean onReceiveMessage(Message msg, int left, boolean offline, int offset);

    List<Class<? extends MessageContent>> getMessageContentList();

    List<Class<? extends MessageContent>> getCmdMessageContentList();
}
