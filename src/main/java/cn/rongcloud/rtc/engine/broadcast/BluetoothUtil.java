/*
 * Static helpers that read headset and Bluetooth state from Android's AudioManager and
 * BluetoothAdapter, check whether an activity is on top of the running task, and route call audio
 * to a Bluetooth SCO headset. Each method looks up its system service on every call and logs its
 * result under the RTC_Headset tag.
 */
package cn.rongcloud.rtc.engine.broadcast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import cn.rongcloud.rtc.engine.binstack.util.Logger;

import java.util.List;

/**
 * 蓝牙工具类
 */

public final class BluetoothUtil {

    /**
     * Returns false when the device has no default Bluetooth adapter or the context is null.
     * Otherwise it reports AudioManager's A2DP flag, which it reads once for the log and once more
     * for the result.
     */
    @SuppressLint("WrongConstant")
    public static boolean hasBluetoothA2dpConnected(Context ctx) {
        if (!BluetoothUtil.isSupportBluetooth() || ctx == null) {
            return false;
        }
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        Logger.i("RTC_Headset", "hasBluetoothA2dpConnected = " + audio.isBluetoothA2dpOn());
        return audio.isBluetoothA2dpOn();
    }

    public static boolean isWiredHeadsetOn(Context ctx) {
        if (ctx == null) {
            return false;
        }
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        Logger.i("RTC_Headset", "isWiredHeadsetOn = " + audio.isWiredHeadsetOn());
        return audio.isWiredHeadsetOn();
    }

    /**
     * True only when the activity's class name equals the top activity of the first task from
     * getRunningTasks(1). A null activity or an empty task list gives false.
     */
    public static boolean isForground(Activity context) {
        String className = context == null ? null : context.getClass().getName();

        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
        if (info != null && info.size() > 0) {
            if (className.equals(info.get(0).topActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportBluetooth() {
        boolean supported = BluetoothAdapter.getDefaultAdapter() == null ? false : true;

        Logger.i("RTC_Headset", "isSupportBluetooth = " + supported);
        return supported;
    }

    /**
     * Sets communication mode and starts SCO, then turns SCO routing on and the speakerphone off
     * so call audio goes to the Bluetooth headset. A null context does nothing.
     */
    public static void changeToBluetoothHeadset(Context ctx) {
        if (ctx == null) {
            return;
        }
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.startBluetoothSco();
        audio.setBluetoothScoOn(true);
        audio.setSpeakerphoneOn(false);

        Logger.i("RTC_Headset", "Change To Bluetooth Headset.");
    }

    /**
     * Each constant carries an int code, read through getValue: WiredHeadset is 1 and
     * BluetoothA2dp is 0.
     */
    public enum HeadsetType {
        WiredHeadset(1),
        BluetoothA2dp(0);

        int value;

        HeadsetType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }
    }
}
