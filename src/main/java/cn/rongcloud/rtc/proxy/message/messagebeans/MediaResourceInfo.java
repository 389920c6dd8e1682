/*
 * Carries one media resource's description between processes through Parcel and between peers
 * through JSON: tag, stream id, media type code, URI, feature string and resource state. An
 * instance can be built empty, from a parcel, from a local output stream, from explicit fields or
 * from a JSON object. It is written back out with writeToParcel or getJsonObject. The parcel
 * reader and writer must keep the same field order. The JSON reader derives tag from msid whenever
 * msid is present.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaResourceInfo implements Parcelable {
    /**
     * Starts as the fixed string, which the no-argument constructor keeps; the JSON constructor
     * keeps it only when the object has neither a tag nor an msid key.
     */
    private String tag = "RongCloudRTC";
    private String streamId;
    private int type;
    private String uri;
    private String features;
    /**
     * Defaults to NORMAL, which the explicit-field constructor leaves in place; writeToParcel and
     * getJsonObject call getValue on it, so it must never be set to null.
     */
    private ResourceState resourceState = ResourceState.NORMAL;

    public MediaResourceInfo() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: tag, stream id, type, uri, features, then
     * the state code; reordering either side shifts every later field.
     */
    protected MediaResourceInfo(Parcel in) {
        tag = in.readString();
        streamId = in.readString();
        type = in.readInt();
        uri = in.readString();
        features = in.readString();
        resourceState = ResourceState.valueOf(in.readInt());
    }

    /**
     * Features is not taken from the stream, so it stays null and isSupportTiny returns false.
     */
    public MediaResourceInfo(RongRTCAVOutputStream outputStream) {
        tag = outputStream.getTag();
        streamId = outputStream.getMediaId();
        type = outputStream.getMediaType().getValue();
        uri = outputStream.getMediaUrl();
        resourceState = outputStream.getResourceState();
    }

    public MediaResourceInfo(String tag, String streamId, int type, String uri, String features) {
        this.tag = tag;
        this.streamId = streamId;
        this.type = type;
        this.uri = uri;
        this.features = features;
    }

    /**
     * Every key is optional, and a missing one leaves its field at the default. A JSONException,
     * such as a key holding the wrong type, is caught and printed, so fields read before it keep
     * their values.
     */
    public MediaResourceInfo(JSONObject json) {
        try {
            // tag
            if (json.has("tag")) {
                tag = json.getString("tag");
            }

            // msid
            if (json.has("msid")) {
                streamId = json.getString("msid");
            }

            // tag 取 msid 中第一个 '_' 之后的部分
            if (streamId != null) {
                int index = streamId.indexOf('_');
                tag = streamId.substring(index + 1, streamId.length());
            }

            // mediaType
            if (json.has("mediaType")) {
                type = json.getInt("mediaType");
            }

            // uri
            if (json.has("uri")) {
                uri = json.getString("uri");
            }

            // features
            if (json.has("features")) {
                features = json.getString("features");
            }

            // state
            if (json.has("state")) {
                int state = json.getInt("state");
                resourceState = ResourceState.valueOf(state);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tag);
        dest.writeString(streamId);
        dest.writeInt(type);
        dest.writeString(uri);
        dest.writeString(features);
        dest.writeInt(resourceState.getValue());
    }

    /**
     * The tag key always gets the fixed string rather than the field, so tag survives a round trip
     * only through msid. putOpt skips null values, so a null stream id, uri or features leaves
     * that key out.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("tag", "RongCloudRTC");
            jsonObject.putOpt("msid", streamId);
            jsonObject.putOpt("mediaType", type);
            jsonObject.putOpt("uri", uri);
            jsonObject.putOpt("features", features);
            jsonObject.putOpt("state", resourceState.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static final Creator<MediaResourceInfo> CREATOR = new Creator<MediaResourceInfo>() {
        @Override
        public MediaResourceInfo createFromParcel(Parcel in) {
            return new MediaResourceInfo(in);
        }

        @Override
        public MediaResourceInfo[] newArray(int size) {
            return new MediaResourceInfo[size];
        }
    };

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public MediaType getType() {
        return MediaType.getMediaType(type);
    }

    public void setType(MediaType type) {
        this.type = type.getValue();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * True when features contains "simulcast" anywhere, e.g. "video,simulcast"; null features give
     * false.
     */
    public boolean isSupportTiny() {
        return features != null && features.contains("simulcast");
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState) {
        this.resourceState = resourceState;
    }

    @Override
    public String toString() {
        return "MediaResourceInfo{" +
                "tag='" + tag + '\'' +
                ", streamId='" + streamId + '\'' +
                ", type=" + type +
                ", uri='" + uri + '\'' +
                ", features='" + features + '\'' +
                ", resourceState=" + resourceState +
                '}';
    }
}
