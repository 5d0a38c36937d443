/*
 * Serves as the main remote-control screen for a networked player. Button clicks and slider moves
 * become command requests queued on the shared NetServiceManager, and a Runnable that reposts
 * itself redraws labels, icons and sliders from the shared DeviceStatus every 100 ms. Network
 * events arrive in onNetServiceEvent, which opens the device-driven dialog activities and manages
 * the progress dialog. It starts the sources or playlist activity only when the user's pending
 * request matches the ready message. onStart shows the licence screen until it is accepted, then
 * reconnects to the stored address or opens the device browser; onStop unregisters the listener
 * and saves the address.
 */
package com.galrorex.fcdremote2;

import static com.galrorex.android.net.fcd.FcdSessionThread.DeviceCommand.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.FcdSessionThread.FcdSessionEvent;
import com.galrorex.android.net.fcd.FcdSessionThread.NetErrorCode;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.fcd.NetServiceManager.ConnectionInitiatorThread;
import com.galrorex.android.net.fcd.NetServiceManager.OnNetServiceEventListener;
import com.galrorex.android.net.fcd.NetworkStatus;
import com.galrorex.android.update.UpdateManager;
import com.galrorex.android.update.UpdateSettings;

/**
 * One instance acts as the click, seek-bar and network-event listener, so each callback dispatches
 * on the view id, slider id or event code it receives.
 */
public class CDP2RemoteMainActivity extends Activity implements OnClickListener, OnSeekBarChangeListener, OnNetServiceEventListener {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this instance;
	 * onNetServiceEvent uses it as the context for starting the sources and playlist activities.
	 */
	public static CDP2RemoteMainActivity _instance = null;

	private static final String TAG = "CDP2RemoteMainActivity";
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must stay
	 * distinct from each other.
	 */
	private static final int ACTIVITY_LICENCE_ID = 99;
	private static final int ACTIVITY_DEVICEBROWSER_ID = 11;
	private static final int ACTIVITY_PLAYLIST_ID = 12;
	private static final int ACTIVITY_SOURCES_ID = 13;
	
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_NO_CONNECTION_ID = 100;
	private static final int DIALOG_CONNECTION_LOST_ID = 111;
	private static final int DIALOG_CONNECTION_ERROR_ID = 112;
	
	private NetServiceManager netServiceManager;
	private ProgressDialog progressDialog;
	
	private ImageButton btnPlay;
	private ImageButton btnPause;
	private ImageButton btnStop;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageButton btnRepeat;
	private ImageButton btnShuffle;
	
	private Button btnMenu;
	private Button btnRadio;
	private Button btnOptions;
	private Button btnSources;
	private Button btnPlaylist;
	private Button btnLock;
	private Button btnEject;
	private Button btnPlaySoft;
	private Button btnPlayMedium;
	private Button btnPlayDeep;
	private Button btnRecord;
	private Button btnMidiIOOutputLxr;
	
	private FrameLayout frameOptions;
	
	private TextView lbTime;
	private TextView lbSong;
	private TextView lbArtist;
	
	private SeekBar sliderVolume;
	private SeekBar sliderAccompaniment;
	
	private String android_id = null;
	
	protected AppPreferences appPrefs = null;
	
	/**
	 * Shared status snapshot read by updateUI, setPlaybackExpression and the MIDI toggle; set to
	 * null in onDestroy after the refresh loop is removed.
	 */
	DeviceStatus device;
	
	private UpdateManager updater;
	
	/* DeviceBrowser Activity return states */
	protected boolean browser_canceled = false;
	/**
	 * Lets onStart open the device browser automatically at most once per activity instance; it is
	 * cleared just before that first automatic launch.
	 */
	protected boolean browser_autostart = true;
	/**
	 * Loaded from preferences in onStart, replaced on every EVENT_SESSION_OPENED, saved in onStop
	 * and passed to the device browser.
	 */
	protected String last_device_address = null;
	public boolean isConnected = false;
	public boolean deviceFound = false;
	NetworkStatus netStatus;
	private String deviceName;
	private String deviceAddr;
	
	enum UserAction {
		ACT_NONE,
		ACT_SOURCES,
		ACT_PLAYLIST,
		ACT_MENU,
	}
	
	/**
	 * Records which list the user asked for, so the matching ready message opens its activity
	 * once; it is reset after use and when a session terminates.
	 */
	private UserAction pendingUserAction = UserAction.ACT_NONE;
	
	String controller_ip = null;
	
	/**
	 * Set in onDestroy so that any dialog requested afterwards is not built.
	 */
	private boolean terminating = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult requestCode:"+requestCode+" result:"+resultCode);
		// Each request code is checked in its own if, so only the block for the returning activity
		// runs; declining the licence closes the activity.
		if (requestCode == ACTIVITY_LICENCE_ID) {
			if (resultCode == RESULT_OK) {
				// Stored so the next onStart skips the licence screen.
				appPrefs.storeBoolean("licence_agreement", true);
			} else {
				finish();
			}
		}
		/* Activity Results handling */
		if ( requestCode == ACTIVITY_DEVICEBROWSER_ID ) {
			Log.d(TAG, "Returned from browser activity");
			if ( resultCode == RESULT_OK ) {
				/* Connect to selected device */
				Log.d(TAG, data.getStringExtra("dev_name"));
				deviceFound=true;
				deviceName = data.getStringExtra("dev_name");
				deviceAddr = data.getStringExtra("dev_addr");
				// Browser results carry the device name, address and controller IP; only the
				// address is used to connect.
				controller_ip = data.getStringExtra("controller_ip");
				browser_canceled = false;
				// Picking the device whose session is still connected does not open a second
				// connection.
				if (
						(netServiceManager.getSessionAddress() != null) &&
						netServiceManager.getSession().isConnected &&
						(netServiceManager.getSessionAddress().equals(deviceAddr))
				) {
					Log.i(TAG, "Already connected to "+deviceAddr);
				} else {
					netServiceManager.connectFcdDevice(deviceAddr);
				}
			} else {
				/* Cancelled */
				Log.d(TAG, "cancelled");
				// Prevents no retry here; the user can open the browser again from the menu or a
				// dialog.
				browser_canceled = true;
			}
		}
		if (requestCode == ACTIVITY_PLAYLIST_ID) {
			Log.d(TAG, "Returned from playlist activity");
			if ( resultCode == RESULT_OK ) {
				Log.d(TAG, data.getStringExtra("title"));
				// Falls back to 0 when the result has no song_id extra.
				int song_id = data.getIntExtra("song_id", 0);
				netServiceManager.enqueueCommandRequest(CMD_SELECT_SONG, Integer.toString(song_id));
			}
		}
		if (requestCode == ACTIVITY_SOURCES_ID) {
			Log.d(TAG, "Returned from sources list activity");
			if ( resultCode == RESULT_OK ) {
				Log.d(TAG, data.getStringExtra("source"));
				// Queued in this order so the album refresh is requested after the source change;
				// pendingUserAction is ACT_NONE here, so the resulting album-ready message only
				// dismisses the progress dialog.
				netServiceManager.enqueueCommandRequest(CMD_SELECT_SOURCE, data.getStringExtra("source"));
				netServiceManager.enqueueCommandRequest(CMD_REFRESH_ALBUM, null);
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_instance = this;
		Log.v(TAG, "onCreate");
		try {
			// Failure to read the id is logged and leaves android_id null; the activity carries
			// on.
			android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID); 
			Log.d(TAG, "Settings.Secure ANDROID_ID:"+android_id);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		appPrefs = AppPreferences.getInstance(getApplicationContext());
		
		// Network manager initialisation
		netServiceManager = NetServiceManager.getInstance();
		// A failed initialization or a missing network is only logged; connection attempts later
		// report through the event listener.
		if ( netServiceManager.initialize(getApplicationContext()) == false ) {
			Log.w(TAG, "NetServiceManager initialization failed.");
		}
		if ( NetServiceManager.isNetworkConnected(getApplicationContext()) == false ) {
			Log.w(TAG, "No network connection!");
		}
		
		// Initialize Update manager
		updater = new UpdateManager(
				new UpdateSettings.Builder()
				.autoInit(getApplicationContext())
				.setCheckUrl("https://updates.vendor.example/fcd_remote2.json")
				.setValidatePackageName(true)
				.setValidateApiVersion(true)
				.build()
		);
		
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.main);

		// Bind UI buttons
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		btnPause = (ImageButton) findViewById(R.id.btnPause);
		btnPause.setOnClickListener(this);
		btnStop = (ImageButton) findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);
		btnPrev = (ImageButton) findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);
		btnNext = (ImageButton) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
		btnRepeat.setOnClickListener(this);
		btnShuffle = (ImageButton) findViewById(R.id.btnShuffle);
		btnShuffle.setOnClickListener(this);
		
		btnMenu = (Button) findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(this);
		
		btnOptions = (Button) findViewById(R.id.btnOptions);
		btnOptions.setOnClickListener(this);
		
		btnPlaylist = (Button) findViewById(R.id.btnPlaylist);
		btnPlaylist.setOnClickListener(this);
		btnSources = (Button) findViewById(R.id.btnSources);
		btnSources.setOnClickListener(this);
		
		frameOptions = (FrameLayout) findViewById(R.id.frameOptions);
		// The options panel starts hidden; the Options button shows it, and a click on the panel
		// itself or on several of its buttons hides it again.
		frameOptions.setVisibility(View.GONE);
		frameOptions.setOnClickListener(this);
		
		btnEject = (Button) findViewById(R.id.btnEject);
		btnEject.setOnClickListener(this);
		
		btnLock = (Button) findViewById(R.id.btnLock);
		btnLock.setOnClickListener(this);
		
		btnRecord = (Button) findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(this);
		
		btnRadio = (Button) findViewById(R.id.btnRadio);
		btnRadio.setOnClickListener(this);
		
		btnMidiIOOutputLxr = (Button) findViewById(R.id.btnMidiIOOutputLxr);
		btnMidiIOOutputLxr.setOnClickListener(this);
		
		btnPlaySoft = (Button) findViewById(R.id.btnPlaySoft);
		btnPlaySoft.setOnClickListener(this);
		btnPlayMedium = (Button) findViewById(R.id.btnPlayMedium);
		btnPlayMedium.setOnClickListener(this);
		btnPlayDeep = (Button) findViewById(R.id.btnPlayDeep);
		btnPlayDeep.setOnClickListener(this);
		
		lbTime = (TextView) findViewById(R.id.lbTime);
		lbSong = (TextView) findViewById(R.id.lbSong);
		lbArtist = (TextView) findViewById(R.id.lbArtist);
		
		sliderVolume = (SeekBar) findViewById(R.id.sliderVolume);
		sliderVolume.setOnSeekBarChangeListener(this);
		sliderAccompaniment = (SeekBar) findViewById(R.id.sliderAccompaniment);
		sliderAccompaniment.setOnSeekBarChangeListener(this);
		
		// Created once and reused: MSG_WAIT_FOR_DATA shows it, the sources-ready and album-ready
		// messages dismiss it, and cancelling it tells the manager to stop waiting for data.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				netServiceManager.resetWaitForData();
			}
		});
		progressDialog.setTitle(null);
		progressDialog.setIcon(null);
		progressDialog.setMessage(getString(R.string.dialog_please_wait));
		
		device = DeviceStatus.getInstance();
		// Starts the 100 ms refresh loop; onDestroy removes it.
		handler.post(updateUIStatusTask);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		Log.v(TAG, "onRestart");
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		// A full update redraws icons, colors and sliders even when device.needUIUpdate is false,
		// so the screen is current after the activity returns to the foreground.
		updateUI(true);
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
	}
	
	private static Handler handler = new Handler();
    /**
     * Reposts itself after each run, so one post keeps the loop going until removeCallbacks is
     * called.
     */
    private Runnable updateUIStatusTask = new Runnable() {
        public void run() {
        	long nextDelay = 100;              // Every 0.1 second.
            // Uptime is read before updateUI, so the next run is timed from the start of this one:
            // started at 5000 ms, the next run is due at 5100 ms however long the redraw takes
            // within that window.
            long uptime = SystemClock.uptimeMillis();
            
            updateUI();
            
            handler.postAtTime(this, uptime + nextDelay);
        }
    };
	/**
	 * Counts onStart calls on this instance; the update check runs only when it reaches 1.
	 */
	private int onStartCounter = 0;
    
	@Override
	public void onStart() {
		super.onStart();
		onStartCounter++;
		Log.v(TAG, "onStart");
		// Preferences are re-read on every start so that changes made in PrefsActivity take effect
		// on return.
		appPrefs.updateValues();
		// UI Listener registration
		netServiceManager.registerListener(this);
		// Recover last used address; the stored one, so that an edit in Preferences is taken
		if (appPrefs.last_device_address != null) {
			last_device_address = appPrefs.last_device_address;
		}
		// Set keep_awake
		if (appPrefs.keep_awake == true) {
			Log.d(TAG, "Keep screen bright ON.");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			Log.d(TAG, "Keep screen bright OFF.");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Until the licence is accepted, none of the update check, reconnect or browser launch
		// below runs.
		if (appPrefs.licence_agreement == false ) {
			startActivityForResult(new Intent(this, LicenceActivity.class), ACTIVITY_LICENCE_ID);
		} else {
			// Writes all current values once when the stored created value is 0.
			if (appPrefs.created == 0) {
				appPrefs.storeAll();
			}
			if (onStartCounter == 1) {
				Log.d(TAG, "first start");
				if (appPrefs.check_update) {
					checkForUpdate(false);
				}
			} else {
				Log.d(TAG, "onStartCounter:"+onStartCounter);
			}
			// A session already held by the manager is left as is; otherwise the stored address is
			// tried first and the browser is opened only when no address is known.
			if (netServiceManager.getSession() == null) {
				if (last_device_address != null) {
					// Reconnect on start first
					netServiceManager.connectFcdDevice(last_device_address);
				} else {
					// Launch browser if no last_device_address specified
					if ( appPrefs.device_discovery && browser_autostart ) {
						browser_autostart = false;
						browseNetDevices();
					}
				}
			}
		}
	}
	
	/**
	 * requestCompleted means only that the request was issued because a network was connected; the
	 * reply is handled inside UpdateManager.
	 */
	private void checkForUpdate(boolean notifyUserOnFailure) {
		boolean requestCompleted = false;
		if ( NetServiceManager.isNetworkConnected(getApplicationContext()) == true ) {
			Log.d(TAG, "request remote update info");
			updater.requestRemoteInfo();
			requestCompleted = true;
		} else {
			/* NO Network connection to check from */
			Log.w(TAG, "No network connected.");
		}
		// With notifyUserOnFailure false, a missing network produces only the warning above.
		if (notifyUserOnFailure && (requestCompleted == false)) {
			Log.e(TAG, "checkForUpdate REQUEST FAILED.");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
		// Stops event delivery while the activity is not visible.
		netServiceManager.unregisterListener(this);
		if (last_device_address != null) {
			// Saved here so that onStart of a later instance can reconnect to the same device.
			appPrefs.storeString("last_device_address", last_device_address);
		}
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		// clear the static reference if it still points to this instance
		synchronized(CDP2RemoteMainActivity.class) {
			if (_instance == this) {
				_instance=null;
			}
		}
		if (netServiceManager != null) {
			netServiceManager.destroy();
		}
		// From here on onCreateDialog returns null for every id.
		terminating=true;
		
		// The loop must be removed before device is set to null, otherwise the next tick would
		// call updateUI on a null status.
		handler.removeCallbacks(updateUIStatusTask);
		device = null;
		super.onDestroy();
		Log.d(TAG, "onDestroy finished");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Builder alertDialog;
		Log.v(TAG, "onCreateDialog "+id);
		if (terminating == true) {
			dialog = null;
		} else {
			switch(id) {
			// Not cancellable, so only the buttons close it; Reconnect opens the device browser to
			// pick a device.
			case DIALOG_NO_CONNECTION_ID:
				Log.d(TAG, "DIALOG No Connection. START");
				try {
					alertDialog = new AlertDialog.Builder(this);
					alertDialog
					.setMessage(R.string.dialog_no_connection)
					.setCancelable(false)
					.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							browseNetDevices();
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					dialog = alertDialog.create();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				break;
			// Reconnect asks the manager to reconnect instead of opening the browser.
			case DIALOG_CONNECTION_LOST_ID:
				Log.d(TAG, "DIALOG Connection Lost. START");
				try {
					alertDialog = new AlertDialog.Builder(this);
					alertDialog
					.setMessage(R.string.dialog_connection_lost)
					.setCancelable(false)
					.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							netServiceManager.reconnect();
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					dialog = alertDialog.create();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
				Log.d(TAG, "DIALOG Connection Lost.");
				break;
			// No dialog is built for this id, so dialog stays null.
			case DIALOG_CONNECTION_ERROR_ID:
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main_options, menu);
		} catch (Exception e) {
			Log.e(TAG, "ERROR: " + e.getMessage());
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, so changing test_mode in Preferences shows or hides
		// both items without recreating the menu.
		MenuItem itemTest = menu.findItem(R.id.itemTest);
		MenuItem itemBrowser = menu.findItem(R.id.itemBrowser);
		
		if (appPrefs.test_mode == true) {
			itemTest.setVisible(true);
			itemBrowser.setVisible(true);
		} else {
			itemTest.setVisible(false);
			itemBrowser.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.item1:
			try {
				Intent myIntent = new Intent(this, PrefsActivity.class);
				startActivity(myIntent);
			} catch (Exception e) {
				Log.w(TAG, "error: " + e.toString());
			}
			handled=true;
			break;
		case R.id.item2:
			browseNetDevices();
			handled=true;
			break;
		case R.id.item3:
			try {
				// Network status is refreshed before the About screen opens.
				netServiceManager.updateNetStatus();
				Intent myIntent = new Intent(this, AboutActivity.class);
				startActivity(myIntent);
			} catch (Exception e) {
				Log.w(TAG, "Error: "+e.toString());
			}
			handled=true;
			break;
		case R.id.item4:
			try {
				Intent myIntent = new Intent(this, HelpActivity.class);
				startActivity(myIntent);
			} catch (Exception e) {
				Log.w(TAG, "error: "+e.toString());
			}
			handled=true;
			break;
		case R.id.itemBrowser:
			// Opens the session's address over http in an external viewer; nothing happens when
			// there is no session address or it is empty.
			String addr = netServiceManager.getSessionAddress();
			if (addr != null  && !addr.isEmpty()) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + addr));
				startActivity(browserIntent);
			}
			handled=true;
			break;
		case R.id.itemTransfer:
			Intent intent = new Intent(this, StorageActivity.class);
			startActivity(intent);
			handled=true;
			break;
		case R.id.itemTest:
			Intent myIntent = new Intent(this, TestActivity.class);
			startActivity(myIntent);
			handled=true;
			break;
		default: 
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	// BUTTON ACTIONS
	public void browseNetDevices() {
		Log.d(TAG, "browseNetDevices()");
		Intent device_browser_intent = new Intent(this, DeviceBrowserActivity.class);
		device_browser_intent.putExtra("last_device_address", last_device_address);
		startActivityForResult(device_browser_intent, ACTIVITY_DEVICEBROWSER_ID);
	}
	
	/**
	 * The open*Dialog methods start one activity each from the application context; they are
	 * called from onNetServiceEvent when the device reports that a screen of that type opened.
	 */
	public void openListDialog() {
		Log.v(TAG, "+ openListDialog");
		Intent genericListDialogIntent = new Intent(getApplicationContext(), GenericListActivity.class);
		startActivity(genericListDialogIntent);
	}
	
	public void openDialog()
	{
		Log.v(TAG, "+ openDialog");
		Intent intent = new Intent(getApplicationContext(), GenericDialogActivity.class);
		// NEW_TASK together with MULTIPLE_TASK starts the dialog activity in a new task on each
		// call.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		startActivity(intent);
	}
	
	public void openValueDialog() {
		Log.v(TAG, "+ openValueDialog");
		Intent genericValueDialogIntent = new Intent(getApplicationContext(), GenericValueActivity.class);
		startActivity(genericValueDialogIntent);
	}
	
	public void openProgressDialog()
	{
		Log.v(TAG, "+ openProgressDialog");
		Intent intent = new Intent(getApplicationContext(), GenericProgressActivity.class);
		startActivity(intent);
	}
	
	public void openStringDialog()
	{
		Log.v(TAG, "+ openStringDialog");
		Intent intent = new Intent(getApplicationContext(), GenericStringActivity.class);
		startActivity(intent);
	}
	
	public void openDateDialog()
	{
		Log.v(TAG, "+ openDateDialog");
		Intent intent = new Intent(getApplicationContext(), GenericDateActivity.class);
		startActivity(intent);
	}
	
	public void openTimeDialog()
	{
		Log.v(TAG, "+ openTimeDialog");
		Intent intent = new Intent(getApplicationContext(), GenericTimeActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Decides which dialogs should be launched.
	 */
	public void onNetServiceClose(NetErrorCode errCode) {
		switch (errCode) {
		case DEVICE_NO_CONNECTION:
			showDialog(DIALOG_NO_CONNECTION_ID);
			break;
		case DEVICE_LOST_CONNECTION:
			showDialog(DIALOG_CONNECTION_LOST_ID);
			break;
		default:
			showDialog(DIALOG_CONNECTION_ERROR_ID);
			break;
		}
		pendingUserAction=UserAction.ACT_NONE;
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btnPlayMedium:
			// The expression buttons use 0 for soft, 1 for medium and 2 for deep, the same values
			// updateUI checks when coloring them.
			setPlaybackExpression(1);
			break;
		case R.id.btnPlaySoft:
			setPlaybackExpression(0);
			break;
		case R.id.btnPlayDeep:
			setPlaybackExpression(2);
			break;
		case R.id.btnPlay:
			netServiceManager.enqueueCommandRequest(CMD_PLAY, null);
			break;
		case R.id.btnStop:
			netServiceManager.enqueueCommandRequest(CMD_STOP, null);
			break;
		case R.id.btnSources:
			Log.d(TAG, "Show sources list");
			// The list is not opened here; onNetServiceEvent starts SourcesListActivity when
			// MSG_SOURCES_READY arrives and pendingUserAction still matches.
			netServiceManager.enqueueCommandRequest(CMD_REFRESH_SOURCES, null);
			pendingUserAction = UserAction.ACT_SOURCES;
			break;
		case R.id.btnPlaylist:
			Log.d(TAG, "Show playlist");
			netServiceManager.enqueueCommandRequest(CMD_REFRESH_ALBUM, null);
			pendingUserAction = UserAction.ACT_PLAYLIST;
			break;
		case R.id.btnOptions:
			Log.d(TAG, "Show player options");
			frameOptions.setVisibility(View.VISIBLE);
			break;
		case R.id.btnMenu:
			// Close any opened menu dialog
			netServiceManager.enqueueCommandRequest(CMD_PRESS_EXIT, null);
			// Queued after the exit command, so the menu opens after any open menu dialog has been
			// closed.
			netServiceManager.enqueueCommandRequest(CMD_OPEN_MENU, null);
			break;
		case R.id.frameOptions:
			frameOptions.setVisibility(View.GONE);
			break;
		case R.id.btnEject:
			Log.d(TAG, "Eject CD.");
			frameOptions.setVisibility(View.GONE);
			// The two key codes are sent in this order.
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "11");
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "30");
			break;
		case R.id.btnLock:
			Log.d(TAG, "Lock");
			frameOptions.setVisibility(View.GONE);
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "50");
			break;
		case R.id.btnMidiIOOutputLxr:
			// Chooses the opposite of the last reported value: 0 sends "1", and any other value
			// sends "0".
			netServiceManager.enqueueCommandRequest(CMD_SET_MIDIIO_OUTPUT_LXR, (device.midiIOOutputLxr == 0 ? "1":"0"));
			break;
		case R.id.btnRadio:
			frameOptions.setVisibility(View.GONE);
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "87");
			break;
		case R.id.btnRecord:
			Log.d(TAG, "Record");
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "29");
			break;
		case R.id.btnPrev:
			netServiceManager.enqueueCommandRequest(CMD_PREV_SONG, null);
			break;
		case R.id.btnPause:
			netServiceManager.enqueueCommandRequest(CMD_PAUSE, null);
			break;
		case R.id.btnNext:
			netServiceManager.enqueueCommandRequest(CMD_NEXT_SONG, null);
			break;
		case R.id.btnRepeat:
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "24");
			break;
		case R.id.btnShuffle:
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "23");
			break;
		}
	}
	
	/**
	 * The difference is the current value minus the target. Below zero, "63" is sent once per
	 * step; above zero, "64" is sent once per step. For example, going from 0 to 2 gives -2 and
	 * sends "63" twice. A difference of 0, or any value outside -2..2, sends nothing.
	 */
	void setPlaybackExpression(int expression) {
		int exp_difference = device.playbackExpression - expression;
		Log.d(TAG, "Set playback expression from "+device.playbackExpression+" to "+expression);
		switch (exp_difference) {
		case -2: // two steps: falls through to send the key twice
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "63");
		case -1:
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "63");
			break;
		case 2: // two steps: falls through to send the key twice
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "64");
		case 1:
			netServiceManager.enqueueCommandRequest(CMD_KEYPRESS, "64");
			break;
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar slider, int pos, boolean userAction) {
		if (userAction == true) {
			if (slider.getId() == R.id.sliderVolume) {
				// The slider is inverted, with position 0 giving the maximum: position 25 with a
				// maximum of 80 gives 75 * 80 / 100 = 60, and integer division truncates.
				int volume = (100 - pos) * device.volumeMasterMax / 100;
				netServiceManager.enqueueCommandRequest(CMD_SET_VOLUME_MASTER, Integer.toString(volume));
			}
			if (slider.getId() == R.id.sliderAccompaniment) {
				int volume = (100 - pos) * device.volumeAccompanimentMax / 100;
				netServiceManager.enqueueCommandRequest(CMD_SET_VOLUME_ACCOMP, Integer.toString(volume));
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	void updateUI() {
		updateUI(false);
	}
	
	/**
	 * The text labels are set on every call, while icons, colors and sliders are redrawn only when
	 * the device flags a change or a full update is requested, after which the flag is cleared.
	 */
	void updateUI(boolean fullUpdate) {
		if (device.isConnected == true) {
			String song;
			// A song number is prefixed only when it is above 0, as in "#3 Title"; otherwise only
			// the title is shown.
			if (device.currentSongNum > 0) {
				song = "#" + device.currentSongNum + " ";
			} else {
				song = "";
			}
			song += device.currentSongTitle;
			lbTime.setText(device.currentSongTime);
			lbSong.setText(song);
			lbArtist.setText(device.currentSongArtist);
			
			// This is the inverse of the mapping in onProgressChanged: volume 60 of maximum 80
			// gives (80 - 60) * 100 / 80 = 25.
			int volSliderPos = (device.volumeMasterMax - device.volumeMaster) * 100 / device.volumeMasterMax;
			int accSliderPos = (device.volumeAccompanimentMax - device.volumeAccompaniment) * 100 / device.volumeAccompanimentMax;
			
			if ((device.needUIUpdate == true) || (fullUpdate == true)) {
				if (device.shuffleStatus == 1) {
					btnShuffle.setImageResource(R.drawable.icon_shuffle_1);
				} else {
					btnShuffle.setImageResource(R.drawable.icon_shuffle);
				}
				// A repeat value outside 0..2 leaves the icon unchanged, and the same holds for
				// unlisted playback states and expressions.
				switch (device.repeatStatus) {
				case 0: btnRepeat.setImageResource(R.drawable.icon_repeat); break;
				case 1: btnRepeat.setImageResource(R.drawable.icon_repeat_1); break;
				case 2: btnRepeat.setImageResource(R.drawable.icon_repeat_2); break;
				}
				switch (device.playbackStatus) {
				case PLAYBACK_STOPPED:
					btnPlay.setImageResource(R.drawable.icon_play);
					btnPause.setImageResource(R.drawable.icon_pause);
					btnStop.setImageResource(R.drawable.icon_stop_1);
					break;
				case PLAYBACK_PAUSED:
					btnPlay.setImageResource(R.drawable.icon_play);
					btnPause.setImageResource(R.drawable.icon_pause_1);
					btnStop.setImageResource(R.drawable.icon_stop);
					break;
				case PLAYBACK_PLAYING:
					btnPlay.setImageResource(R.drawable.icon_play_1);
					btnPause.setImageResource(R.drawable.icon_pause);
					btnStop.setImageResource(R.drawable.icon_stop);
					break;
				}
				int normalColor = getResources().getColor(R.color.text_color);
				int activeColor = getResources().getColor(R.color.text_active_color);
				switch (device.playbackExpression) {
				case 0:
					btnPlaySoft.setTextColor(activeColor);
					btnPlayMedium.setTextColor(normalColor);
					btnPlayDeep.setTextColor(normalColor);
					break;
				case 1:
					btnPlaySoft.setTextColor(normalColor);
					btnPlayMedium.setTextColor(activeColor);
					btnPlayDeep.setTextColor(normalColor);
					break;
				case 2:
					btnPlaySoft.setTextColor(normalColor);
					btnPlayMedium.setTextColor(normalColor);
					btnPlayDeep.setTextColor(activeColor);
					break;
				}
				if (device.midiIOOutputLxr == 0) {
					btnMidiIOOutputLxr.setActivated(false);
					btnMidiIOOutputLxr.setTextColor(normalColor);
				} else {
					btnMidiIOOutputLxr.setActivated(true);
					btnMidiIOOutputLxr.setTextColor(activeColor);
				}
				sliderVolume.setProgress(volSliderPos);
				sliderAccompaniment.setProgress(accSliderPos);
				// Cleared so the 100 ms ticks skip this block until the status reports another
				// change.
				device.needUIUpdate = false;
			}
		} else {
			// While disconnected only the labels change, and the icons keep their last drawn
			// state.
			lbTime.setText("-:--");
			lbSong.setText(R.string.no_connection);
			lbArtist.setText("");
		}
	}
	
	@Override
	public void onNetServiceEvent(NetServiceManager manager, int what, Object payload) {
		if (what == NetServiceManager.EVENT_SESSION_INIT_ERROR) {
			// An init error opens the browser only for a non-test attempt, while no session
			// exists, and when the failing host is the last used address.
			ConnectionInitiatorThread cit = (ConnectionInitiatorThread)payload;
			if (cit != null) {
				if (cit.isTest() == false) {
					if (netServiceManager.getSession() == null) {
						Log.w(TAG, "EVENT_SESSION_ERROR host:"+cit.getHostAddress().getHostAddress());
						if (last_device_address != null) {
							if (last_device_address.equals(cit.getHostAddress().getHostAddress())) {
								// Last used device is unreachable: let the user pick another one
								browseNetDevices();
							}
						}
					}
				}
			}
		}
		if (what == NetServiceManager.EVENT_SESSION_OPENED) {
			Log.i(TAG, "EVENT_SESSION_OPENED");
			// Remembers the address of the opened session so that onStop can persist it.
			last_device_address = manager.getSessionAddress();
		}
		if (what == NetServiceManager.EVENT_SESSION_CLOSED) {
			Log.i(TAG, "EVENT_SESSION_CLOSED");
		}
		if (what == NetServiceManager.EVENT_SESSION_TERMINATED) { // connection closed with an error code
			onNetServiceClose( (NetErrorCode) payload);
		}
		if (what == FcdSessionThread.MSG_SOURCES_READY) {
			Log.d(TAG, "Handler handleMessage: MSG_SOURCES_READY");
			if (progressDialog != null) {
				if (progressDialog.isShowing() == true) {
					progressDialog.dismiss();
				}
			}
			// The pending check stops a refresh the user did not ask for from opening the list;
			// then only the progress dialog is dismissed.
			if (pendingUserAction == UserAction.ACT_SOURCES) {
				Intent sourcesIntent = new Intent(_instance, SourcesListActivity.class);
				_instance.startActivityForResult(sourcesIntent, ACTIVITY_SOURCES_ID);
				pendingUserAction = UserAction.ACT_NONE;
			}
		}
		if (what == FcdSessionThread.MSG_ALBUM_READY) {
			Log.d(TAG, "Handler handleMessage: MSG_ALBUM_READY");
			if (progressDialog != null) {
				if (progressDialog.isShowing() == true) {
					progressDialog.dismiss();
				}
			}
			if (pendingUserAction == UserAction.ACT_PLAYLIST) {
				Intent playlistIntent = new Intent(_instance, PlaylistActivity.class);
				_instance.startActivityForResult(playlistIntent, ACTIVITY_PLAYLIST_ID);
				pendingUserAction = UserAction.ACT_NONE;
			}
		}
		if (what == FcdSessionThread.MSG_WAIT_FOR_DATA) {
			Log.d(TAG, "Handler handleMessage: MSG_WAIT_FOR_DATA");
			if (progressDialog != null) {
				// Shown on every such message; cancelling it calls resetWaitForData.
				progressDialog.show();
			}
		}
		if (what == NetServiceManager.EVENT_SESSION_STATUS_UPDATE) {
			FcdSessionEvent event = (FcdSessionEvent)payload;
			switch (event.eventType) {
			// These state changes redraw at once rather than waiting for the next tick, and icons
			// and sliders change only if device.needUIUpdate is set.
			case STAT_VOLUME_MASTER_CHANGED:
			case STAT_VOLUME_ACCOMP_CHANGED:
			case STAT_PLAY_EXPRESS_CHANGED:
			case STAT_PLAYSTAT_CHANGED:
			case STAT_SOURCESTAT_CHANGED:
			case STAT_POWER_STAT_CHANGED:
			case STAT_REPEAT_CHANGED:
			case STAT_SHUFFLE_CHANGED:
			case STAT_SONGNAME_CHANGED:			
			case STAT_SONGNUMBER_CHANGED:		
			case STAT_SONGTIME_CHANGED:			
			case STAT_MUTED_CHANGED:
			case STAT_PLAYLIST_CHANGED:
			case STAT_SOURCE_CHANGED:
			case STAT_MIDI_IO_OUTPUT_LXR:
				updateUI();
				break;
				
			case STAT_UI_SCREEN_MAIN_OPENED:
				// When the device returns to its main screen, any open progress activity is
				// closed.
				if (GenericProgressActivity._instance != null) {
					GenericProgressActivity._instance.finish();
				}
				break;
				
			case STAT_UI_LIST_OPENED:
				Log.d(TAG, "EVENT_SESSION_STATUS_UPDATE - STAT_UI_LIST_OPENED");
				openListDialog();
				break;
				
			case STAT_UI_DIALOG_OPENED:
				openDialog();
				break;
				
			case STAT_UI_DIALOG_PROGRESS_OPENED:
				Log.w(TAG, "STAT_UI_DIALOG_PROGRESS_OPENED");
				// Only one progress activity is kept: the first event opens it and later events
				// refresh the open instance.
				if (GenericProgressActivity._instance == null) {
					openProgressDialog();
				} else {
					GenericProgressActivity._instance.updateProgressData();
				}
				break;
				
			case STAT_UI_DIALOG_VALUE_OPENED:
				openValueDialog();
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
				
			default:
				// Event types not listed above are only logged.
				Log.d(TAG, "EVENT_SESSION_STATUS_UPDATE eventType:"+event.eventType);
				break;
			}
		}
	}
	
}
