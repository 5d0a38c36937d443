/*
 * Shows one text value taken from the shared device status, lets the user edit it, and turns
 * Accept or Cancel into queued device commands. onCreate copies the status list title and the item
 * with id 0 into fields, then copies those fields into the label and edit box, so the fields must
 * be filled before the views are set. While started, the activity listens to the network service
 * manager and closes itself when the device reports that its main screen opened. The static
 * _instance refers to the live activity from onCreate until onDestroy.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

public class GenericStringActivity extends Activity 
implements View.OnClickListener, NetServiceManager.OnNetServiceEventListener {
	
	private static final String TAG = "GenericStringActivity";
	/**
	 * Set in onCreate and cleared in onDestroy, or in finalize if it still refers to the object
	 * being collected.
	 */
	public static GenericStringActivity _instance = null;
	
    NetServiceManager netServiceManager = null;
    DeviceStatus deviceStatus;

	TextView lbTitle;
	EditText txtEdit;
	Button btnAccept;
	Button btnCancel;

    int returnValue = -5;
    String title = null;
    String currentValue = null;
    String newValue = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_string);

		netServiceManager = NetServiceManager.getInstance();
	    deviceStatus = DeviceStatus.getInstance();
	    
	    lbTitle = (TextView)findViewById(R.id.textLabel);
	    txtEdit = (EditText)findViewById(R.id.editText);
	    
	    btnAccept = (Button)findViewById(R.id.btnAccept);
	    btnAccept.setOnClickListener(this);
	    btnCancel = (Button)findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(this);
	    
	    _instance = this;
	    
	    // updateData must run first, because updateUI only copies the title and currentValue
	    // fields that updateData fills.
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
		// The listener is registered only between onStart and onStop, so service events that
		// arrive while the activity is stopped do not reach it.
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
    		// Queues the edited text as the list selection and then an enter press, in that order,
    		// and closes without waiting for either command.
    		netServiceManager.enqueueCommandRequest(
    				FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT,
    				txtEdit.getText().toString());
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
    	}
	}

	private void updateUI() {
		lbTitle.setText(title);
		txtEdit.setText(currentValue);
	}

	private void updateData() {
		if (null != deviceStatus.guiListTitle) {
			title = deviceStatus.guiListTitle;
		}
		// Only an item with id 0 is used, and if several items have that id, the last one wins;
		// with no such item, currentValue stays null.
		for (DeviceStatus.GuiListItem item: deviceStatus.guiListItems) {
			if (item.id == 0) {
				this.currentValue = item.title;
			} else {
				Log.w(TAG, "updateData Unexpected item in guiListItems" +
					" id:" + item.id + " val:" + item.title);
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
    			// Exit string editing dialog, go to main screen.
    			finish();
    			break;
    			
    		default:
    			break;
    		}
			
		}
	}
}
