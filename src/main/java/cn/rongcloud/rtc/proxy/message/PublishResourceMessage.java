/*
 * IM message content that announces newly published media resources, as a list of resource
 * descriptions with an optional extra string. Incoming bytes are parsed as UTF-8 JSON: only when a
 * "uris" key exists are the extra string and each array element read into the list. encode builds
 * the same JSON shape back, and the Parcel methods copy the same two fields so the message can
 * pass between processes.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCRTC:PublishResource", flag = 16)
public class PublishResourceMessage extends MessageContent {
    private static final String TAG = "PublishResourceMessage";

    public static final Parcelable.Creator<PublishResourceMessage> CREATOR = new Parcelable.Creator<PublishResourceMessage>() {
        @Override
        public PublishResourceMessage createFromParcel(Parcel parcel) {
            return new PublishResourceMessage(parcel);
        }

        @Override
        public PublishResourceMessage[] newArray(int size) {
            return new PublishResourceMessage[size];
        }
    };
    private String extra;
    private List<MediaResourceInfo> uris = new ArrayList();

    @Override
    public int describeContents() {
        return 0;
    }

    public PublishResourceMessage(byte[] data) {
        super(data);
        String json = null;
        try {
            json = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }
        try {
            JSONObject object = new JSONObject(json);
            // A payload without "uris" is ignored as a whole, even if it has "extra"; the fields
            // keep their defaults of an empty list and null.
            if (object.has("uris")) {
                if (object.has("extra")) {
                    this.extra = object.getString("extra");
                }
                JSONArray array = object.has("uris") ? object.getJSONArray("uris") : null;
                this.uris = new ArrayList();
                if (array != null) {
                    // Logs how many resources the sender published, which helps match the list
                    // built below to the payload.
                    FinLog.d(TAG, "PublishResourceMessage size() =  " + array.length());
                    for (int i = 0; i < array.length(); i++) {
                        // Elements are cast to JSONObject; a JSONException raised by get stops the
                        // loop, keeping the items already added and logging the error.
                        JSONObject item = (JSONObject) array.get(i);
                        MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(item);
                        this.uris.add(mediaResourceInfo);
                    }
                }
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    public PublishResourceMessage(List<MediaResourceInfo> list) {
        // The list reference is kept directly, not copied, and encode iterates it later.
        this.uris = list;
    }

    public List<MediaResourceInfo> getPublishResource() {
        return this.uris;
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (MediaResourceInfo mediaResourceInfo : this.uris) {
                array.put(mediaResourceInfo.getJsonObject());
            }
            // When extra is null, putOpt writes nothing, so a decoded message with no extra
            // encodes without that key.
            object.putOpt("extra", this.extra);
            object.putOpt("uris", array);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        try {
            return object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.extra);
        // The write order here must match the read order in the Parcel constructor below.
        parcel.writeList(this.uris);
    }

    private PublishResourceMessage(Parcel parcel) {
        this.extra = parcel.readString();
        // Reads into the field's initial empty list; the class loader given here is used to
        // rebuild the MediaResourceInfo items.
        parcel.readList(this.uris, getClass().getClassLoader());
    }
}
