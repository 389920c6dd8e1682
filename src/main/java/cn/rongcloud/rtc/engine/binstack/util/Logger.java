/*
 * Forwards engine-level log calls for each level (i, d, w, e) unchanged to FinLog, so both layers
 * share one output.
 */
package cn.rongcloud.rtc.engine.binstack.util;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * 引擎层日志，与 FinLog 写到同一处。
 */
public class Logger {

    public static void i(String tag, String msg) {
        FinLog.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        FinLog.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        FinLog.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        FinLog.e(tag, msg);
    }
}
