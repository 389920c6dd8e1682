package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * Result of leaving the room on the media server. Called on the HTTP thread.
 */
public interface QuitCallback {

    void onSuccess();

    void onFailed(RTCErrorCode errorCode);
}
