/*
 * Checks a remote URL for update metadata, downloads the announced package through the system
 * DownloadManager, and hands each stage to a listener or to UpdateActivity. requestRemoteInfo runs
 * CheckUpdateAsyncTask, whose text UpdateInfo.fromJSON parses before onVersionDataReceived checks
 * it against UpdateSettings. requestDownloadUpdate enqueues the APK and registers
 * broadcastReceiver; when the matching download completes, validateDownloadedFile checks it and
 * onUpdateDownloaded delivers it. The fields info and download_id carry state from the request to
 * the broadcast, so a download must be requested through this manager before its completion can be
 * recognised.
 */
package com.galrorex.android.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.galrorex.android.log.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateManager {
	private static final String TAG = "UpdateManager";

	private static UpdateManager _instance = null;

	private Context context;
	private final UpdateSettings settings;
	private IUpdateManagerListener listener;
	private DownloadManager dm;
	private UpdateInfo info;

	/**
	 * Id of the download this manager waits for; it is 0 until enqueue returns, and the receiver
	 * ignores completions with any other id.
	 */
	private long download_id = 0;

	public UpdateManager(UpdateSettings data) {
		this.context = data.context;
		this.settings = data;

		// Each construction replaces the shared instance, so getInstance returns the newest
		// manager, or null before any exists.
		_instance = this;
		this.dm = (DownloadManager) this.context
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public static UpdateManager getInstance() {
		if (_instance != null && _instance instanceof UpdateManager) {
			return _instance;
		}
		return null;
	}

	public void setListener(IUpdateManagerListener l) {
		this.listener = l;
	}

	public void removeListener(IUpdateManagerListener l) {
		if (this.listener == l)
			this.listener = null;
	}

	/**
	 * @return the settings
	 */
	public UpdateSettings getUpdateSettings() {
		return settings;
	}

	public UpdateInfo getUpdateInfo() {
		return info;
	}

	/**
	 * Request remote package info
	 */
	public void requestRemoteInfo() {

		CheckUpdateAsyncTask checkTask = new CheckUpdateAsyncTask();
		// The GET runs off the main thread; its parsed result comes back through
		// onVersionDataReceived, as null on any failure.
		checkTask.execute(settings.checkUrl);
	}

	public void onVersionDataReceived(UpdateInfo updateInfo) {

		// Stored before any check, so getUpdateInfo returns even a rejected or null result.
		this.info = updateInfo;

		if (updateInfo != null) {

			if (settings.validatePackageName) {
				// With package validation on, a missing or different package name ends the flow
				// here without notifying anyone.
				if (updateInfo.packageName == null || !updateInfo.packageName.equals(settings.appPackageName)) {
					Log.w(TAG, "Invalid package name for update.");
					return;
				}
			}
			
			if (settings.validateApiVersion) {
				// A required API level above the device's ends the flow; a reply without
				// min_sdk_version leaves 0 and passes.
				if (updateInfo.minSdkVersion == -1 || updateInfo.minSdkVersion > Build.VERSION.SDK_INT) {
					Log.w(TAG,"Invalid system API version. req:"+updateInfo.minSdkVersion +" detected:"+Build.VERSION.SDK_INT);
					return;
				}
			}
			
			//validate version code
			if (updateInfo.versionCode > settings.appVersionCode){
				
				// Only a remote versionCode strictly above appVersionCode reaches here, so remote
				// 12 against local 12 takes the else branch.
				if (listener != null) {
					listener.onUpdateAvailable(this, updateInfo);
				}else{
					// Without a listener, UpdateActivity is started; FLAG_ACTIVITY_NEW_TASK allows
					// the start from a context that is not an Activity.
					Intent i = new Intent(context, UpdateActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("update_action_type", "update_available");
					context.startActivity(i);
				}
			}else{
				// A set listener is told through the same onUpdateAvailable callback even when
				// nothing is newer, so it must compare versions itself; no activity starts here.
				Log.d(TAG, "onVersionDataReceived Nothing to update. Remote:"+updateInfo.versionCode+" Local:"+settings.appVersionCode);
				if (listener != null)
					listener.onUpdateAvailable(this, updateInfo);
				
			}
		}
	}

	public void requestDownloadUpdate(UpdateInfo updateInfo) {
		DownloadManager.Request req = new DownloadManager.Request(
				Uri.parse(updateInfo.apkURL));

		// The checksum check in validateDownloadedFile reads this field, so it must describe the
		// package being downloaded.
		this.info = updateInfo;

		// Registered before enqueue so the completion broadcast cannot arrive unheard;
		// onUpdateDownloaded unregisters it on success, and the receiver unregisters itself on
		// failure.
		context.registerReceiver(broadcastReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		download_id = dm.enqueue(req);
	}

	public void onUpdateDownloaded(String uri){
		
		context.unregisterReceiver(broadcastReceiver);
		
		if (listener != null)
			listener.onUpdateDownloaded(this, this.info, uri);
		
		
		// The activity starts whether or not a listener exists, unlike the update-available path.
		Intent i = new Intent(context, UpdateActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("update_action_type", "update_downloaded");
		i.putExtra("update_file_uri", uri);
		context.startActivity(i);	
		
		
	}

	
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Defaults to 0 when the extra is absent.
			long dwId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			Log.d(TAG, "Receiver onReceive ACTION:" + intent.getAction()
					+ " id:" + dwId);

			// Completions of unrelated downloads share this action, hence the id match.
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					&& dwId == download_id) {

				Log.d(TAG, "Receiver onReceive Download completed.");
				String uri = validateDownloadedFile(dwId);
				if (uri != null) {
					Log.i(TAG, "validateDownloadedFile OK id:" + dwId);
					onUpdateDownloaded(uri);
				} else {
					Log.w(TAG, "validateDownloadedFile FAILED id:" + dwId);
					UpdateManager.this.context.unregisterReceiver(this);
				}
			}
		}

	};

	private String validateDownloadedFile(long dId) {

		String s = null;

		DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(dId);
		Cursor c = dm.query(q);

		// No row for the id leaves s null.
		if (c.moveToFirst()) {

			int status = c.getInt(c
					.getColumnIndex(DownloadManager.COLUMN_STATUS));

			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				// This is the local path of the finished file. With checksum validation on, a
				// mismatch resets it to null so the receiver reports failure.
				s = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				if (s != null && settings.validateFileChecksum
						&& !verifyChecksum(s, info)) {
					Log.w(TAG, "Download checksum mismatch id:" + dId);
					s = null;
				}
			} else {
				int reason = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_REASON));
				Log.d(TAG, "Download not correct, status [" + status
						+ "] reason [" + reason + "]");
			}
		}
		// Closed on every path through the method.
		c.close();

		return s;
	}

	private static boolean verifyChecksum(String filePath, UpdateInfo updateInfo) {
		// With no hash or hash type in the update info the check fails, so turning on
		// validateFileChecksum rejects any update that lacks them.
		if (updateInfo == null || updateInfo.hashCode == null || updateInfo.hashType == null)
			return false;
		InputStream in = null;
		try {
			// hashType goes straight to MessageDigest.getInstance, so it must be a standard name
			// such as SHA-256; an unknown name returns false.
			MessageDigest md = MessageDigest.getInstance(updateInfo.hashType);
			in = new FileInputStream(filePath);
			byte[] buf = new byte[8192];
			int n;
			// Reads in 8 KB chunks so the whole package never has to sit in memory.
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) {
				// The mask after the shift undoes sign extension: byte 0xF3 is -13, -13 >> 4 is -1
				// and -1 & 0xF is 15, giving 'f', then -13 & 0xF gives '3'.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			// The lowercase hex digest is compared with the trimmed expected value, ignoring case,
			// so an uppercase or padded hash still matches.
			return hex.toString().equalsIgnoreCase(updateInfo.hashCode.trim());
		} catch (NoSuchAlgorithmException e) {
			Log.w(TAG, "Unsupported hash type " + updateInfo.hashType);
			return false;
		} catch (IOException e) {
			Log.w(TAG, "Checksum read failed " + e.getMessage());
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Utility method that starts the installation of a downloaded package.
	 */
	public static void install(Context context, String filePath) {
		Log.d(TAG, "install update:" + filePath);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + filePath),
				"application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private class CheckUpdateAsyncTask extends AsyncTask<String, Integer, Object> {
 
        @Override
        protected Object doInBackground(String... args) {
        	
        	Object res = null;
        	
			// Exactly one URL argument is expected; anything else yields null.
			if (args.length != 1)
				return res;

			String url = args[0];

			HttpClient httpClient = new DefaultHttpClient();

			try {

				HttpGet req = new HttpGet(url);

				HttpResponse httpResponse = httpClient.execute(req);

				StatusLine statusLine = httpResponse.getStatusLine();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

					HttpEntity entity = httpResponse.getEntity();

					long length = entity.getContentLength();

					// Only bodies with a declared length of 1 to 2047 bytes are read; an unknown
					// length, reported as a negative value such as for chunked replies, is
					// rejected.
					if (length > 0 && length < 2048) {

						InputStream content = entity.getContent();

						BufferedReader reader = new BufferedReader(
								new InputStreamReader(content));

						StringBuilder str = new StringBuilder();
						String line;

						// readLine drops line breaks, so the joined text is the body without
						// newlines, which the JSON parser accepts.
						while ((line = reader.readLine()) != null) {
							str.append(line);
						}

						res = str.toString();
						
					} else {
						Log.d(TAG, "CheckUpdate Invalid content length " + length);
					}
				} else {
					Log.w(TAG, "CheckUpdate failed " + statusLine.getStatusCode() + ":" + statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				Log.w(TAG, "CheckUpdate failed " + e.getMessage());
			} catch (IOException e) {
				Log.w(TAG, "CheckUpdate failed " + e.getMessage());
			} finally {
				// Releases the client's connections on success and on every error.
				httpClient.getConnectionManager().shutdown();
			}
        	
        	return res;
        }

        @Override
        protected void onPostExecute(Object result) {
        	
        	//Always in UIThread
        	super.onPostExecute(result);
        	
        	UpdateInfo inf = null;
        	
        	Log.v(TAG, "onPostExecute RES:"+result);
        	
        	if (result != null){
				// The cast holds because doInBackground returns only null or a String.
				inf = UpdateInfo.fromJSON((String)result);
        	}

        	// Called even with null, which clears any previously stored info.
        	onVersionDataReceived(inf);
        }
    }
}
