/*
 * IM message content that announces media resources being unpublished, holding a list of resource
 * descriptions and an optional extra string. Its JSON form is a UTF-8 object with "uris" and
 * "extra". When decoding, the extra string and the list are filled only if "uris" is present.
 * encode writes both keys from the current fields, and the Parcel constructor restores them in the
 * order writeToParcel writes them.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RCRTC:UnpublishResource", flag = 16)
public class UnPublishResourceMessage extends MessageContent {
    private static final String TAG = "UnPublishResourceMessage";

    public static final Parcelable.Creator<UnPublishResourceMessage> CREATOR = new Parcelable.Creator<UnPublishResourceMessage>() {
        @Override
        public UnPublishResourceMessage createFromParcel(Parcel parcel) {
            return new UnPublishResourceMessage(parcel);
        }

        @Override
        public UnPublishResourceMessage[] newArray(int size) {
            return new UnPublishResourceMessage[size];
        }
    };
    private String extra;
    private List<MediaResourceInfo> uris = new ArrayList();

    @Override
    public int describeContents() {
        return 0;
    }

    public UnPublishResourceMessage(byte[] data) {
        super(data);
        String json = null;
        try {
            json = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }
        try {
            JSONObject object = new JSONObject(json);
            // Without a "uris" key nothing is read, so uris stays as the empty list from the field
            // initializer.
            if (object.has("uris")) {
                if (object.has("extra")) {
                    this.extra = object.getString("extra");
                }
                JSONArray array = object.has("uris") ? object.getJSONArray("uris") : null;
                // A fresh list replaces the initializer's one before filling; an empty "uris"
                // array gives an empty list.
                this.uris = new ArrayList();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Items are added in array order, each built from its JSON object.
                        this.uris.add(new MediaResourceInfo((JSONObject) array.get(i)));
                    }
                }
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    public UnPublishResourceMessage(List<MediaResourceInfo> list) {
        // The list is stored by reference, so what encode later writes is whatever that list holds
        // at that moment.
        this.uris = list;
    }

    public List<MediaResourceInfo> getUnPublishResource() {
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
            // putOpt leaves out "extra" when it is null; "uris" is always written, as an empty
            // array when the list is empty.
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
        // The extra string goes first and the list second, matching the reads in the Parcel
        // constructor.
        parcel.writeList(this.uris);
    }

    private UnPublishResourceMessage(Parcel parcel) {
        this.extra = parcel.readString();
        // The class loader passed here is used to recreate each parcelled list item.
        parcel.readList(this.uris, getClass().getClassLoader());
    }
}
