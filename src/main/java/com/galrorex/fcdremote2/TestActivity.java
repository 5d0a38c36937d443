/*
 * Small playback panel: play and stop buttons queue CMD_PLAY and CMD_STOP through the shared
 * NetServiceManager, and the button icons and song line are redrawn from the shared DeviceStatus.
 * Manager events are received only between onStart and onStop, and the panel redraws on each
 * session status update and once at start, so it also reflects changes made while it was not
 * listening.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

public class TestActivity extends Activity implements View.OnClickListener,
		NetServiceManager.OnNetServiceEventListener {
	private static final String TAG = "TestActivity";

	ImageButton btnPlay;
	ImageButton btnStop;
	TextView textSongInfo;

	NetServiceManager netServiceManager = null;
	DeviceStatus deviceStatus = null;

	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_test);

		netServiceManager = NetServiceManager.getInstance();
		deviceStatus = DeviceStatus.getInstance();

		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);

		btnStop = (ImageButton) findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);

		textSongInfo = (TextView) findViewById(R.id.textSongInfo);

	}

	@Override
	protected void onStart() {
		super.onStart();

		netServiceManager.registerListener(this);
		updateUI();
	}

	@Override
	protected void onStop() {
		super.onStop();

		netServiceManager.unregisterListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStop:
			netServiceManager.enqueueCommandRequest(
					FcdSessionThread.DeviceCommand.CMD_STOP, null);
			break;
		case R.id.btnPlay:
			netServiceManager.enqueueCommandRequest(
					FcdSessionThread.DeviceCommand.CMD_PLAY, null);
			break;
		default:
			break;

		}
	}

	/**
	 * Events other than EVENT_SESSION_STATUS_UPDATE are ignored.
	 */
	@Override
	public void onNetServiceEvent(NetServiceManager manager, int what, Object obj) {
		// session status events
		if (what == NetServiceManager.EVENT_SESSION_STATUS_UPDATE) {
			updateUI();
		}
	}

	/**
	 * Each known playback state sets both button icons; any other state leaves them as they were,
	 * but the song line is still refreshed. The line is number then title, e.g. 3 and "Intro" show
	 * "3 Intro".
	 */
	private void updateUI() {
		switch (deviceStatus.playbackStatus) {
		case PLAYBACK_STOPPED:
			btnPlay.setImageResource(R.drawable.icon_play);
			btnStop.setImageResource(R.drawable.icon_stop_1);

			break;
		case PLAYBACK_PAUSED:
			btnPlay.setImageResource(R.drawable.icon_play);
			btnStop.setImageResource(R.drawable.icon_pause_1);
			break;
		case PLAYBACK_PLAYING:
			btnStop.setImageResource(R.drawable.icon_pause);
			btnPlay.setImageResource(R.drawable.icon_play_1);

			break;
		default:
			break;
		}

		textSongInfo.setText(deviceStatus.currentSongNum + " "
				+ deviceStatus.currentSongTitle);
	}

}
