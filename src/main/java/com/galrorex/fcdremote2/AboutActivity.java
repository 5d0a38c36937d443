/*
 * Shows the current connection details from the shared NetworkStatus instance and offers four
 * buttons: open the changelog, open the application log, send a crash report, and check for an
 * update. The update check asks the shared UpdateManager for remote version info and registers
 * this activity as its listener; onUpdateAvailable then either opens UpdateActivity or shows a
 * toast. The listener registration is dropped again in onStop.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.net.fcd.NetworkStatus;
import com.galrorex.android.update.IUpdateManagerListener;
import com.galrorex.android.update.UpdateActivity;
import com.galrorex.android.update.UpdateInfo;
import com.galrorex.android.update.UpdateManager;

public class AboutActivity extends Activity
	implements View.OnClickListener, IUpdateManagerListener
{
	private static final String TAG = "AboutActivity";
	
	NetworkStatus netStatus;
	TextView txtNetworkInfo;
	Button btnChangelog;
	Button btnApplog;
	Button btnACRA;
	Button btnCheckUpdate;
	private UpdateManager updater;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		Log.v(TAG, "onCreate");
		
		// instances
		netStatus = NetworkStatus.getInstance();
		updater = UpdateManager.getInstance();
		Log.d(TAG, "netStatus instance");
		
		// get network info
		String my_ip = netStatus.control_ip != null ? netStatus.control_ip.getHostAddress() : getString(R.string.not_available);
		// Each address field falls back to the not-available string when NetworkStatus has no
		// value, so none of the four shows as null in the text.
		String device_ip = netStatus.device_ip != null ? netStatus.device_ip.getHostAddress() : getString(R.string.not_available);
		String bssid = netStatus.BSSID != null ? netStatus.BSSID : getString(R.string.not_available);
		String ssid = netStatus.SSID != null ? netStatus.SSID : getString(R.string.not_available);
		
		txtNetworkInfo = (TextView) findViewById(R.id.txtNetworkInfo);
		// The eight values are passed in this order: control address, SSID, BSSID, device address,
		// then received and sent byte counts for the command channel and for the status channel.
		String text = String.format(getString(R.string.about_network_info), my_ip, ssid, bssid, device_ip,
					netStatus.rxCmdBytes, netStatus.txCmdBytes,
					netStatus.rxStatusBytes, netStatus.txStatusBytes);
		
		// The formatted string is parsed as HTML, so markup in the resource is rendered rather
		// than shown literally.
		txtNetworkInfo.setText(Html.fromHtml(text));
		
		// get buttons
		btnACRA = (Button) findViewById(R.id.btnACRA);
		btnACRA.setOnClickListener(this);
		btnChangelog = (Button) findViewById(R.id.btnChangelog);
		btnChangelog.setOnClickListener(this);
		btnApplog  = (Button) findViewById(R.id.btnApplog);
		btnApplog.setOnClickListener(this);
		btnCheckUpdate = (Button) findViewById(R.id.btnCheckUpdate);
		btnCheckUpdate.setOnClickListener(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// remove listeners
		if (updater != null)
			updater.removeListener(this);
	}
	
	public void onClick(View v)
	{
		// Separate if blocks rather than else-if; a view equals at most one of the buttons, so
		// only one branch runs per click.
		if (v == btnChangelog)
		{
			Intent i = new Intent(this, ChangelogActivity.class);
			startActivity(i);
		}
		
		if (v == btnApplog)
		{
			Intent i = new Intent(this, ApplogActivity.class);
			startActivity(i);
		}
		
		if (v == btnACRA)
		{
			MyApplication.sendACRAReport();
		}
		
		if (v == btnCheckUpdate)
		{
			// try to request version info from server
			if (updater != null)
			{
				// The listener is registered on each press of the button, and onStop removes it
				// again.
				updater.requestRemoteInfo();
				updater.setListener(this);
			}
		}
	}

	/**
	 * Errors from the update check are ignored, so a failed check gives the user no message.
	 */
	@Override
	public void onUpdateError(UpdateManager manager)
	{
	}

	@Override
	public void onUpdateAvailable(UpdateManager manager, UpdateInfo info)
	{
		// start activity if update available to show more info
		if ((manager != null) && (manager.getUpdateSettings().appVersionCode < info.versionCode))
		{
			Intent i = new Intent(getApplicationContext(), UpdateActivity.class);
			// The intent is started from the application context, which Android allows only with
			// FLAG_ACTIVITY_NEW_TASK set.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("update_action_type", "update_available");
			startActivity(i);
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), "No update available.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onUpdateDownloaded(UpdateManager manager, UpdateInfo info, String file_uri)
	{
	}
}
