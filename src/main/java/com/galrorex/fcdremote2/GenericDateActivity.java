/*
 * Shows a date picker seeded from the device's current list value and sends the chosen date back
 * to the device. onCreate reads the list title and the item with id 1 from DeviceStatus, then
 * parses that item's text into the year, month, day, hour and minute fields. updateUI then loads
 * those fields into the picker. Accept queues a list-item-select carrying the formatted date and
 * then an enter press, while cancel queues an exit press. Network events are received only between
 * onStart and onStop, and the activity finishes when the device reports its main screen opened.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericDateActivity extends Activity implements OnClickListener, OnNetServiceEventListener {

	private static final String TAG = "GenericDateActivity";
	
	/**
	 * Set in onCreate and cleared in onDestroy, and in finalize only while it still points at this
	 * object.
	 */
	public static GenericDateActivity _instance = null;


	Button btnAccept;
	Button btnCancel;
	DatePicker datePicker;

	NetServiceManager netServiceManager = null;
	DeviceStatus deviceStatus;

	int returnValue = -5;
	
	/**
	 * Uses find, so surrounding text is allowed; for example "5-6-7_8-9" yields the groups 5, 6,
	 * 7, 8, 9.
	 */
	private final Pattern dateTimePattern = 
			Pattern.compile("(\\d+)-(\\d+)-(\\d+)_(\\d+)-(\\d+)");

	
	
	//Data
	String title = null;
	
	String currentValue = null;
	String newValue = null;
	
	int year = 0;
	int month = 0;
	int day = 0;

	/**
	 * The picker never changes hour and minute, so accept writes the parsed values back unchanged.
	 */
	int hour = 0;
	int minute = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_date);

		netServiceManager = NetServiceManager.getInstance();
		deviceStatus = DeviceStatus.getInstance();	

		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(this);

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		datePicker = (DatePicker) findViewById(R.id.datePicker1);
		datePicker.setCalendarViewShown(false);

		
		_instance = this;
		
		updateData();
		updateUI();
	}

	@Override
	public void onResume() {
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
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnAccept:
			// The date selection is queued before the enter press, and the activity finishes
			// without waiting for either to be sent.
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_LIST_ITEM_SELECT, getDateTimeString());
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_ENTER, null);
			this.finish();			
			break;
		case R.id.btnCancel:
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT, null);
			// Only cancel sets a result; accept finishes with the default result.
			setResult(RESULT_CANCELED);
			this.finish();			
			break;
		}
		
	}

	/**
	 * Copies the picker into the fields and appends the parsed hour and minute, seconds fixed at 0
	 * and a final zero field. For example, 1234, month index 4, day 6, hour 7, minute 8 gives
	 * "1234-05-06 07:08:00 00".
	 */
	private String getDateTimeString() {
		year = datePicker.getYear();
		// The picker counts months from 0, the device from 1.
		month = datePicker.getMonth() + 1;
		day = datePicker.getDayOfMonth();
		return String.format("%04d-%02d-%02d %02d:%02d:%02d %02d", year, month, day, hour, minute, 0, 0);
	}

	private void updateUI() {
		setTitle(title);
		// Converts back to the picker's zero-based month.
		datePicker.updateDate(year, month - 1, day);
	}
	
	private void updateData() {
		// With no title from the device, the title stays null.
		if(deviceStatus.guiListTitle != null) {
			title = deviceStatus.guiListTitle;
		}

		// Only id 1 is used, and if several items share that id the last one wins.
		for(GuiListItem itm: deviceStatus.guiListItems) {
			if(itm.id==1) {
				currentValue = itm.title;
			} else {
				Log.w(TAG, "updateData Unexpected item in guiListItems id:" + itm.id + " val:" + itm.title);
			}
		}
		
		// Parse "year-month-day_hour-minute"
		if(currentValue != null) {
			Matcher m = dateTimePattern.matcher(currentValue);
			// With no match the fields keep their earlier values, which start at zero.
			if(m.find()) {
				// A digit run too long for an int throws here, leaving the groups parsed before it
				// assigned and the rest unchanged.
				try {
					year = Integer.valueOf(m.group(1));
					month = Integer.valueOf(m.group(2));
					day = Integer.valueOf(m.group(3));
					hour = Integer.valueOf(m.group(4));
					minute = Integer.valueOf(m.group(5));
				} catch(NumberFormatException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {

		// The identity check keeps a newer live instance from being cleared by this object's
		// finalization.
		if(_instance == this) {
			_instance = null;
		}
		
		super.finalize();
	}

	@Override
	public void onNetServiceEvent(NetServiceManager manager, int what, Object obj) {
		// session event
		if(what == NetServiceManager.EVENT_SESSION_STATUS_UPDATE) {
			// Status update events are cast to FcdSessionEvent without a type check.
			FcdSessionEvent event = (FcdSessionEvent) obj;
			switch(event.eventType) {
			case STAT_UI_SCREEN_MAIN_OPENED:
			{
				Log.d(TAG, "STAT_UI_SCREEN_MAIN_OPENED closing activity");
				this.finish();
			}
				break;
			default:
				break;
			}
		}
	}

}
