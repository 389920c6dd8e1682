package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * Result of posting an SDP offer to the media server. Called on the HTTP thread.
 */
public interface ExchangeSDPCallback {

    /**
     * @param remoteSdp     the server's answer, to be set as the remote description
     * @param mediaInfoList the caller's own published resources, as the server lists them
     */
    void onSuccess(SessionDescription remoteSdp, List<MediaResourceInfo> mediaInfoList);

    void onFailed(RTCErrorCode errorCode);
}
