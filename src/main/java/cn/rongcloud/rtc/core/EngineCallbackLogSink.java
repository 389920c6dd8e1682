/*
 * Registers a native log sink at a chosen severity, logs each message given to onLogMessage
 * through FinLog under one tag, and releases the native handle on dispose.
 */
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * 引擎的回调日志设置
 */
public class EngineCallbackLogSink {

	private static final String TAG = "RTC-Engine";
	// Callback pointer.
	private long nativeSink;
	public EngineCallbackLogSink(Logging.Severity severity) {
		nativeSink = nativeAddSink(this, severity.ordinal());
	}


	public void dispose() {
		if (nativeSink != 0) {
			nativeDeleteSink(nativeSink);
			// Clearing the handle makes a second dispose call do nothing.
			nativeSink = 0;
		}
	}

	public void onLogMessage(String message) {
		FinLog.log(TAG,message);
	}

	private static native long
	nativeAddSink(EngineCallbackLogSink holder, int sev);
	private static native void nativeDeleteSink(long nativeSink);
}
