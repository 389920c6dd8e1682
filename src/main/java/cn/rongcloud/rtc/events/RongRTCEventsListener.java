/*
 * Callbacks the room reports to the app. They cover remote users publishing, unpublishing, muting
 * or disabling streams; users joining, leaving or going offline; a remote video track arriving and
 * its first frame being drawn; an abnormal leave; and other room messages.
 */
package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.model.Message;

import java.util.List;

/**
 * 房间事件监听，所有回调都在主线程执行。
 */
public interface RongRTCEventsListener {

    /**
     * 远端用户发布了资源
     */
    void onRemoteUserPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> publishResource);

    /**
     * 远端用户的音频流静音状态改变
     */
    void onRemoteUserAudioStreamMute(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean mute);

    /**
     * 远端用户的视频流可用状态改变
     */
    void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean enable);

    /**
     * 远端用户取消发布资源
     */
    void onRemoteUserUnPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> unPublishResource);

    void onUserJoined(RongRTCRemoteUser remoteUser);

    void onUserLeft(RongRTCRemoteUser remoteUser);

    /**
     * Reported separately from onUserLeft, so the app can tell going offline apart from a normal
     * leave.
     */
    void onUserOffline(RongRTCRemoteUser remoteUser);

    /**
     * 远端视频 track 已到达
     */
    void onVideoTrackAdd(String userId, String tag);

    /**
     * 远端视频的首帧已渲染
     */
    void onFirstFrameDraw(String userId, String tag);

    /**
     * 因异常离开房间
     */
    void onLeaveRoom();

    /**
     * 收到 RTC 资源消息以外的房间消息
     */
    void onReceiveMessage(Message message);
}
