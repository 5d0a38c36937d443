/*
 * Shows the device's current dialog: the message from DeviceStatus.guiListTitle and one button per
 * list item with a non-empty title, or a single close button when none qualify. Tapping a button
 * finishes the activity and, 100 ms later through the handler, queues a list-item-select with that
 * item's id, or "-1" for close. While started, it listens for session status events. A new dialog
 * rebuilds the buttons in place, value, string and progress dialogs start their own activities,
 * and the main screen closes this one. A progress dialog reuses a live GenericProgressActivity
 * through its static instance instead of starting a second one.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

public class GenericDialogActivity extends Activity implements OnNetServiceEventListener {
	private static final String TAG = "GenericDialogActivity";

	NetServiceManager netServiceManager;
	DeviceStatus deviceStatus;

    LinearLayout buttonsLayout;
    TextView textMsg;
    /**
     * Bound to the looper of the thread that constructs the activity, so the delayed commands run
     * there.
     */
    Handler handler = new Handler();
    
    
    
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.generic_dialog);
		
		
		buttonsLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		textMsg = (TextView) findViewById(R.id.textMsg);
		netServiceManager = NetServiceManager.getInstance();
		deviceStatus = DeviceStatus.getInstance();

		updateDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		netServiceManager.registerListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		netServiceManager.unregisterListener(this);		
	}
	
    
    private void updateDialog() {
    	int btn_count = 0;
    	// A dialog that replaces the open one takes the place of its buttons.
    	buttonsLayout.removeAllViews();
		textMsg.setText(deviceStatus.guiListTitle);
    	for(GuiListItem itm: deviceStatus.guiListItems) {
    		// Items with a null or empty title get no button and do not count toward btn_count.
    		if(itm.title != null && !itm.title.isEmpty()) {
    			// Copied into a final local so the anonymous listener can capture it.
    			final long itemId = itm.id;
    			Button btn = new Button(this);
    			btn.setText(itm.title);
    			btn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                    	// The command is posted before finish, and nothing here removes it, so it
                    	// runs 100 ms later even though the activity is closing.
                    	handler.postDelayed(new Runnable() {
                    		public void run() {
                        		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_LIST_ITEM_SELECT, String.valueOf(itemId));
                        	}
                    	  }, 100);
                    	finish();
                    }			
                });

        	    buttonsLayout.addView(btn);
        	    btn_count++;
    		}
    	}
    	// Reached when the list is empty or every title was skipped; the close button sends "-1"
    	// through the same delayed path.
    	if(btn_count == 0) {
			Button btn = new Button(this);
			btn.setText(R.string.close);
			btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	handler.postDelayed(new Runnable() {
                		public void run() {
                    		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_LIST_ITEM_SELECT, "-1");
                    	}
                	  }, 100);
                	finish();
                }			
            });
    	    buttonsLayout.addView(btn);
    	}
    }
    
    /**
     * Each call starts a new instance of this activity rather than reusing the current one.
     */
    public void openDialog(){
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
	
	public void openStringDialog() {
		Log.v(TAG, "+ openStringDialog");
	   	
	    Intent intent = new Intent(getApplicationContext(), GenericStringActivity.class);              
	    startActivity(intent);		
	}
	
    
    private void closeActivity() {
    	finish();
    }
    


	@Override
	public void onNetServiceEvent(NetServiceManager manager, int what, Object obj) {
		// session event
		if(what == NetServiceManager.EVENT_SESSION_STATUS_UPDATE) {
			// Status update events carry an FcdSessionEvent.
			FcdSessionEvent event = (FcdSessionEvent) obj;
			switch(event.eventType) {
			case STAT_UI_LIST_OPENED:
			{
				// List events are only logged here, with no screen opened.
				Log.w(TAG, "GenericList should not be called from here!!!");
			}
				break;
			case STAT_UI_DIALOG_OPENED:
				// Rebuilds this activity's message and buttons from DeviceStatus instead of
				// starting another instance.
				updateDialog();			
				break;
			case STAT_UI_DIALOG_VALUE_OPENED:
				openValueDialog();
				break;
			case STAT_UI_DIALOG_STRING_OPENED:
				openStringDialog();
				break;
			case STAT_UI_SCREEN_MAIN_OPENED:
				closeActivity();
				break;
			case STAT_UI_DIALOG_PROGRESS_OPENED:
				// The static instance is null when no progress activity is live, so one is
				// started; otherwise the existing one only refreshes its data.
				if(GenericProgressActivity._instance == null)
					openProgressDialog();
				else
					GenericProgressActivity._instance.updateProgressData();
				break;
			default:
				break;
			}
		}
	}
}
