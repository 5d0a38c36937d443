package com.galrorex.android.update;

/**
 * Receives the results of UpdateManager's check and download.
 */
public interface IUpdateManagerListener {
	void onUpdateError(UpdateManager manager);

	void onUpdateAvailable(UpdateManager manager, UpdateInfo info);

	void onUpdateDownloaded(UpdateManager manager, UpdateInfo info, String file_uri);
}
