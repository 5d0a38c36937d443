package com.galrorex.android.log;

/**
 * Logging system I/O interface
 */
public abstract class LogOutputBase {
	/**
	 * Current log level for this output.
	 */
	private LogLevel logLevel = new LogLevel(); 
	
	/**
	 * Checks whether the specified level defined enabled
	 * @param lvl Level to chek
	 * @return True if level enabled
	 */
	public boolean isLevelEnabled(int lvl) {
		// Each output starts with its own mask at LOG_DEFAULT, independent of the global Log
		// level.
		return logLevel.isLevelEnabled(lvl);
	}

	/**
	 * Gets associated log level.
	 * @return LogLevel instance
	 */
	public LogLevel getLogLevel() { return logLevel; }

	/**
	 * Writes log message. This method is overwritten by output specific log implementation.
	 * @param level LogLevel error_code.
	 * @param tag Log tag.
	 * @param msg Log text message.
	 * @param tr Throwable, data or NULL.
	 */
	public abstract void log(int level, String tag, String msg, Throwable tr);
}
