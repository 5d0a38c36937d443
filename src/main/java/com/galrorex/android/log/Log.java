package com.galrorex.android.log;

import java.util.HashSet;
import java.util.Set;

/**
 * Log dispatcher.
 */
public final class Log {
	// Current log level
	private static LogLevel logLevel = new LogLevel();
	// Active log outputs
	private static Set<LogOutputBase> outputs = new HashSet<LogOutputBase>();

	/**
	 * Gets current log level
	 * @return Log level
	 */
	public static LogLevel getLogLevel() { return logLevel; }

	/**
	 * Adds specified output option
	 * @param logOutput LogOutput implementation to add.
	 * @return True if added, false if it was already added.
	 */
	public static boolean addLogOutput(LogOutputBase logOutput) {
		return outputs.add(logOutput);
	}

	/**
	* Extension of {@link android.util.Log#v(String, String) android.util.Log.v()}
	* @see android.util.Log#v(String, String)
	*/
	public static void v(String tag, String msg) {
		log(LogLevel.LOG_TRACE, tag, msg, null);
	}

	/**
	* Extension of {@link android.util.Log#v(String, String, Throwable) android.util.Log.v()}
	* @see android.util.Log#v(String, String, Throwable)
	*/
	public static void v(String tag, String msg, Throwable tr) {
		log(LogLevel.LOG_TRACE, tag, msg, tr);
	}

	/**
	* Extension of {@link android.util.Log#d(String, String) android.util.Log.d()}
	* @see android.util.Log#d(String, String)
	*/
	public static void d(String tag, String msg) {
		log(LogLevel.LOG_DEBUG, tag, msg, null);
	}

	/**
	* Extension of {@link android.util.Log#d(String, String, Throwable) android.util.Log.d()}
	* @see android.util.Log#d(String, String, Throwable)
	*/
	public static void d(String tag, String msg, Throwable tr) {
		log(LogLevel.LOG_DEBUG, tag, msg, tr);
	}

	/**
	* Extension of {@link android.util.Log#i(String, String) android.util.Log.i()}
	* @see android.util.Log#i(String, String)
	*/
	public static void i(String tag, String msg) {
		log(LogLevel.LOG_INFO, tag, msg, null);
	}

	/**
	* Extension of {@link android.util.Log#i(String, String, Throwable) android.util.Log.i()}
	* @see android.util.Log#i(String, String, Throwable)
	*/
	public static void i(String tag, String msg, Throwable tr) {
		log(LogLevel.LOG_INFO, tag, msg, tr);
	}

	/**
	* Extension of {@link android.util.Log#w(String, String) android.util.Log.w()}
	* @see android.util.Log#w(String, String)
	*/
	public static void w(String tag, String msg) {
		log(LogLevel.LOG_WARN, tag, msg, null);
	}

	/**
	* Extension of {@link android.util.Log#w(String, String, Throwable) android.util.Log.w()}
	* @see android.util.Log#w(String, String, Throwable)
	*/
	public static void w(String tag, String msg, Throwable tr) {
		log(LogLevel.LOG_WARN, tag, msg, tr);
	}
	
	/**
	* Extension of {@link android.util.Log#e(String, String) android.util.Log.e()}
	* @see android.util.Log#e(String, String)
	*/
	public static void e(String tag, String msg) {
		log(LogLevel.LOG_ERROR, tag, msg, null);
	}

	/**
	* Extension of {@link android.util.Log#e(String, String, Throwable) android.util.Log.e()}
	* @see android.util.Log#e(String, String, Throwable)
	*/
	public static void e(String tag, String msg, Throwable tr) {
		log(LogLevel.LOG_ERROR, tag, msg, tr);
	}

	/**
	* Extension of {@link android.util.Log#wtf(String, String) android.util.Log.wtf()}
	* @see android.util.Log#wtf(String, String)
	*/
	public static void wtf(String tag, String msg) {
		log(LogLevel.LOG_FATAL, tag, msg, null);
	}

	/**
	* Extension of {@link android.util.Log#wtf(String, String, Throwable) android.util.Log.wtf()}
	* @see android.util.Log#wtf(String, String, Throwable)
	*/
	public static void wtf(String tag, String msg, Throwable tr) {
		log(LogLevel.LOG_FATAL, tag, msg, tr);
	}

	/**
	 * A message must pass both the global mask and the output's own mask. Each output keeps its
	 * own LogLevel starting at LOG_DEFAULT, so debug or trace output needs enabling in both
	 * places.
	 */
	private static void log(int lvl, String tag, String msg, Throwable tr) {
		// With no outputs added, nothing is checked or formatted.
		if (outputs.size() == 0)
			return;
		
		if (!logLevel.isLevelEnabled(lvl))
			return;
		
		// HashSet iteration gives outputs in no fixed order. Adding the same output object again
		// is ignored.
		for (LogOutputBase output : outputs) {
			if (output.isLevelEnabled(lvl))
				output.log(lvl, tag, msg, tr);
		}
	}
}
