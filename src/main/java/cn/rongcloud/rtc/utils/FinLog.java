package cn.rongcloud.rtc.utils;

import io.rong.common.fwlog.FwLog;

public class FinLog {

    /**
     * log.info 日志
     *
     * @param tag
     * @param content (log内容，携带上操作动作、操作的主体)
     */
    public static void i(String tag, String content) {
        // FwLog levels used here: e 2, w 3, i 4, d 5.
        log(tag, content, 4);
    }

    /**
     * log.warn 日志
     *
     * @param tag
     * @param content (log内容，携带上操作动作、操作的主体)
     */
    public static void w(String tag, String content) {
        log(tag, content, 3);
    }

    /**
     * log.debug 日志
     *
     * @param tag
     * @param content (log内容，携带上操作动作、操作的主体)
     */
    public static void d(String tag, String content) {
        log(tag, content, 5);
    }

    /**
     * log.error 日志
     *
     * @param tag
     * @param content (log内容，携带上操作动作、操作的主体)
     */
    public static void e(String tag, String content) {
        log(tag, content, 2);
    }

    private static void log(String tag, String message, int level) {
        // The tag is prefixed, so tag "Room" is logged as "RTCLog-Room".
        FwLog.write(level, 1024, "RTCLog-" + tag, "content", message);
    }

    public static void log(String event, String content) {
        // The event goes out unprefixed at level 3, the same level as w.
        FwLog.write(3, 1024, event, "content", content);
    }

}
