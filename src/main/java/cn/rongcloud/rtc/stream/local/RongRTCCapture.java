/*
 * Provides one application-wide local capture stream that drives the camera, the microphone mute
 * flags and the speakerphone. Camera work is delegated to RongRTCLocalSourceManager, and the
 * resulting video track is passed to the inherited track and view pairing. Mute calls always
 * record the flag, but they touch the media source and tell the server only while CenterManager
 * reports the user in a room. updateRemoteUserInfo does that reporting by rebuilding the local
 * user's resource list. init must supply a Context before the speakerphone control does anything.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用调用，采集设备使用类 (单例使用 通过 {@link #getInstance()} 获取实例)
 */
public class RongRTCCapture extends RongRTCAVOutputStream {

    private static final String TAG = "RongRTCCapture";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance to another thread.
     */
    private static volatile RongRTCCapture rongRTCCapture = null;

    private Context mContext;

    /**
     * Plain fields with no synchronization; release resets both to false.
     */
    private boolean isMuteVideo;
    private boolean isMuteAudio;

    /**
     * Private so that getInstance is the only way to obtain the instance, which is always a VIDEO
     * stream tagged "RongCloudRTC".
     */
    private RongRTCCapture() {
        super(MediaType.VIDEO, "RongCloudRTC");
    }

    public static RongRTCCapture getInstance() {
        if (rongRTCCapture == null) {
            synchronized (RongRTCCapture.class) {
                if (rongRTCCapture == null) {
                    rongRTCCapture = new RongRTCCapture();
                }
            }
        }
        return rongRTCCapture;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * 开始 camera 本地采集
     */
    public void startCameraCapture() {
        FinLog.i(TAG, "startCameraCapture()");
        // While video is muted, capture is not started and no track is attached; unmuting inside a
        // room attaches the track in muteLocalVideo instead.
        if (!isMuteVideo) {
            RongRTCLocalSourceManager.getInstance().startCapture();
            setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
        }
    }

    /**
     * 切换前后摄像头
     */
    public void switchCamera() {
        RongRTCLocalSourceManager.getInstance().switchCameraInternal(
            new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    FinLog.e(TAG, "onCameraSwitchDone()");
                    // The callback runs after the switch finishes, so the view is mirrored only
                    // for the front camera and is checked for null because it may never have been
                    // attached.
                    if (RongRTCCapture.this.rongRTCVideoView != null) {
                        RongRTCCapture.this.rongRTCVideoView.setMirror(isFrontCamera);
                    }
                }

                @Override
                public void onCameraSwitchError(String errorDescription) {
                    FinLog.e(TAG, "onCameraSwitchError() errorDescription: " + errorDescription);
                }
            });
    }

    /**
     * 设置 video 静音
     *
     * @param mute
     */
    public void muteLocalVideo(boolean mute) {
        FinLog.e(TAG, "muteLocalVideo  isMute =  " + mute);
        isMuteVideo = mute;
        // Outside a room only the flag changes, and the source and the server are not touched.
        if (CenterManager.getInstance().isInRoom()) {
            RongRTCLocalSourceManager.getInstance().muteVideo(isMuteVideo);
            // Unmuting reattaches the source's current track; setRongRTCVideoTrack ignores it if a
            // track is already held.
            if (!isMuteVideo) {
                setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
            }
            updateRemoteUserInfo(MediaType.VIDEO, isMuteVideo);
        }
    }

    /**
     * 设置本地音频的可用状态
     *
     * @param isMute 是否关闭麦克风
     */
    public void muteMicrophone(boolean isMute) {
        isMuteAudio = isMute;
        FinLog.i(TAG, "muteMicrophone  isMute =  " + isMute);
        if (CenterManager.getInstance().isInRoom()) {
            RongRTCLocalSourceManager.getInstance().muteAudio(isMuteAudio);
            updateRemoteUserInfo(MediaType.AUDIO, isMuteAudio);
        }
    }

    /**
     * Rebuilds the full resource list of the local user's streams and sends it together with a
     * one-entry list for the muted or unmuted type. It returns early when there is no local user
     * or stream list. For example, with audio(url a), video(url v) and a video stream with no url,
     * muting VIDEO gives resourceInfos [audio, video] and the second list [video].
     */
    private void updateRemoteUserInfo(MediaType type, boolean isMute) {
        RongRTCLocalUser rongRTCLocalUser = CenterManager.getInstance().getLocalUser();
        if (rongRTCLocalUser == null) {
            return;
        }
        List<RongRTCAVOutputStream> avOutputStreams = rongRTCLocalUser.getLocalAvStreams();
        if (avOutputStreams == null) {
            return;
        }
        boolean isContainsMediaType = false;
        List<MediaResourceInfo> resourceInfos = new ArrayList<>();
        MediaResourceInfo resourceInfo = null;
        for (RongRTCAVOutputStream avOutputStream : avOutputStreams) {
            // Streams still waiting for a url are left out of both lists entirely.
            if (TextUtils.isEmpty(avOutputStream.getMediaUrl())) {
                //过滤初始化暂时没有url的资源
                continue;
            }
            if (avOutputStream.getMediaType().equals(type)) {
                isContainsMediaType = true;
                // Every stream of the matching type has its state changed, but resourceInfo keeps
                // only the last one, so with two matching streams only the second is placed in the
                // second list.
                avOutputStream.setResourceState(isMute ? ResourceState.DISABLED : ResourceState.NORMAL);
                resourceInfo = new MediaResourceInfo(avOutputStream);
                resourceInfos.add(resourceInfo);
            } else {
                resourceInfos.add(new MediaResourceInfo(avOutputStream));
            }
        }

        // Nothing is sent when no stream with a url has the given type, so muting before
        // publishing only updates local flags and the source.
        if (isContainsMediaType && resourceInfo != null) {
            List<MediaResourceInfo> pubResourceInfoList = new ArrayList<>();
            pubResourceInfoList.add(resourceInfo);
            RongRTCPubSubClient.getInstance().modifyResource(resourceInfos, pubResourceInfoList, new RongRTCResultCallBack() {
                @Override
                public void onSuccess() {
                    FinLog.e(TAG, "updateRemoteUserInfo setRTCUserData success ");
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "updateRemoteUserInfo updateRemoteUserInfo errorCode = " + errorCode.getValue());
                }
            });
        }

    }

    /**
     * 设置扬声器是否作为音频输出设备
     *
     * @param enable
     */
    public void setEnableSpeakerphone(boolean enable) {
        AudioManager audioManager = getAudioManager();
        // Without a prior init call the AudioManager is null and the speaker setting is silently
        // skipped.
        if (audioManager != null) {
            FinLog.i(TAG, "setSpeakerphoneOn :" + enable);
            audioManager.setSpeakerphoneOn(enable);
        }
    }

    private AudioManager getAudioManager() {
        return mContext == null ? null : (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 设置 RTCConfig
     *
     * @param rtcConfig
     */
    public void setRTCConfig(RongRTCConfig rtcConfig) {
        CenterManager.getInstance().setRTCConfig(rtcConfig);
    }

    /**
     * 停止camera 本地采集
     */
    public void stopCameraCapture() {
        RongRTCLocalSourceManager.getInstance().stopCapture();
    }

    /**
     * 返回当前是否关闭摄像头
     * @return
     */
    public boolean isMuteVideo() {
        return isMuteVideo;
    }

    /**
     * 返回是否禁用麦克风
     * @return
     */
    public boolean isMuteAudio() {
        return isMuteAudio;
    }

    /**
     * Runs the parent release first, which clears the view, track and capture, and then resets
     * both mute flags to false.
     */
    @Override
    public void release() {
        FinLog.i(TAG, "release()");
        super.release();
        isMuteVideo = false;
        isMuteAudio = false;
    }
}
