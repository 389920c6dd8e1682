/*
 * IM message content that carries a list of modified media resources plus an optional extra
 * string. The byte constructor and encode convert to and from a UTF-8 JSON object with a "uris"
 * array and an "extra" field. The Parcel constructor and writeToParcel carry the same two fields
 * in the order extra, then list.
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

@MessageTag(value = "RCRTC:ModifyResource", flag = 16)
public class ModifyResourceMessage extends MessageContent {
    private static final String TAG = "ModifyResourceMessage";

    public static final Parcelable.Creator<ModifyResourceMessage> CREATOR = new Parcelable.Creator<ModifyResourceMessage>() {
        @Override
        public ModifyResourceMessage createFromParcel(Parcel parcel) {
            return new ModifyResourceMessage(parcel);
        }

        @Override
        public ModifyResourceMessage[] newArray(int size) {
            return new ModifyResourceMessage[size];
        }
    };
    private String extra;
    private List<MediaResourceInfo> uris = new ArrayList();

    @Override
    public int describeContents() {
        return 0;
    }

    public ModifyResourceMessage(byte[] data) {
        super(data);
        String json = null;
        try {
            json = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }
        try {
            JSONObject object = new JSONObject(json);
            // The extra field is read only when "uris" is present; without "uris", the message
            // keeps its empty default list and a null extra.
            if (object.has("uris")) {
                if (object.has("extra")) {
                    this.extra = object.getString("extra");
                }
                JSONArray array = object.has("uris") ? object.getJSONArray("uris") : null;
                this.uris = new ArrayList();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Each array element is cast to a JSONObject and wrapped in order, so list
                        // order follows the JSON array.
                        this.uris.add(new MediaResourceInfo((JSONObject) array.get(i)));
                    }
                }
            }
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    public ModifyResourceMessage(List<MediaResourceInfo> list) {
        // The caller's list is stored as given, so later changes to it also change what encode
        // writes.
        this.uris = list;
    }

    public List<MediaResourceInfo> getModifyResource() {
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
            // putOpt skips null values, so the "extra" key is left out of the JSON when extra is
            // null.
            object.putOpt("extra", this.extra);
            object.putOpt("uris", array);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        try {
            // Java platforms must support UTF-8, so the null return below is not reached in
            // practice.
            return object.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.extra);
        parcel.writeList(this.uris);
    }

    private ModifyResourceMessage(Parcel parcel) {
        this.extra = parcel.readString();
        // readList appends into the empty list created by the field initializer, and must read in
        // the same order writeToParcel writes: extra first, then the list.
        parcel.readList(this.uris, getClass().getClassLoader());
    }
}
