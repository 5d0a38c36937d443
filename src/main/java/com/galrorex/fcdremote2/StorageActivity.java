/*
 * Puts five fragments under action-bar tabs. Each tab's listener swaps its fragment into the
 * activity's content area when the tab is selected. The fragment instances are created once in
 * onCreate and shown again on every later selection.
 */
package com.galrorex.fcdremote2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Device storage, transfers and the server pages, one at a time under action-bar tabs.
 */
public class StorageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(bar, "Device", new FcdRemoteStorageFragment());
		addTab(bar, "Local", new LocalStorageFragment());
		addTab(bar, "Transfers", new TransfersFragment());
		addTab(bar, "Server", new ServerBrowserFragment());
		addTab(bar, "Server test", new ServerTestFragment());
	}

	private void addTab(ActionBar bar, String title, final Fragment fragment) {
		bar.addTab(bar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// The first tab added becomes the selected tab, so Device shows first. replace
				// removes whatever fragment was shown before, which is why unselect and reselect
				// do nothing.
				ft.replace(android.R.id.content, fragment);
			}

			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}
}
