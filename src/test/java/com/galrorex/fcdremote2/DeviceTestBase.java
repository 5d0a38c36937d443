package com.galrorex.fcdremote2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.galrorex.android.net.fcd.DeviceStatus;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.PlayerDeviceStub;

/**
 * Runs the player device stand-in on 127.0.0.1 with a copy of stubs/data, and plays the host's
 * part: Robolectric's Wi-Fi gets the address 127.0.0.1.
 */
public abstract class DeviceTestBase extends AppTestBase {
	/**
	 * The folder is made and deleted around each test, so one test's changes to the data never
	 * reach the next.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected PlayerDeviceStub device;
	protected ActivityController<CDP2RemoteMainActivity> mainController;

	@Before
	public void startDevice() throws Exception {
		device = new PlayerDeviceStub(InetAddress.getByName("127.0.0.1"), copyOf("stubs/data", temp.newFolder("data")));
		device.start();
		wifiOnLoopback();
	}

	/** The host's part: Robolectric's Wi-Fi has no address, so it gets 127.0.0.1. */
	static void wifiOnLoopback() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		info.setInetAddress(InetAddress.getByName("127.0.0.1"));
		info.setNetworkId(1);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/** The main screen, started with the stand-in as the last device, once its session is up. */
	protected CDP2RemoteMainActivity connectedMain() {
		// Update check off, licence accepted and singletons reset, so the main activity built
		// below is a fresh start that reads the stored preferences.
		acceptedStart(false);
		// This is stored after the reset in acceptedStart, so the new main screen connects to the
		// stub by itself, without the device browser.
		prefs().storeString("last_device_address", "127.0.0.1");
		mainController = Robolectric.buildActivity(CDP2RemoteMainActivity.class).setup();
		CDP2RemoteMainActivity main = mainController.get();
		// Both conditions must hold: the flag alone, and the stub having received some command
		// containing the "rid" key.
		waitFor("the session", () -> DeviceStatus.getInstance().isConnected && received("\"rid\""));
		// Tests read song labels and the playlist straight away, so this waits until the label has
		// left the no-connection text and the songs have arrived.
		waitFor("the song label and the album", () -> !label(main, R.id.lbSong).equals(main.getString(R.string.no_connection))
				&& !DeviceStatus.getInstance().playlist.songs.isEmpty());
		return main;
	}

	/**
	 * A substring test over every command received so far, so a key or a full JSON command both
	 * match.
	 */
	protected boolean received(String part) {
		for (String c : device.received())
			if (c.contains(part))
				return true;
		return false;
	}

	protected void waitReceived(String part) {
		waitFor(part, () -> received(part));
	}

	protected static String label(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
