// Stand-in for the IM library's RTC room member (io.rong.imlib.model.RTCUser): a user id and the
// member's data (the SDK keeps its published resources under "uris").
package io.rong.imlib.model;

import java.util.HashMap;
import java.util.Map;

public class RTCUser {

    private final String uid;
    private final Map<String, String> data;

    /** host side: the service builds members with this. */
    public RTCUser(String uid, Map<String, String> data) {
        this.uid = uid;
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RTCUser{uid=" + uid + ", data=" + data + "}";
    }
}
