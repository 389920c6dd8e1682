/*
 * Appends timestamped lines to one log file once file logging is switched on. setFileLog enables
 * writing and may replace the default path under external storage. After that, write opens,
 * appends to and closes the file on each call, and delete removes the file. The path and the
 * enable flag are static, so all callers share them.
 */
package cn.rongcloud.rtc.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogUtil {
    private static final String DATEFORMAT = "yyyy-MM-dd";
    /**
     * Off until setFileLog is called; while false, write does nothing.
     */
    private static boolean EnableFileLog = false;
    private static String mLogPath = Environment.getExternalStorageDirectory().toString() + File.separator
            + "RongRTC" + File.separator + "Log" + File.separator + "Log.log";

    /**
     * Gives one formatter per thread, because SimpleDateFormat keeps mutable state and is not safe
     * to share across threads.
     */
    private static ThreadLocal<SimpleDateFormat> threaddate = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected final synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DATEFORMAT);
        }
    };

    public static void setFileLog(String path) {
        EnableFileLog = true;
        // A null or empty path still enables logging but keeps the current path.
        if (!TextUtils.isEmpty(path)) {
            Log.i("FileLogUtil", "file log path = " + path);
            mLogPath = path;
        }
    }

    private static String getDateString() {
        Date date = new Date(System.currentTimeMillis());
        return threaddate.get().format(date);
    }

    public static String data_Format(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date(time));
    }

    public static void delete(){
        File file = new File(mLogPath);
        file.getParentFile().mkdirs();
        if (file.exists()) {
            file.delete();
        }
    }

    public static void write(String log) {

        if (EnableFileLog) {
            try {
                StringBuffer sb = new StringBuffer();
                // Each entry starts on a new line as [yyyy-MM-dd HH:mm:ss][message].
                sb.append("\n")
                        .append("[").append(data_Format(System.currentTimeMillis())).append("]")
                        .append("[").append(log).append("]");

                File file = new File(mLogPath);
                file.getParentFile().mkdirs();
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opens in append mode so earlier entries stay; closing in finally releases the
                // file even when the append fails.
                FileWriter writer = new FileWriter(file, true);
                try {
                    writer.append(sb);
                    writer.flush();
                } finally {
                    writer.close();
                }

            } catch (IOException e) {
                // Write failures are only logged, never thrown to the caller.
                FinLog.e("FileLogUtil", e.getMessage());
            }

        }

    }

}
