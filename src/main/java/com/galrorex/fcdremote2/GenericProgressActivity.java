/*
 * Shows a device-driven progress dialog with a title and a percentage bar. The starting value
 * comes from the list item with id 0 in the shared DeviceStatus, and later values arrive as
 * STAT_UI_DIALOG_ACCEPTED events in the form "1:<n>". A "0:0" event or a return to the main screen
 * closes the dialog, and Cancel sends exit to the device. The static _instance lets
 * GenericListActivity refresh the open dialog instead of starting another.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

public class GenericProgressActivity extends Activity implements OnClickListener, OnNetServiceEventListener {

	private static final String TAG = "GenericProgressActivity";

	Button btnCancel;
	TextView lbTitle;
	ProgressBar progressBar;
	DeviceStatus deviceStatus;

	NetServiceManager netServiceManager;

	int minValue = 0;
	int maxValue = 100;
	int currentValue = 0;
	int returnValue = -5;
	String title = null;
	/**
	 * Non-null only between the end of onCreate and onDestroy.
	 */
	public static GenericProgressActivity _instance = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.generic_progress);
		netServiceManager = NetServiceManager.getInstance();
		deviceStatus = DeviceStatus.getInstance();

		lbTitle = (TextView) findViewById(R.id.lbTitle);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Runs after the views are bound because updateUI writes to lbTitle and progressBar;
		// _instance is published only after that first fill.
		updateProgressData();
		_instance = this;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.v(TAG, "+onStart");
		super.onStart();
		netServiceManager.registerListener(this);
	}

	@Override
	public void onStop() {
		Log.v(TAG, "+onStop");
		super.onStop();
		netServiceManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		_instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			// Sends exit to the device and closes right away without waiting for the device to
			// confirm.
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT, null);
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void updateUI() {
		// Multiplying before dividing keeps integer precision. With min 0 and max 100 the result
		// equals currentValue, so 42 gives 42; with a max of 200, 50 would give 25.
		int progress = ((currentValue - minValue) * 100) / (maxValue - minValue);
		Log.d(TAG, "updateUI title:" + title + " progress:" + progress);
		lbTitle.setText(title);
		progressBar.setProgress(progress);
	}

	public void updateProgressData() {

		// A null title keeps the previous one.
		if (deviceStatus.guiListTitle != null)
			title = deviceStatus.guiListTitle;

		// the item with id 0 carries the current progress value
		for (GuiListItem itm : deviceStatus.guiListItems) {
			Log.i(TAG, "updateProgressData id:" + itm.id + " val:" + itm.title);
			if (itm.id == 0L) {
				try {
					// A non-numeric title is ignored and leaves currentValue as it was.
					currentValue = Integer.valueOf(itm.title);
				} catch (NumberFormatException e) {
				}
			} else
				Log.w(TAG, "updateProgressData Unexpected item in guiListItems id:" + itm.id + " val:" + itm.title);
		}
		updateUI();
	}

	@Override
	public void onNetServiceEvent(NetServiceManager manager, int what, Object payload) {
		// session event
		if (what == NetServiceManager.EVENT_SESSION_STATUS_UPDATE) {
			FcdSessionEvent event = (FcdSessionEvent) payload;

			switch (event.eventType) {
			case STAT_UI_SCREEN_MAIN_OPENED:
				Log.d(TAG, "STAT_UI_SCREEN_MAIN_OPENED closing activity");
				finish();
				break;
				
			case STAT_UI_DIALOG_ACCEPTED:
				
				// "1:<n>" sets the progress, "0:0" closes the dialog
				String data = (String) event.value;
				Log.v(TAG, "STAT_UI_DIALOG_ACCEPTED "+data);
				// Splits at the first colon, so "1:75" gives key 1 and value 75 and moves the bar
				// to 75. "0:0" closes the dialog, while other ids, "0:5", strings with no colon
				// and non-integer parts are ignored.
				if (data != null && data.contains(":")) {
					int pos = data.indexOf(":");
					String key = data.substring(0, pos);
					String val = data.substring(pos+1);
					try {
						int id = Integer.valueOf(key);
						int progress = Integer.valueOf(val);
						if (id == 1) {
							currentValue = progress;
							updateUI();
						} else if (id == 0 && progress == 0) {
							Log.d(TAG, "STAT_UI_DIALOG_ACCEPTED 0:0 closing activity");
							finish();
						}
					} catch(NumberFormatException e) {
					}
				}
				break;
				
			}
		}		
	}
}
