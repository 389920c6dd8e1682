/*
 * Reflection helper that marks the current process's ActivityThread warning flag as already shown,
 * so the hidden-API dialog does not appear.
 */
package cn.rongcloud.rtc.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RongRTCSystemUtils {
    private static final String TAG = "RongRTCSystemUtils";

    /**
     * Android P 起，调用隐藏 API 时系统会弹出兼容性提示框；将 ActivityThread 的提示标记置为已显示以关闭它。
     * 取不到字段（其他系统版本）时只记录日志。
     */
    public static void closeAndroidPDialog() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method current = activityThread.getDeclaredMethod("currentActivityThread");
            current.setAccessible(true);
            // currentActivityThread is static, so invoke takes null as its target.
            Object thread = current.invoke(null);
            Field shown = activityThread.getDeclaredField("mHiddenApiWarningShown");
            shown.setAccessible(true);
            shown.setBoolean(thread, true);
        } catch (Exception e) {
            FinLog.d(TAG, "closeAndroidPDialog: " + e);
        }
    }
}
