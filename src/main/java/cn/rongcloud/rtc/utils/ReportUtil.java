package cn.rongcloud.rtc.utils;

import io.rong.common.fwlog.FwLog;

public class ReportUtil {

    /**
     * A report tag is prefix + module + suffix, for example PREFIX_APP + TAG_JOINROOM +
     * SUFFIX_OPERATION gives "A-joinRoom-O".
     */
    public static final String PREFIX_APP = "A-";
    public static final String PREFIX_LIB = "L-";
    public static final String SUFFIX_ERROR = "-E";
    public static final String SUFFIX_OPERATION = "-O";
    public static final String SUFFIX_RESULT = "-R";
    public static final String SUFFIX_STATUS = "-S";
    public static final String SUFFIX_TASK = "-T";
    public static final String TAG_PUBLISH = "publishAVStream";
    public static final String TAG_UNPUBLISH = "unpublishAVStream";
    public static final String TAG_SUBSCRIBE = "subscribeAVStreams";
    public static final String TAG_UNSUBSCRIBE = "unsubscribeAVStreams";
    public static final String TAG_JOINROOM = "joinRoom";
    public static final String TAG_LEAVEROOM = "leaveRoom";
    public static final String TAG_RESETICE = "resetICE";


    /**
     * App层上报内容，上报标签为：App层前缀 + 模块 + 后缀
     *
     * @param tag     模块
     * @param action  后缀
     * @param message key:[value]
     * @param values  key value 对应
     */
    public static void appReport(String tag, String action, String message, Object... values) {
        tag = PREFIX_APP + tag + action;
        report(tag, message, values);
    }

    public static void appReportE(String tag, String action, String message, Object... values) {
        tag = PREFIX_APP + tag + action;
        reportE(tag, message, values);
    }


    /**
     * Lib层上报内容，上报标签为：Lib层前缀 + 模块 + 后缀
     *
     * @param tag     模块
     * @param action  后缀
     * @param message key:[value]
     * @param values  key value 对应
     */
    public static void libReport(String tag, String action, String message, Object... values) {
        // For example libReport(TAG_PUBLISH, SUFFIX_RESULT, ...) is tagged "L-publishAVStream-R".
        tag = PREFIX_LIB + tag + action;
        report(tag, message, values);
    }


    /**
     * Lib层上报内容，上报标签为：Lib层前缀 + 模块 + 后缀
     *
     * @param tag     模块
     * @param action  后缀
     * @param message key:[value]
     * @param values  key value 对应
     */
    public static void libReportE(String tag, String action, String message, Object... values) {
        tag = PREFIX_LIB + tag + action;
        reportE(tag, message, values);
    }

    public static void report(String tag, String message, Object... values) {
        // Level 4, the same level FinLog.i uses.
        write(4, tag, message, values);
    }

    public static void reportE(String tag, String message, Object... values) {
        // Level 2, the same level FinLog.e uses.
        write(2, tag, message, values);
    }

    private static void write(int logLevel, String tag, String message, Object... values){
        // Values are passed to FwLog unchanged, to fill the keys named in message.
        FwLog.write(logLevel, 4096, tag, message, values);
    }
}
