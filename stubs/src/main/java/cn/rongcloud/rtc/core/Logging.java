// Stand-in for the media engine (no native code): replaces the engine's Logging. Engine messages
// go to android.util.Log; enableTracing only turns the debug ones on.
package cn.rongcloud.rtc.core;

import android.util.Log;

import java.util.EnumSet;

public class Logging {
    /** Kept in WebRTC's order: EngineCallbackLogSink passes the ordinal. */
    public enum Severity {
        LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
    }

    public enum TraceLevel {
        TRACE_NONE, TRACE_DEFAULT, TRACE_ALL
    }

    private static volatile boolean tracing;

    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
        tracing = levels != null && !levels.isEmpty() && !levels.equals(EnumSet.of(TraceLevel.TRACE_NONE));
    }

    static void d(String tag, String message) {
        if (tracing) {
            Log.d(tag, message);
        }
    }

    static void e(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
