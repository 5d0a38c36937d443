/*
 * Runs a remote-control screen for a networked playback device, mirroring its state from the
 * shared DeviceStatus singleton and sending user actions as DeviceCommand requests through the
 * shared NetServiceManager. Session events arrive only between onStart and onStop, when the
 * activity is registered as a listener, and each relevant event redraws the labels, expression
 * buttons and sliders. Button presses, the back key and slider drags never change local state
 * directly; the screen changes only when the device reports back. The activity closes itself when
 * the device reports its main screen opened or accepts a dialog with the result 0:0.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.DeviceStatus.GuiListItem;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;

public class RadioActivity extends Activity implements OnClickListener, OnNetServiceEventListener, SeekBar.OnSeekBarChangeListener 
{
	
	private static final String TAG = "RadioActivity";
	
	/**
	 * Holds the most recently created instance; it is set at the end of onCreate and reset to null
	 * in onDestroy.
	 */
	public static RadioActivity _instance = null;

    Button btnCancel; 
    ProgressBar progressBar;
    TextView lbTitle;
    
    DeviceStatus deviceStatus;

    /**
     * Range used by updateUI to scale currentValue to a 0 to 100 percentage; maxValue must differ
     * from minValue, or the integer division throws.
     */
    int minValue = 0;
    int maxValue = 100;
    int currentValue = 0;
    
    int returnValue = -5;
    
    /**
     * Copied from deviceStatus.guiListTitle by updateProgressData and shown by updateUI; it stays
     * null, giving an empty title label, until the device supplies one.
     */
    String title = null;

    private FrameLayout frameOptions;
    private Button btnPlaySoft;
    private Button btnPlayMedium;
    private Button btnPlayDeep;
    private TextView lbTime;
    private TextView lbSong;
    private TextView lbArtist;
    private SeekBar sliderVolume;
    private SeekBar sliderAccompaniment;
 
    //network communication
    NetServiceManager netServiceManager;
    
	/**
	 * Only session status updates are handled. Playback and volume changes redraw the screen, the
	 * main-screen event closes the activity, the radio dialog event reloads the list data, and an
	 * accepted dialog carries an "id:value" string.
	 */
	@Override
	public void onNetServiceEvent(NetServiceManager serviceManager, int eventType, Object eventObject )
	{
		switch(eventType)
		{
		case NetServiceManager.EVENT_SESSION_STATUS_UPDATE: // session event
			FcdSessionEvent sessionEvent = (FcdSessionEvent) eventObject;
			switch(sessionEvent.eventType)
			{
			case STAT_SONGNUMBER_CHANGED:
			case STAT_SONGTIME_CHANGED:
			case STAT_SONGNAME_CHANGED:
			case STAT_PLAYLIST_CHANGED:
			case STAT_SOURCE_CHANGED:
			case STAT_PLAYSTAT_CHANGED:
			case STAT_SOURCESTAT_CHANGED:
			case STAT_VOLUME_MASTER_CHANGED:
			case STAT_VOLUME_ACCOMP_CHANGED:
			case STAT_MUTED_CHANGED:
			case STAT_PLAY_EXPRESS_CHANGED:
			case STAT_POWER_STAT_CHANGED:
			case STAT_REPEAT_CHANGED:
			case STAT_SHUFFLE_CHANGED:
				updateUI();
				break;
				
			case STAT_UI_SCREEN_MAIN_OPENED:
				Log.d(TAG, "STAT_UI_SCREEN_MAIN_OPENED closing activity");
				finish();
				break;
			
			case STAT_UI_DIALOG_RADIO_OPENED:
				updateProgressData();
				break;
				
			case STAT_UI_DIALOG_ACCEPTED:
			{
				String result = (String) sessionEvent.value;
				Log.v(TAG, "STAT_UI_DIALOG_ACCEPTED " + result);
				// The string is split at the first colon: "1:40" sets currentValue to 40 and
				// redraws, and "0:0" finishes the activity. "1:2:3" gives the value "2:3", which
				// fails to parse and is ignored, like any other malformed result.
				if(result != null && result.contains(":"))
				{
					int sep = result.indexOf(":");
					String sId = result.substring(0, sep);
					String sValue = result.substring(sep + 1);
					try
					{
						int id = Integer.valueOf(sId);
						int value = Integer.valueOf(sValue);
						if(id == 1)
						{
							currentValue = value;
							updateUI();
						}
						if(id == 0 && value == 0)
						{
							Log.d(TAG, "STAT_UI_DIALOG_ACCEPTED 0:0 closing activity");
							finish();
						}
					}
					catch(NumberFormatException e)
					{
					}
				}
				break;
			}
		
			default:
				break;
			}
			break;
		}
	}

	 /**
	  * Every view and listener is bound before _instance is published, so later callbacks find the
	  * fields filled.
	  */
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_radio);
            netServiceManager = NetServiceManager.getInstance();
            deviceStatus = DeviceStatus.getInstance();

	        btnCancel = (Button)this.findViewById(R.id.btnCancel);
	        btnCancel.setOnClickListener(this);

	        btnPlaySoft = (Button)this.findViewById(R.id.btnPlaySoft);
	        btnPlaySoft.setOnClickListener(this);

	        btnPlayMedium = (Button)this.findViewById(R.id.btnPlayMedium);
	        btnPlayMedium.setOnClickListener(this);

	        btnPlayDeep = (Button)this.findViewById(R.id.btnPlayDeep);
	        btnPlayDeep.setOnClickListener(this);

	        lbTitle = (TextView)this.findViewById(R.id.textTitle);
	        lbTime = (TextView)this.findViewById(R.id.lbTime);
	        lbSong = (TextView)this.findViewById(R.id.lbSong);
	        lbArtist = (TextView)this.findViewById(R.id.lbArtist);
	        sliderVolume = (SeekBar) findViewById(R.id.sliderVolume);
	        sliderVolume.setOnSeekBarChangeListener(this);
	        sliderAccompaniment = (SeekBar) findViewById(R.id.sliderAccompaniment);
	        sliderAccompaniment.setOnSeekBarChangeListener(this);

	        _instance = this;
	    }
	 
	    @Override
	    public void onResume()
	    {
	    	super.onResume();
	    }

	    @Override
	    public void onStart()
	    {
	    	Log.v(TAG, "+onStart");
	    	super.onStart();
	    	netServiceManager.registerListener(this);

	    	// Events may have been missed while the activity was stopped, so this flag makes the
	    	// next updateUI push button colours and slider positions from the current status once.
	    	deviceStatus.needUIUpdate = true;
	    	updateProgressData();
	    }

	    @Override
	    public void onStop()
	    {
	    	Log.v(TAG, "+onStop");
	    	super.onStop();
	    	// After this, no events arrive until onStart registers again and refreshes the screen.
	    	netServiceManager.unregisterListener(this);
	    }

	    @Override
	    public void onDestroy()
	    {
	    	Log.v(TAG, "+onDestroy");
	    	_instance = null;
	        super.onDestroy();
	    }

	    @Override
	    public boolean onKeyUp(int keyCode, KeyEvent event)
	    {
	    	boolean handled = false;
	    	switch(keyCode)
	    	{
	    	// Back does not finish the activity itself; it asks the device to exit and waits for
	    	// the main-screen or 0:0 event to close. Returning true marks the key as handled.
	    	case KeyEvent.KEYCODE_BACK:
	        {
	           	netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT, null);
    			handled = true;
	            break;
	        }
	    	default:
	    		handled = super.onKeyUp(keyCode, event);
	    		break;
	    	}
	    	return handled;
	    }

	    @Override
	    public void onClick(View view) 
	    {
	    	switch (view.getId()) 
	        {
		        case R.id.btnCancel:
		        {
		           	netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_PRESS_EXIT, null);
		            break;
		        }
		        case R.id.btnPlayMedium:
		        {
		        	setPlaybackExpression(1);
		            break;
		        }
		        case R.id.btnPlaySoft:
		        {
		        	setPlaybackExpression(0);
		            break;
		        }
		        case R.id.btnPlayDeep:
		        {
		        	setPlaybackExpression(2);
		            break;
		        }
	        }
	    }
	    
	    /**
	     * The expression is changed in steps of key presses, not set directly. The difference is
	     * current minus new. Positive steps send "64" and negative steps send "63", with case
	     * fall-through giving one press per step. For example, going from 2 to 0 gives a
	     * difference of 2, which sends "64" twice. A difference of 0, or beyond ±2, sends nothing.
	     */
	    void setPlaybackExpression(int new_expression)
	    {
	    	int exp_difference = deviceStatus.playbackExpression - new_expression;
	    	Log.d(TAG, "Set playback expression from "+ deviceStatus.playbackExpression + " to " + new_expression );
	    	switch(exp_difference)
	    	{
	    	case 2:
	    		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "64");
	    	case 1:
	    		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "64");
	    		break;
	    		
	    	case -2:
	    		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "63");
	    	case -1:
	    		netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_KEYPRESS, "63");
	    		break;
	    	}
	    }
	    
	    private void updateUI() 
	    {
	    	int sliderValue = ((currentValue - minValue) * 100) / (maxValue - minValue);
	    	
            lbTitle.setText(title);
            
        	String currentSongTitle = "";
        	
	        if (deviceStatus.isConnected) 
	        {
	        	// The number prefix is shown only when it is positive: song 3 titled "Intro"
	        	// becomes "#3 Intro".
	        	if(deviceStatus.currentSongNum > 0) currentSongTitle = "#" + deviceStatus.currentSongNum + " ";
	        	currentSongTitle += deviceStatus.currentSongTitle;
	            lbTime.setText(deviceStatus.currentSongTime);
	            lbSong.setText(currentSongTitle);
	            lbArtist.setText(deviceStatus.currentSongArtist);
	            // The sliders are inverted, so a position of 100 means a device level of 0. With a
	            // maximum of 80 and a volume of 20, the position is (80-20)*100/80 = 75. A maximum
	            // of 0 would throw on division.
	            int volSliderPos = (deviceStatus.volumeMasterMax - deviceStatus.volumeMaster) * 100 / deviceStatus.volumeMasterMax; 
	            int accSliderPos = (deviceStatus.volumeAccompanimentMax - deviceStatus.volumeAccompaniment) * 100 / deviceStatus.volumeAccompanimentMax; 
	            // Colours and slider positions are written only while the flag is set, and the
	            // flag is then cleared. Later status events refresh only the text until onStart
	            // sets the flag again.
	            if(deviceStatus.needUIUpdate)
	            {
	            	int normalColor = getResources().getColor(R.color.text_color);
	            	int activeColor = getResources().getColor(R.color.text_active_color);
	            	
	            	switch(deviceStatus.playbackExpression)
	            	{
	            	case 0: //PLAY SOFT
	            		btnPlaySoft.setTextColor(activeColor);
	            		btnPlayMedium.setTextColor(normalColor);
	            		btnPlayDeep.setTextColor(normalColor);
	            		break;
	            	case 1: //PLAY MED
	            		btnPlaySoft.setTextColor(normalColor);
	            		btnPlayMedium.setTextColor(activeColor);
	            		btnPlayDeep.setTextColor(normalColor);
	            		break;
	            	case 2: //PLAY DEEP
	            		btnPlaySoft.setTextColor(normalColor);
	            		btnPlayMedium.setTextColor(normalColor);
	            		btnPlayDeep.setTextColor(activeColor);
	            		break;
	            	}
	            	
	            	sliderVolume.setProgress(volSliderPos);
	            	sliderAccompaniment.setProgress(accSliderPos);
	            	deviceStatus.needUIUpdate = false;
	            }
	        } 
	        else 
	        {
	            // When disconnected, only the text is reset; the buttons and sliders keep their
	            // last state.
	            lbTime.setText("-:--");
	            lbSong.setText(R.string.no_connection);
	            lbArtist.setText("");
	        }
	    }
	    
	    /**
	     * Reads the device's GUI list. Only the item with id 0 is used, and its title is parsed as
	     * the current value; a non-numeric title leaves the value unchanged. The title is kept if
	     * the device sends none, and the screen is redrawn at the end.
	     */
	    public void updateProgressData()
	    {	        
	    	if(deviceStatus.guiListTitle != null)
	    	{
	    		title = deviceStatus.guiListTitle;
	    	}
	    	
	    	for(GuiListItem itm : deviceStatus.guiListItems )
	    	{
	    		Log.i(TAG, "updateProgressData id:"+itm.id+" val:" + itm.title);
	    		
	    		if(itm.id == 0)
	    		{
	    			try
	    			{
	    				currentValue = Integer.valueOf(itm.title);
	    			}
	    			catch(NumberFormatException e)
	    			{
	    				
	    			}
	    		}
	    		else
	    		{
        			Log.w(TAG, "updateProgressData Unexpected item in guiListItems id:"+itm.id+" val:" + itm.title);
	    		}
	    	}
	    	
	    	updateUI();
	    }

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
	    	// Skipping changes that are not from the user stops the setProgress calls in updateUI
	    	// from being sent back to the device as commands.
	    	if(fromUser)
	    	{
	    		if(seekBar.getId() == R.id.sliderVolume)
	    		{
	    			// Reverses the slider mapping in updateUI: a progress of 75 with a maximum of
	    			// 80 gives (100-75)*80/100 = 20. Integer division truncates, so round trips
	    			// can drift by one.
	    			int deviceLevel = (100 - progress) * deviceStatus.volumeMasterMax / 100;
	    			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_SET_VOLUME_MASTER, Integer.toString(deviceLevel) );
	    		}
	    		if(seekBar.getId() == R.id.sliderAccompaniment)
	    		{
	    			int deviceLevel = (100 - progress) * deviceStatus.volumeAccompanimentMax / 100;
	    			netServiceManager.enqueueCommandRequest(DeviceCommand.CMD_SET_VOLUME_ACCOMP, Integer.toString(deviceLevel) );
	    		}
	    	}
		}

		/**
		 * Nothing happens at touch start or end; commands go out on every progress change during a
		 * drag.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
}
