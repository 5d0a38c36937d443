/*
 * Lets the user pick a new hour and minute for a date-time value read from the shared device
 * status, and sends the result back as queued device commands. onCreate parses the status item
 * with id 1 into year, month, day, hour and minute fields, then loads the hour and minute into a
 * 24-hour picker, so updateData must run before updateUI. On Accept, getDateTimeString joins the
 * stored year, month and day with the time the picker currently shows. While started, the activity
 * listens to the network service manager and closes itself when the device reports that its main
 * screen opened.
 */
package com.galrorex.fcdremote2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericTimeActivity extends Activity 
implements View.OnClickListener, NetServiceManager.OnNetServiceEventListener {
	
	private static final String TAG = "GenericTimeActivity";
	public static GenericTimeActivity _instance = null;
	
	/**
	 * Matches three dash-separated digit runs, an underscore, then two more dash-separated digit
	 * runs; for example, 1-2-3_4-5 gives groups 1, 2, 3, 4 and 5, which are read as year, month,
	 * day, hour and minute.
	 */
	private final Pattern dateTimePattern = 
			Pattern.compile("(\\d+)-(\\d+)-(\\d+)_(\\d+)-(\\d+)");
	
    NetServiceManager netServiceManager = null;
    DeviceStatus deviceStatus;

	TimePicker timePicker;
	Button btnAccept;
	Button btnCancel;

    int returnValue = -5;
    String title = null;
    String currentValue = null;
    String newValue = null;

    /**
     * These stay 0 unless updateData parses a matching value; year, month and day are never
     * changed after that, while hour and minute are overwritten from the picker on Accept.
     */
    int year = 0;
    int month = 0;
    int day = 0;
    int hour = 0;
    int minute = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_time);

	    netServiceManager = NetServiceManager.getInstance();
	    deviceStatus = DeviceStatus.getInstance();
	    
	    timePicker = (TimePicker)findViewById(R.id.TimePicker1);
	    timePicker.setIs24HourView(true);
	    
	    btnAccept = (Button)findViewById(R.id.btnAccept);
	    btnAccept.setOnClickListener(this);
	    btnCancel = (Button)findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(this);
	    
	    _instance = this;
	    
	    updateData();
	    updateUI();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		netServiceManager.registerListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		netServiceManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_instance = null;
	}	

	@Override
	public void onClick(View v) {
    	switch(v.getId()) {
    	case R.id.btnAccept:
    		// Queues the formatted date-time as the list selection and then an enter press, in
    		// that order, and closes without waiting for either command.
    		netServiceManager.enqueueCommandRequest(
    				FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT,
    				getDateTimeString());
    		netServiceManager.enqueueCommandRequest(
    				FcdSessionThread.DeviceCommand.CMD_PRESS_ENTER, null);
    		finish();
    		break;
    	case R.id.btnCancel:
    		netServiceManager.enqueueCommandRequest(
    				FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
    		// Accept finishes without setting a result.
    		setResult(RESULT_CANCELED);
    		finish();
    		break;
    	default:
    		break;
    	} // switch(v.getId())
	}

	@SuppressLint("DefaultLocale")
	private String getDateTimeString() {
		// The picker is read only here, so the string reflects the time shown when Accept is
		// pressed, and the seconds and the last field are always 0; for example, year 1, month 2,
		// day 3, hour 4 and minute 5 give 0001-02-03 04:05:00 00.
		hour = timePicker.getCurrentHour();
		minute =  timePicker.getCurrentMinute();
		return String.format(
				"%04d-%02d-%02d %02d:%02d:%02d %02d", year, month, day, hour,
				minute, 0, 0);
	}

	private void updateUI() {
		setTitle(title);
		
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}

	private void updateData() {
		if (null != deviceStatus.guiListTitle) {
			title = deviceStatus.guiListTitle;
		}
		for (DeviceStatus.GuiListItem item: deviceStatus.guiListItems) {
			if (item.id == 1) {
				this.currentValue = item.title;
			} else {
				Log.w(TAG, "updateData Unexpected item in guiListItems" +
					" id:" + item.id + " val:" + item.title);
			}
		}
		if (null != this.currentValue) {
			// find searches anywhere in the text, so any characters around the first matching run
			// are ignored.
			Matcher m = dateTimePattern.matcher(currentValue);
			// With no match, all fields stay 0.
			if (m.find()) {
				// A digit run too large for an int throws here; fields assigned before the failing
				// one keep their new values, and the rest keep their earlier values.
				try {
					year = Integer.valueOf(m.group(1));
					month = Integer.valueOf(m.group(2));
					day = Integer.valueOf(m.group(3));
					hour = Integer.valueOf(m.group(4));
					minute = Integer.valueOf(m.group(5));
				} catch (NumberFormatException ex) {
					Log.e(TAG, ex.getMessage());
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Clear the static reference if it still points to this object.
		if (_instance == this)
			_instance = null;

		super.finalize();
	}

	@Override
	public void onNetServiceEvent(NetServiceManager netSrvMgr, 
			int eventType, Object userSessionData) {

		// Only status updates are handled, and their payload is cast to FcdSessionEvent.
		if (eventType == NetServiceManager.EVENT_SESSION_STATUS_UPDATE) {
    		FcdSessionThread.FcdSessionEvent evt = (FcdSessionThread.FcdSessionEvent) userSessionData;
    		switch (evt.eventType) {
    		
    		case STAT_UI_SCREEN_MAIN_OPENED:
    			// Exit time editing dialog, go to main screen.
    			finish();
    			break;
    			
		default:
			break;
    		}
			
		} // if (eventType == NetServiceManager.EVENT_SESSION_STATUS_UPDATE)
	}
}
