/*
 * IM message content that carries member state changes, registered under the RCRTC:RoomUserState
 * tag. It converts a list of UserState entries to and from the JSON payload, and to and from a
 * Parcel. The byte[] constructor parses incoming data, encode builds outgoing bytes, and
 * writeToParcel pairs with the private Parcel constructor to round-trip the same list.
 */
package cn.rongcloud.rtc.proxy.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;

import io.rong.common.RLog;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Announces members joining, leaving or going offline. The payload is {"users": [{"userId":
 * string, "state": int}]}, with the state codes of UserState.State.
 */
@MessageTag(value = "RCRTC:RoomUserState", flag = 16)
public class RoomUserStateMessage extends MessageContent {
    private static final String TAG = "RoomUserStateMessage";

    public static final Parcelable.Creator<RoomUserStateMessage> CREATOR = new Parcelable.Creator<RoomUserStateMessage>() {
        @Override
        public RoomUserStateMessage createFromParcel(Parcel parcel) {
            return new RoomUserStateMessage(parcel);
        }

        @Override
        public RoomUserStateMessage[] newArray(int size) {
            return new RoomUserStateMessage[size];
        }
    };
    /**
     * Starts as an empty list so the byte[] and Parcel constructors can add to it. The list
     * constructor replaces it with the caller's list, used as given.
     */
    private List<UserState> users = new ArrayList<>();

    public RoomUserStateMessage(List<UserState> users) {
        this.users = users;
    }

    public RoomUserStateMessage(byte[] data) {
        super(data);
        // Parsing stops at the first bad entry. Entries added before it are kept, the rest are
        // dropped, and the exception is only logged.
        try {
            JSONObject object = new JSONObject(new String(data, "UTF-8"));
            // optJSONArray returns null when "users" is missing or is not an array; the message
            // then has no entries.
            JSONArray array = object.optJSONArray("users");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // getString and getInt throw JSONException when userId or state is missing,
                    // which ends the loop.
                    JSONObject item = array.getJSONObject(i);
                    users.add(new UserState(item.getString("userId"), UserState.State.valueOf(item.getInt("state"))));
                }
            }
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException " + e.getMessage());
        }
    }

    public List<UserState> getUserStates() {
        return users;
    }

    @Override
    public byte[] encode() {
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (UserState state : users) {
                JSONObject item = new JSONObject();
                item.put("userId", state.getUserId());
                item.put("state", state.getState().getValue());
                array.put(item);
            }
            object.put("users", array);
            // For example, a single user u1 whose state value is 1 encodes as
            // {"users":[{"userId":"u1","state":1}]}.
            return object.toString().getBytes("UTF-8");
        } catch (JSONException e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            RLog.e(TAG, "UnsupportedEncodingException ", e);
        }
        // Reached only after an exception, in which case the caller gets null instead of bytes.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must stay paired with readTypedList in the Parcel constructor. Both use the same list
        // and the UserState CREATOR, so the order of entries is preserved.
        parcel.writeTypedList(users);
    }

    private RoomUserStateMessage(Parcel parcel) {
        parcel.readTypedList(users, UserState.CREATOR);
    }
}
