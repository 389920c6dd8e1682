/*
 * Stores HTTP header name/value pairs in an ArrayMap, where add merges a repeated name into one
 * comma-joined value and put overwrites it.
 */
package cn.rongcloud.rtc.media.http;

import android.util.ArrayMap;

public class Headers {

    private ArrayMap<String, String> headers = new ArrayMap<>();

    public void add(String name, String value) {
        String origin = headers.get(name);
        if (origin == null) {
            put(name, value);
        } else {
            // For example, add("Accept", "a") then add("Accept", "b") leaves "a,b".
            put(name, origin + "," + value);
        }
    }

    public void put(String name, String value) {
        headers.put(name, value);
    }

    public String get(String name) {
        return headers.get(name);
    }

    public ArrayMap<String, String> getHeaders() {
        return headers;
    }

}
