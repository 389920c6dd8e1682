/*
 * Holds the description of one media stream: its media type, url, media id, tag, owning user id
 * and resource state. The constructors chain from the two-argument form upward, so each wider form
 * sets its extra fields on top of the narrower one. Equality and hashing look only at media type
 * and tag. As a result, release, which clears the url and id, does not change how a stream
 * compares or hashes.
 */
package cn.rongcloud.rtc.stream;

import android.text.TextUtils;

import java.util.Arrays;

public class RongRTCStream {
    MediaType               mediaType;
    String                  mediaUrl;
    String                  mediaId;
    String                  tag;
    String                  userId;
    /**
     * Starts as NORMAL so that streams built without an explicit state read as enabled, but the
     * six-argument constructor overwrites it with whatever it is given, including null.
     */
    ResourceState           resourceState = ResourceState.NORMAL;

    public RongRTCStream() {

    }

    public RongRTCStream(String mediaId, MediaType type) {
        this.mediaId = mediaId;
        this.mediaType = type;
    }

    public RongRTCStream(String mediaId, MediaType type, String mediaUrl) {
        this(mediaId, type);
        this.mediaUrl = mediaUrl;
    }

    /**
     * Delegates to the three-argument constructor, which delegates to the two-argument one, so
     * mediaId, type and url are set before tag, user and state.
     */
    public RongRTCStream(String mediaId, MediaType type, String mediaUrl, String tag, String userId, ResourceState state) {
        this(mediaId, type, mediaUrl);
        this.tag = tag;
        this.userId = userId;
        this.resourceState = state;
    }

    /**
     * 获取流的 url 链接
     * @return
     */
    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * 设置流的 url 链接
     * @param mediaUrl
     */
    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /**
     * 获取流的 mediatype
     * @return
     */
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * 获取流的 tag
     * @return
     */
    public String getTag() {
        return tag;
    }

    /**
     * 获取流的 mediaId
     * @return
     */
    public String getMediaId () {
        return mediaId;
    }

    /**
     * 设置流的 mediatype
     * @param mediaType
     */
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * 设置流的 mediaId
     * @param mediaId
     */
    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * 设置流的 tag
     * @param tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 设置流的 userid
     * @param userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 获取流的 userid
     * @return
     */
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "RongRTCStream{" +
                "mediaType=" + mediaType +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", tag='" + tag + '\'' +
                ", userId='" + userId + '\'' +
                ", resourceState=" + resourceState +
                '}';
    }

    /**
     * Clears only the url and id. Type, tag, user and state survive, so a released stream still
     * equals and hashes like before.
     */
    protected void release() {
        this.mediaUrl = null;
        this.mediaId = null;
    }

    /**
     * 获取当前媒体流状态
     *
     * @return
     */
    public ResourceState getResourceState() {
        return resourceState;
    }

    /**
     * 设置当前媒体流状态
     *
     * @param state
     */
    public void setResourceState(ResourceState state) {
        this.resourceState = state;
    }

    /**
     * Identity is checked first through Object.equals. Otherwise two streams match when their
     * media types are the same constant and their tags are equal, with TextUtils.equals treating
     * two null tags as equal. For example, two VIDEO streams tagged "cam" with different media ids
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        if(!result && obj instanceof RongRTCStream){
            result = this.getMediaType() == ((RongRTCStream) obj).getMediaType()
                     && TextUtils.equals(this.getTag() , ((RongRTCStream) obj).getTag());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Built from the fields equals compares, so equal streams hash alike.
        return Arrays.hashCode(new Object[]{getMediaType(), getTag()});
    }
}
