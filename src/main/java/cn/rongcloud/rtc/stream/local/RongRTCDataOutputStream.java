/*
 * Package-private stream that only sets a media id and media type through the base constructor.
 */
package cn.rongcloud.rtc.stream.local;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCStream;

class RongRTCDataOutputStream extends RongRTCStream {


    RongRTCDataOutputStream(String mediaId, MediaType type) {
        super(mediaId, type);
    }
}
