// Stand-in for the IM library's framework log (io.rong.common.fwlog.FwLog): writes each record
// through android.util.Log instead of uploading it.
package io.rong.common.fwlog;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class FwLog {

    private FwLog() {
    }

    /**
     * Levels: 1 fatal, 2 error, 3 warn, 4 info, 5 debug, anything else verbose. keys names the
     * values, separated by '|': write(4, 0, "tag", "a|b", 1, 2) logs "a=1 b=2" under "tag".
     */
    public static void write(int level, int type, String tag, String keys, Object... values) {
        StringBuilder sb = new StringBuilder();
        String[] names = keys == null ? new String[0] : keys.split("\\|");
        int n = Math.max(names.length, values == null ? 0 : values.length);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(i < names.length ? names[i] : "?").append('=');
            sb.append(values != null && i < values.length ? values[i] : "");
        }
        Log.println(priority(level), tag, sb.toString());
    }

    public static String stackToString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static int priority(int level) {
        switch (level) {
            case 1:
            case 2:
                return Log.ERROR;
            case 3:
                return Log.WARN;
            case 4:
                return Log.INFO;
            case 5:
                return Log.DEBUG;
            default:
                return Log.VERBOSE;
        }
    }
}
