/*
 * Shows the device's current GUI menu list and turns taps and the back key into commands that are
 * queued to the device through NetServiceManager. Session events then drive the screen: a list
 * event reloads the rows from the shared DeviceStatus snapshot, a dialog event starts the matching
 * dialog activity, and a main-screen event closes this one. The listener is registered only
 * between onStart and onStop, so events that arrive while the activity is stopped never reach it.
 * listItems backs the adapter, and updateList refills it from DeviceStatus each time.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

import java.util.ArrayList;
import java.util.List;

public class GenericListActivity extends Activity implements OnItemClickListener, OnNetServiceEventListener {

	private static final String TAG = "GenericListActivity";

	List<GuiListItem> listItems = new ArrayList<GuiListItem>();
	ArrayAdapter<GuiListItem> dataAdapter;

	TextView lbMenu;
	ListView listView;
	DeviceStatus deviceStatus;
	NetServiceManager netServiceManager;
	private LayoutInflater layoutInflater;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zero animations make switching to this screen appear instant instead of sliding in.
		overridePendingTransition(0, 0);
		
		setContentView(R.layout.generic_list);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		netServiceManager = NetServiceManager.getInstance();
		deviceStatus = DeviceStatus.getInstance();
		listView = (ListView) findViewById(R.id.itemList);
		listView.setOnItemClickListener(this);

		lbMenu = (TextView) findViewById(R.id.lbMenu);
		lbMenu.setText("");

		// Each row shows only the item's title, and a recycled convertView is reused so rows are
		// not inflated again while scrolling.
		dataAdapter = new ArrayAdapter<GuiListItem>(this, R.layout.sources_item, listItems) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null)
					row = layoutInflater.inflate(R.layout.sources_item, null);
				GuiListItem item = getItem(position);

				TextView tv = (TextView) row.findViewById(R.id.textView1);
				tv.setText(item.title);
				return row;
			}
		};
		// The adapter must be attached before updateList runs, because updateList calls
		// notifyDataSetChanged on it.
		listView.setAdapter(dataAdapter);
		updateList();
	}

	@Override
	public void onResume() {
		Log.v(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v(TAG, "onStart()");
		// Registering here and unregistering in onStop ties event delivery to the visible lifetime
		// of the activity.
		netServiceManager.registerListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "onStop()");
		netServiceManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
		// Two commands go out in order: select the item by its device id rather than its row
		// position, then press enter to activate it. The index is valid for listItems because the
		// adapter shows listItems in the same order.
		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_LIST_ITEM_SELECT,
				String.valueOf(listItems.get(index).id));
		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_ENTER, null);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back does not finish the activity locally but sends exit to the device, and the screen
		// closes later when the device reports STAT_UI_SCREEN_MAIN_OPENED. Returning true consumes
		// the key so the default back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT, null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Rebuilds the rows from the shared snapshot; for example, three device items produce three
	 * rows in device order. A null title leaves the previous header text, which is empty at first.
	 */
	private void updateList() {
		if (!listItems.isEmpty())
			listItems.clear();
		if (deviceStatus.guiListTitle != null)
			lbMenu.setText(deviceStatus.guiListTitle);
		for (GuiListItem itm : deviceStatus.guiListItems) {
			listItems.add(itm);
		}
		dataAdapter.notifyDataSetChanged();
	}

	public void openDialog() {
		Log.v(TAG, "+ openDialog");
		Intent intent = new Intent(getApplicationContext(), GenericDialogActivity.class);
		startActivity(intent);
	}

	public void openValueDialog() {
		Log.v(TAG, "+ openValueDialog");
		Intent genericValueDialogIntent = new Intent(getApplicationContext(), GenericValueActivity.class);
		startActivity(genericValueDialogIntent);
	}

	public void openProgressDialog() {
		Log.v(TAG, "+ openProgressDialog");
			Intent intent = new Intent(getApplicationContext(), GenericProgressActivity.class);
			startActivity(intent);
	}

	boolean radioDialogOpen = false;

	public void openRadioDialog() {
		Log.v(TAG, "+ openRadioDialog");
		radioDialogOpen = true;
			Intent intent = new Intent(getApplicationContext(), RadioActivity.class);
			startActivity(intent);
	}

	public void openStringDialog() {
		Log.v(TAG, "+ openStringDialog");
			Intent intent = new Intent(getApplicationContext(), GenericStringActivity.class);
			startActivity(intent);
	}

	public void openDateDialog() {
		Log.v(TAG, "+ openDateDialog");
			Intent intent = new Intent(getApplicationContext(), GenericDateActivity.class);
			startActivity(intent);
	}

	public void openTimeDialog() {
		Log.v(TAG, "+ openTimeDialog");
			Intent intent = new Intent(getApplicationContext(), GenericTimeActivity.class);
			startActivity(intent);
	}

	/* Message receiver */
	@Override
	public void onNetServiceEvent(NetServiceManager manager, int what, Object payload) {

		// session event
		if (what == NetServiceManager.EVENT_SESSION_STATUS_UPDATE) {
			// For session status updates the payload is cast directly to FcdSessionEvent.
			FcdSessionEvent event = (FcdSessionEvent) payload;
			switch (event.eventType) {
			case STAT_UI_LIST_OPENED:
				updateList();
				break;

			case STAT_UI_DIALOG_OPENED:
				openDialog();
				break;

			case STAT_UI_DIALOG_STRING_OPENED:
				openStringDialog();
				break;

			case STAT_UI_DIALOG_DATE_OPENED:
				openDateDialog();
				break;

			case STAT_UI_DIALOG_TIME_OPENED:
				openTimeDialog();
				break;

			case STAT_UI_DIALOG_VALUE_OPENED:
				openValueDialog();
				break;

			// The device has returned to its main screen, so this list no longer applies and the
			// activity closes.
			case STAT_UI_SCREEN_MAIN_OPENED:
				Log.w(TAG, "STAT_UI_SCREEN_MAIN_OPENED val:"+event.value + " closing activity");
				finish();
				break;

			case STAT_UI_DIALOG_PROGRESS_OPENED:
				// When a progress activity already exists it is refreshed in place rather than
				// started a second time; _instance is set in its onCreate and cleared in its
				// onDestroy.
				if (GenericProgressActivity._instance == null)
					openProgressDialog();
				else
					GenericProgressActivity._instance.updateProgressData();
				break;

			case STAT_UI_DIALOG_RADIO_OPENED:
				// Same reuse rule as the progress dialog, using RadioActivity's static instance.
				if (RadioActivity._instance == null)
					openRadioDialog();
				else
					RadioActivity._instance.updateProgressData();
				break;

			// Accepted events are only logged here; the open dialog activities handle their
			// values.
			case STAT_UI_DIALOG_ACCEPTED:
				Log.w(TAG, "STAT_UI_DIALOG_ACCEPTED val:"+event.value);
				break;
			
			}
		}
	}

}
