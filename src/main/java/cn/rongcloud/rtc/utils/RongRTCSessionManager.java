/*
 * Keeps string, long and boolean settings in one private SharedPreferences file. The store is a
 * static field. It is set by init, or else lazily by inspect from the CenterManager context before
 * every read or write, and one of those must be available before any accessor runs. Writes use
 * commit, so each put blocks until the data is saved. The getters return "", false or 0 for
 * missing keys.
 */
package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.rongcloud.rtc.CenterManager;

public class RongRTCSessionManager {

    private static final String RONGRTC_SETTIONS = "RONGRTC_SETTIONS";
    private static SharedPreferences sharedPreferences;
    private static final RongRTCSessionManager sessionManager = new RongRTCSessionManager();

    public static final String RONG_RTC_CONFIG_VERSION = "RongRTC_config_version";
    public static final String RONG_RTC_CONFIG_PROFILE = "RongRTC_config_profile";
    public static final String SNIFFER_TIME = "SNIFFER_TIME";
    public static final String SNIFFER_RESULT = "SNIFFER_RESULT";
    public static final String CMP_TIME = "CMP_TIME";
    public static final String CMP_RESULT = "CMP_RESULT";

    private final String TAG = "RongRTCSessionManager";

    public RongRTCSessionManager() {

    }

    public static RongRTCSessionManager getInstance() {
        return sessionManager;
    }

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(RONGRTC_SETTIONS, Context.MODE_PRIVATE);
    }

    public String put(String key, String value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously; its success flag is ignored and the passed value is
        // returned as-is.
        editor.commit();
        return value;
    }

    public long put(String key, Long value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Unboxing means a null value throws NullPointerException here.
        editor.putLong(key, value);
        editor.commit();
        return value;
    }

    public boolean put(String key, Boolean value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        return value;
    }

    public String getString(String key) {
        inspect();
        // Logs the key together with the stored value, which is read once for the log and again
        // for the return.
        FinLog.i(TAG, "getString with key == " + key + "  &result == " + sharedPreferences.getString(key, ""));
        return sharedPreferences.getString(key, "");
    }

    public Boolean getBoolean(String key) {
        inspect();
        return sharedPreferences.getBoolean(key, false);
    }

    public Long getLong(String key) {
        inspect();
        return sharedPreferences.getLong(key, 0L);
    }

    private void inspect() {
        // Only fills the store while it is still unset, so a store set by init is never replaced.
        if (sharedPreferences == null && CenterManager.getInstance().getContext() != null) {
            sharedPreferences = CenterManager.getInstance().getContext().getSharedPreferences(RONGRTC_SETTIONS, Context.MODE_PRIVATE);
        }
    }

}
