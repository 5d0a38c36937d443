/*
 * Holds a shared snapshot of network facts: Wi-Fi state and identifiers, local and device
 * addresses, and byte counters. updateNetStatus fills the Wi-Fi fields and tx counters, and
 * setUpdated stamps wall-clock milliseconds.
 */
package com.galrorex.android.net.fcd;

import java.net.InetAddress;

/**
 * Important network status info
 */
public class NetworkStatus {
	private static final String TAG = "NetworkStatus";

	
	private static NetworkStatus _instance = null;
	
	public static synchronized NetworkStatus getInstance() {
		// The constructor stores the instance, so only the first call creates one.
		return (_instance != null) ? _instance : new NetworkStatus();
	} 
	
	private NetworkStatus() {
		_instance = this;
	}
	
	public boolean wifi_enabled = false;
	public String BSSID = null;
	public String SSID = null;
	
	public InetAddress control_ip = null;
	public InetAddress device_ip = null;

	public long rxCmdBytes = 0;
	public long rxStatusBytes = 0;
	public long txCmdBytes = 0;
	public long txStatusBytes = 0;
	
	public long updated = 0; // use setUpdated() to set this
	public void setUpdated() {
		this.updated = System.currentTimeMillis();
	}
}
