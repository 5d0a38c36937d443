package com.galrorex.android.log;

import java.util.HashMap;

/**
 * Log levels.
 */
public final class LogLevel {
	// Message contains fatal error information.
	public static final int LOG_FATAL = 1 << 0;
	// Message contains error information.
	public static final int LOG_ERROR = 1 << 1;
	// Message contains warning.
	public static final int LOG_WARN  = 1 << 2;
	// Message contains informative data.
	public static final int LOG_INFO  = 1 << 3;
	// Message contains debugging data.
	public static final int LOG_DEBUG = 1 << 4;
	//	Message contains system debug and error information.
	public static final int LOG_TRACE = 1 << 5;
	// No log messages are logged.
	public static final int LOG_NONE = 0;
	// All log levels are logged.
	public static final int LOG_ALL = 0xFF;
	
	/**
	 * Default logging levels.
	 * Default level is info, warning, error and fatal messages.
	 */
	public static final int LOG_DEFAULT = LogLevel.LOG_INFO | LogLevel.LOG_WARN |
			LogLevel.LOG_ERROR        | LogLevel.LOG_FATAL; 		
	
	// Bit mask of levels specified for this object.
	private volatile int log_mask = LogLevel.LOG_DEFAULT;
	
	//Shorter string representations for each level.
	public static HashMap<Integer, String> short_names = 
			new HashMap<Integer, String>();
	static {
		short_names.put(LogLevel.LOG_NONE, "NONE");
		short_names.put(LogLevel.LOG_ALL, "ALL");
		short_names.put(LogLevel.LOG_FATAL, "F");
		short_names.put(LogLevel.LOG_ERROR, "E");
		short_names.put(LogLevel.LOG_WARN,  "W");
		short_names.put(LogLevel.LOG_INFO,  "I");
		short_names.put(LogLevel.LOG_DEBUG, "D");
		short_names.put(LogLevel.LOG_TRACE, "T");
	}

	/**
	 * All bits of level must be set. A combined mask is enabled only if every level in it is, and
	 * LOG_NONE (0) always tests true.
	 */
	public boolean isLevelEnabled(int level) {
		return (log_mask & level) == level;
	}
	
	public boolean isFatalEnabled() {
		return this.isLevelEnabled(LOG_FATAL);
	}
	
	public boolean isErrorEnabled() {
		return this.isLevelEnabled(LOG_ERROR);
	}
	
	public boolean isWarningEnabled() {
		return this.isLevelEnabled(LOG_WARN);
	}
	
	public boolean isInfoEnabled() {
		return this.isLevelEnabled(LOG_INFO);
	}
	
	public boolean isDebugEnabled() {
		return this.isLevelEnabled(LOG_DEBUG);
	}
	
	public boolean isTraceEnabled() {
		return this.isLevelEnabled(LOG_TRACE);
	}
	/**
	 * Enables fatal log level.
	 */
	public void enableFatal() { log_mask |= LOG_FATAL; }
	/**
	 * Enables error log level.
	 */
	public void enableError() { log_mask |= LOG_ERROR; }
	/**
	 * Enables warning log level.
	 */
	public void enableWarning() { log_mask |= LOG_WARN; }
	/**
	 * Enables info log level.
	 */
	public void enableInfo() { log_mask |= LOG_INFO; }
	/**
	 * Enables debug log level.
	 * Makes no sence if fatal, error and warning levels not set.
	 */
	public void enableDebug() { log_mask |= LOG_DEBUG; }
	/**
	 * Enables system level.
	 * Makes no sence if others not enabled.
	 */
	public void enableTrace() { log_mask |= LOG_TRACE; }
	
	/**
	 * Gets bit mask for levels.
	 * @return Log level bit mask.
	 */
	public int getMask() {
		return log_mask;
	}
	
	/**
	 * Sets bit mask for enabled log levels.
	 * @param mask Bit mask of levels {@link LogLevel#LOG_FATAL}, {@link LogLevel#LOG_ERROR}
	 * {@link LogLevel#LOG_WARN}, {@link LogLevel#LOG_INFO}, {@link LogLevel#LOG_DEBUG}
	 * {@link LogLevel#LOG_TRACE}.
	 */
	public void setMask(int mask) {
		log_mask = mask;
	}
	
	/**
	 * Sets specified level with all below levels up to LOG_FATAL.
	 * @param level Log level to set.
	 */
	public void setLevel(int level) {
		// Fall-through builds a cumulative mask: the given level plus every more severe one.
		// LOG_INFO gives 0x08|0x04|0x02|0x01 = 0x0F, which equals LOG_DEFAULT. LOG_NONE and
		// unknown values give 0, and LOG_ALL also sets the two bits above LOG_TRACE.
		int new_mask = 0;
		switch (level) {
		case LOG_TRACE: new_mask |= LOG_TRACE;
		case LOG_DEBUG: new_mask |= LOG_DEBUG;
		case LOG_INFO:  new_mask |= LOG_INFO;
		case LOG_WARN:  new_mask |= LOG_WARN;
		case LOG_ERROR: new_mask |= LOG_ERROR;
		case LOG_FATAL: new_mask |= LOG_FATAL;
			break;
		case LOG_ALL: new_mask = LOG_ALL; break;
		default:
			new_mask = 0;
			break;
		}
		log_mask = new_mask;
	}
	
	@Override
	public String toString() {
		String res = this.getClass().getSimpleName();
		// Matches only a mask equal to one listed constant. A single-level mask falls through, so
		// it also lists every more severe level. Any other mask prints the class name alone.
		switch (log_mask) { // Fall-through switch
		case LOG_TRACE: res += " " + LogLevel.getShortString(LOG_TRACE);
		case LOG_DEBUG: res += " " + LogLevel.getShortString(LOG_DEBUG);
		case LOG_INFO:  res += " " + LogLevel.getShortString(LOG_INFO);
		case LOG_WARN:  res += " " + LogLevel.getShortString(LOG_WARN);
		case LOG_ERROR: res += " " + LogLevel.getShortString(LOG_ERROR);
		case LOG_FATAL: res += " " + LogLevel.getShortString(LOG_FATAL);
			break;
		case LOG_ALL: res += " " + LogLevel.getShortString(LOG_ALL); break;
		case LOG_NONE: res += " " + LogLevel.getShortString(LOG_NONE); break;
		}
		return res;
	}
	
	/**
	 * Sets strings hash map with custom level names
	 * @param data HashMap containing level error_code, error_name correspondence.
	 */
	public static void setLevelNames(HashMap<Integer, String> data) {
		// Replaces the whole table. Levels missing from the new map print as "N/A".
		short_names = data;
	}
	
	/**
	 * Returns pretty log level names. Use {@link #setLevelNames(HashMap)} to set custom level names.
	 * @param level Log level
	 * @return Text name of the level
	 */
	public static String getShortString(int level) {
		// Keys are single levels plus LOG_NONE and LOG_ALL, so a combined mask such as LOG_DEFAULT
		// gives "N/A".
		return short_names.containsKey(level) ? short_names.get(level) : "N/A";
	}
}
