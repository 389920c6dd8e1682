/*
 * Declares a package-private stream type for remote data, with two receive hooks, one for bytes
 * and one for strings, that do nothing here.
 */
package cn.rongcloud.rtc.stream.remote;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCStream;

class RongRTCDataInputStream extends RongRTCStream {

    public RongRTCDataInputStream(String mediaId, MediaType mediaType, String mediaUrl, String tag, String userId, ResourceState state) {
        super(mediaId, mediaType, mediaUrl, tag, userId, state);
    }

    /**
     * Empty body: received bytes and strings are dropped unless a subclass overrides these hooks.
     */
    protected void receiveDataInputStream(RongRTCDataInputStream inputStream, byte[] data) {

    }

    protected void receiveStringInputStream(RongRTCDataInputStream inputStream, String data) {

    }
}
