package com.galrorex.android.log;

/**
 * Android logging system output. Sends all messages to android.util.Log.
 */
public class LogOutputAndroid extends LogOutputBase {
	/**
	 * Sends message to android.util.Log according to log level.
	 * @param level LogLevel error_code.
	 * @param tag Log tag.
	 * @param msg Log text message.
	 * @param tr Throwable, data or NULL.
	 */
	@Override
	public void log(int level, String tag, String msg, Throwable tr) {
		// Only single-level values are forwarded. A combined mask or LOG_NONE writes nothing.
		switch (level) {
		case LogLevel.LOG_ERROR:
			android.util.Log.e(tag, msg, tr);
			break;
		case LogLevel.LOG_WARN:
			android.util.Log.w(tag, msg, tr);
			break;
		case LogLevel.LOG_INFO:
			android.util.Log.i(tag, msg, tr);
			break;
		case LogLevel.LOG_DEBUG:
			android.util.Log.d(tag, msg, tr);
			break;
		case LogLevel.LOG_TRACE:
			android.util.Log.v(tag, msg, tr);
			break;
		case LogLevel.LOG_FATAL:
			android.util.Log.wtf(tag, msg, tr);
			break;
		}
	}
}
