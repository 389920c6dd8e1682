/*
 * Serves as the process-wide entry point for joining and leaving rooms, setting the media server
 * URL and creating video views; each call is passed unchanged to the CenterManager instance. The
 * single engine is created by the holder class the first time getInstance runs, and class
 * initialization makes that happen once even across threads.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;

public class RongRTCEngine implements EngineInterface {

    private static class SingleHolder {
        static RongRTCEngine instance = new RongRTCEngine();
    }

    public static RongRTCEngine getInstance() {
        return SingleHolder.instance;
    }

    @Override
    public void joinRoom(String roomId, JoinRoomUICallBack callBack) {
        CenterManager.getInstance().joinRoom(roomId, callBack);
    }

    @Override
    public void quitRoom(String roomId, RongRTCResultUICallBack callBack) {
        CenterManager.getInstance().quitRoom(roomId, callBack);
    }

    @Override
    public void setMediaServerUrl(String url) {
        CenterManager.getInstance().setMediaServerUrl(url);
    }

    @Override
    public RongRTCVideoView createVideoView(Context context) {
        return CenterManager.getInstance().createVideoView(context);
    }

}
