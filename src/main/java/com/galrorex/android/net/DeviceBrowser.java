/*
 * Discovers devices that advertise a fixed mDNS service type on the Wi-Fi network and reports them
 * on the thread that created the browser. startDeviceSearch starts a daemon BrowserThread that
 * takes a multicast lock, creates JmDNS on the Wi-Fi address, listens for about two seconds or
 * until stopped, then tears everything down. The thread never touches shared state directly: each
 * event becomes a Message sent through the static uiHandler into handleMessage, which fills
 * devices and forwards events to the single listener. The constructor sets both the static
 * _instance and uiHandler.
 */
package com.galrorex.android.net;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.galrorex.android.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DeviceBrowser {
	public static class DeviceInfo {
		public String name;
		public InetAddress address;
		public int port;
		
		protected DeviceInfo(String dev_name, InetAddress addr, int dev_port) {
			name = dev_name;
			address = addr;
			port = dev_port;
		}
		
		@Override
		public String toString() {
			return name + " " + address.getHostAddress() + ":" + port;
		}
	}
	
	/**
	 * data is the new DeviceInfo for MSG_DEV_RESOLVED and null for the search and init lifecycle
	 * events.
	 */
	public interface DeviceBrowserListener {
		void onDeviceBrowserEvent(DeviceBrowser browser, int eventId, Object data);
	}
	
	/**
	 * Only MSG_DEV_RESOLVED changes devices in handleMessage; the lifecycle codes are just
	 * forwarded to the listener.
	 */
	public static final int MSG_DEV_ADDED = 1;
	public static final int MSG_DEV_RESOLVED = 2;
	public static final int MSG_DEV_REMOVED = 3;
	
	public static final int MSG_SEARCH_START = 16;
	public static final int MSG_SEARCH_STOP = 17;
	
	public static final int MSG_INIT_START = 18;
	public static final int MSG_INIT_STOP = 19;
	
	/**
	 * JmDNS invokes the ServiceListener callbacks on its own threads, so they post messages
	 * instead of editing devices.
	 */
	private class BrowserThread extends Thread implements ServiceListener {
		private static final String TAG = "DeviceBrowser.BrowserThread";

		private JmDNS mDNS;
		private WifiManager.MulticastLock mLock;
		
		/**
		 * Volatile so the flag written by stopDeviceSearch on another thread is seen by the
		 * polling loop in run.
		 */
		volatile boolean terminate = false;
		
		public BrowserThread() {
		}
		
		@Override
		public void serviceAdded(ServiceEvent event) {
			Log.d(TAG, "serviceAdded " + event.getName() + " type:" + event.getType());
			// Resolution is reported later through serviceResolved.
			mDNS.requestServiceInfo(event.getType(), event.getName(), 1);
		}
		
		@Override
		public void serviceRemoved(ServiceEvent event) {
			ServiceInfo info = event.getInfo();
			
			DeviceBrowser.uiHandler.sendMessage(
					Message.obtain(DeviceBrowser.uiHandler, MSG_DEV_REMOVED, info));
		}
		
		@Override
		public void serviceResolved(ServiceEvent event) {
			ServiceInfo info = event.getInfo();
			
			Log.d(TAG, "serviceResolved: " + info.getName() + " | " + event.getType());
			
			DeviceBrowser.uiHandler.sendMessage(
					Message.obtain(DeviceBrowser.uiHandler, MSG_DEV_RESOLVED, info));
		}
		
		private boolean init() {
			Log.d(TAG, "init()");
			
			// Wi-Fi delivers the multicast packets mDNS relies on only while this lock is held;
			// with reference counting off, one release frees it.
			mLock = wifi.createMulticastLock("CDP2RemoteMCLock");
			mLock.setReferenceCounted(false);
			mLock.acquire();
			
			Log.d(TAG, "init() mDNS");
			
			try {
				// On IOException mDNS stays null, so the lock is released here and init returns
				// false.
				mDNS = JmDNS.create(getWifiInterfaceAddress(), "localhost");
			} catch (IOException e) {
				if (mLock != null && mLock.isHeld()) {
					mLock.release();
					mLock = null;
				}
			}
			
			Log.d(TAG, "init() done");
			
			return mDNS != null;
		}

		@Override
		public void run() {
			Log.d(TAG, "run()");

			// INIT_START and INIT_STOP are sent whatever init returns; SEARCH_START and
			// SEARCH_STOP follow only when it succeeds.
			DeviceBrowser.uiHandler.sendMessage(
					Message.obtain(DeviceBrowser.uiHandler, MSG_INIT_START, null));
			
			boolean isInitialized = init();

			DeviceBrowser.uiHandler.sendMessage(
					Message.obtain(DeviceBrowser.uiHandler, MSG_INIT_STOP, null));
			
			if (isInitialized == false) {
				Log.e(TAG, "Failed preparing device browser.");
				
			} else {
	            DeviceBrowser.uiHandler.sendMessage(
	            		Message.obtain(DeviceBrowser.uiHandler, MSG_SEARCH_START, null));
	
				mDNS.addServiceListener(DEVICE_SERVICE_TYPE, this);
				
				// 10 polls of 200 ms give a search window of about 2 s; terminate plus interrupt
				// from stopDeviceSearch ends it at the next check.
				int retry = 10;
				
				while(!terminate && retry > 0) {
	                try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
					}
	                --retry;
				}
				
				// Teardown runs in this order: remove the listener, unregister, close JmDNS, and
				// release the lock last.
				mDNS.removeServiceListener(DEVICE_SERVICE_TYPE, this);
				
				mDNS.unregisterAllServices();
				try {
					mDNS.close();
					mDNS = null;
				} catch (IOException e) {
					Log.e(TAG, "Failure closing JmDNS instance. " + e.getMessage());
				}
				if (mLock != null && mLock.isHeld()) {
					mLock.release();
					mLock = null;
				}
				
	            DeviceBrowser.uiHandler.sendMessage(
	            		Message.obtain(DeviceBrowser.uiHandler, MSG_SEARCH_STOP, null));
			}
		}
	}
	
	/**
	 * The weak reference keeps queued messages from holding the browser alive; once it is
	 * collected, messages are dropped.
	 */
	static class UIHandler extends Handler {
		private final WeakReference<DeviceBrowser> browser;
		
		public UIHandler(DeviceBrowser b) {
			this.browser = new WeakReference<DeviceBrowser>(b);
		}
		
		@Override
		public void handleMessage(Message msg) {
            DeviceBrowser b = browser.get();
            if (b != null) {
            	b.handleMessage(msg);
            }
		}
	}
	
	private static final String DEVICE_SERVICE_TYPE = "_pplayer-ctrl._tcp.local.";
	
	public List<DeviceInfo> devices;
	
	private Context context;
	
	private DeviceBrowserListener listener;
	private BrowserThread browserThread;
	
	private WifiManager wifi;
	
	private static DeviceBrowser _instance = null;
	
	private static UIHandler uiHandler = null;
	
	/**
	 * The constructor stores itself in _instance, so every call after the first returns that same
	 * object.
	 */
	public static DeviceBrowser getInstance(Context c) {
		if (_instance != null)
			return _instance;
		return new DeviceBrowser(c);
	}
	
	private DeviceBrowser(Context c) {
		context = c;
		wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		devices = new ArrayList<DeviceInfo>();
		
		_instance = this;
		
		// Browser thread events are delivered on the thread that created the browser.
		uiHandler = new UIHandler(this);
	}
	
	/**
	 * Runs on the thread that owns uiHandler, so devices and listener are only touched there.
	 */
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case MSG_DEV_ADDED:
			break;
			
		case MSG_DEV_RESOLVED: {
			ServiceInfo info = (ServiceInfo)msg.obj;
			
			// Only the first IPv4 address of the service is kept; a service without one is left out.
			if (info.getInet4Addresses().length == 0)
				break;
			DeviceInfo devInfo = new DeviceInfo(info.getName(), info.getInet4Addresses()[0], info.getPort());
			devices.add(devInfo);
			
			if (listener != null) {
				listener.onDeviceBrowserEvent(this, msg.what, devInfo);
			}
			break;
			}
		case MSG_SEARCH_START:
		case MSG_SEARCH_STOP:
		case MSG_INIT_START:
		case MSG_INIT_STOP:
			if (listener != null) {
				listener.onDeviceBrowserEvent(this, msg.what, null);
			}
			break;
		}
	}
	
	public void setListener(DeviceBrowserListener l) {
		listener = l;
	}
	
	public void unsetListener(DeviceBrowserListener l) {
		if (listener == l) {
			listener = null;
		}
	}
	
	/**
	 * Returns silently when Wi-Fi is off or a search is still running; otherwise clears devices
	 * and starts a fresh daemon thread, which will not keep the process alive.
	 */
	public void startDeviceSearch() {
		if (wifi == null || !wifi.isWifiEnabled())
			return;
		
		if (browserThread != null && browserThread.isAlive())
			return;

		devices.clear();

		browserThread = new BrowserThread();
		browserThread.setDaemon(true);
		browserThread.start();
	}
	
	public void stopDeviceSearch() {
		if (browserThread == null || !browserThread.isAlive())
			return;

		browserThread.terminate = true;
		browserThread.interrupt();
	}
	
	/**
	 * The int holds the first octet in its low byte: for example 0x0500A8C0 becomes bytes C0 A8 00
	 * 05, i.e. 192.168.0.5.
	 */
	public InetAddress getWifiInterfaceAddress() {
		InetAddress addr = null;
		int ip = wifi.getConnectionInfo().getIpAddress();
		
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (ip & 0xFF);
		bytes[1] = (byte) ((ip >> 8) & 0xFF);
		bytes[2] = (byte) ((ip >> 16) & 0xFF);
		bytes[3] = (byte) ((ip >> 24) & 0xFF);
		
		try {
			addr = InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
		}

		return addr;
	}

	/**
	 * stopDeviceSearch only signals the thread, so it may still be closing JmDNS and posting
	 * MSG_SEARCH_STOP after this returns.
	 */
	public void destroy() {
		stopDeviceSearch();
		
		browserThread = null;
		devices.clear();
	} 
}
