/*
 * Declares the engine's public entry points: joining and leaving a room with callbacks that report
 * on the main thread, setting the media server address, and creating video views.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;

/**
 * RongRTCEngine 对外提供的接口。
 */
public interface EngineInterface {

    void joinRoom(String roomId, JoinRoomUICallBack callBack);

    void quitRoom(String roomId, RongRTCResultUICallBack callBack);

    void setMediaServerUrl(String url);

    RongRTCVideoView createVideoView(Context context);
}
