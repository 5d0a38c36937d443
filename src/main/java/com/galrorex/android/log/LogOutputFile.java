package com.galrorex.android.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File output.
 */
public class LogOutputFile extends LogOutputBase {
	/**
	 * Month and day with millisecond time. The year is left out of each line.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
	private final File logfile;
	
	/**
	 * Creates new instance
	 * @param f Log file to use.
	 */
	public LogOutputFile(File f) {
		logfile = f;
	}
	
	/**
	 * Writes log message to the specified log file.
	 * @param level LogLevel error_code.
	 * @param tag Log tag.
	 * @param msg Log text message.
	 * @param tr Throwable, data or NULL.
	 */
	@Override
	public void log(int level, String tag, String msg, Throwable tr) {
		// Line format: short level name, timestamp, tag, message. The throwable is not written to
		// the file.
		String lvl = LogLevel.getShortString(level);
		String timestamp;
		// The formatter is shared, and the browser and UI threads log at the same time.
		synchronized (dateFormat) {
			timestamp = dateFormat.format(new Date(System.currentTimeMillis()));
		}
		
		FileWriter w = null;
		try {
			// The file is opened in append mode and closed for every message, so each line is on
			// disk before the next call.
			w = new FileWriter(logfile, true);

			w.write(lvl);
			w.write(" ");
			w.write(timestamp);
			w.write(" ");
			w.write(tag);
			w.write(" ");
			w.write(msg);
			w.write("\n");
			
			w.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Rotate the log once it grows beyond 32 KiB
		if (logfile.length() > 32 * 1024) {
			// Over 32768 bytes the file is renamed to fcdremote.0.log in the same folder. The next
			// message then starts a fresh file under the original name.
			logfile.renameTo(new File(logfile.getParentFile(), "fcdremote.0.log"));
		}
	}
}
