package com.galrorex.fcdremote2;

import android.app.Application;

import com.galrorex.android.log.Log;
import com.galrorex.android.log.LogOutputAndroid;
import com.galrorex.android.log.LogOutputFile;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts crash reporting by e-mail and the app's Log outputs: the Android log and fcdremote.log
 * in the files folder, which the App log screen reads.
 */
@ReportsCrashes(
		mailTo = "support@vendor.example",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.acra_crash_toast_text)
public class MyApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		ACRA.init(this);
		Log.addLogOutput(new LogOutputAndroid());
		Log.addLogOutput(new LogOutputFile(new File(getFilesDir(), "fcdremote.log")));
	}

	/**
	 * Sends a report of the app's state now, without a crash.
	 */
	public static void sendACRAReport()
	{
		ACRA.getErrorReporter().handleSilentException(new Exception("Report requested by the user"));
	}
}
