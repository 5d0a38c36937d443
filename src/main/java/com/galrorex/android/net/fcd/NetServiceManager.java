/*
 * Watches connectivity, reads Wi-Fi address data and opens the two TCP connections a device
 * session needs: port 9001 as the command socket and 9002 as the status socket. Each attempt runs
 * on its own ConnectionInitiatorThread, which posts its result to uiHandler. The handler pairs the
 * two results and, when both succeed, starts an FcdSessionThread that posts back to the same
 * handler. Internal codes become public EVENT_ codes, and outcomes reach registered listeners
 * through notifyListeners. initialize must run before updateNetStatus or searchFcdDevices, since
 * it sets the system managers and the device browser they use.
 */
package com.galrorex.android.net.fcd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.DeviceBrowser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Manages network communication for FCD devices.
 */
public class NetServiceManager {
	private static final String TAG = "NetServiceManager";

	private static NetServiceManager _instance = null;
	private Context context;
	private ConnectivityManager networkManager;
	private WifiManager wifiManager;
	private NetworkStatus networkStatus;
	private DeviceBrowser deviceBrowser;
	
	private boolean initialized = false;
	
	public static interface OnNetServiceEventListener {
		public void onNetServiceEvent(NetServiceManager source, int event, Object obj);
	}
	
	// internal message
	private static final int MSG_ACTION_CONNECTION_INIT_COMPLETED = 200;
	
	/**
	 * Internal codes reach only uiHandler, which turns them into the matching EVENT_ codes before
	 * listeners see them.
	 */
	private static final int MSG_ACTION_HOST_RESOLUTION_STARTED = 209;
	private static final int MSG_ACTION_HOST_RESOLUTION_COMPLETED = 210;

	public static final int EVENT_SESSION_OPENED = 1;
	public static final int EVENT_SESSION_CLOSED = 2;
	public static final int EVENT_SESSION_TERMINATED = 3;
	public static final int EVENT_SESSION_INIT_ERROR = 4;
	public static final int EVENT_SESSION_STATUS_UPDATE = 5;
	public static final int EVENT_SESSION_STATUS_UI_LIST_OPENED = 6;
	public static final int EVENT_CONNECTION_INIT_COMPLETED = 8;
	public static final int EVENT_HOST_RESOLUTION_STARTED = 20;
	public static final int EVENT_HOST_RESOLUTION_COMPLETED = 21;	
	public static final int EVENT_CONNECTIVITY_CHANGED = 22;
	
	public static final int EVENT_ERROR = 127;

	private FcdSessionThread session;

	private static final String INTERNET_CHECK_ADDR = "google.com";
	
	/**
	 * Insertion-ordered set: listeners are called in registration order, and registering the same
	 * one twice has no extra effect.
	 */
	private Set<OnNetServiceEventListener> listeners = new LinkedHashSet<OnNetServiceEventListener>();
	
	/**
	 * These hold each port's result until both ports have reported. The Init flags record that a
	 * report arrived, even a failed one, which a null socket alone could not show.
	 */
	private Socket tmpCmdSocket = null;
	private Socket tmpStatSocket = null;

	private boolean tmpCmdSocketInit = false;
	private boolean tmpStatSocketInit = false;

	/**
	 * Storing this here is what lets getInstance return the same object on later calls.
	 */
	protected NetServiceManager() {
		_instance = this;
	}

	public static synchronized NetServiceManager getInstance() {
		if (_instance != null && _instance instanceof NetServiceManager)
			return _instance;
		else {
			return new NetServiceManager();
		}
	}

	/**
	 * Returns false and changes nothing when called again without destroy in between.
	 */
	public boolean initialize(Context context) {
		if (initialized) {
			Log.w(TAG, "Already initialized.");
			return false;
		}
		
		this.context = context;
		
		this.networkManager = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		networkStatus = NetworkStatus.getInstance();
		
		this.deviceBrowser = DeviceBrowser.getInstance(this.context);

		// initial network state
        NetworkInfo netInfo = this.networkManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable()) {
            switch (netInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    Log.i(TAG,"ActiveNetwork WIFI");
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    Log.i(TAG,"ActiveNetwork MOBILE");
                    break;
            }
        } else {
        	Log.d(TAG,"initialize No Active Network!");
        }
				
		// The receiver is registered only here, so networkManager is already set whenever it runs.
		context.registerReceiver(receiver, 
			new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		initialized = true;
		
		return true;
	}

	public void destroy() {
		if (context != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered, for example on a second destroy; that case is ignored.
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {	} // NOP
		}
		// A later initialize registers the receiver again.
		initialized = false;
		if (this.session != null) {
			this.session.requestClose(true);
			this.session = null;
		}
	}
	
	public void registerListener(OnNetServiceEventListener listener) {
		listeners.add(listener);
	}
	public void unregisterListener(OnNetServiceEventListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyListeners(int event, Object obj) {
		if (listeners != null && !listeners.isEmpty()) {
			for (OnNetServiceEventListener l : listeners) {
				l.onNetServiceEvent(this,event,obj);
			}
		}
	}
	
	
    public void updateNetStatus() {
        // Any failure here is only logged, and networkStatus may be left partly updated.
        try {
            if (wifiManager.isWifiEnabled()) {
                // show dhcp info
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                if (dhcpInfo!=null) {                   	
                    Log.d(TAG,"ip:"+dhcpInfo.ipAddress+" mask:"+dhcpInfo.netmask+" gw:"+dhcpInfo.gateway);
                }
                
                networkStatus.wifi_enabled = true;
                
                WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                // WifiInfo gives the IPv4 address with the first octet in the low byte, so bytes
                // are taken lowest first: 0x0100A8C0 becomes 192.168.0.1.
                int i = wifiinfo.getIpAddress();
                byte[] b = new byte[4];
                b[0] = (byte)(i & 0xff);
                b[1] = (byte)((i >> 8) & 0xff );
                b[2] = (byte)((i >> 16) & 0xff);
                b[3] = (byte)((i >> 24) & 0xff);

                InetAddress inaddr = InetAddress.getByAddress(b);

                Log.d(TAG,"Wifi IP: " + inaddr.getHostAddress());
                
                networkStatus.control_ip = inaddr;
                networkStatus.BSSID = wifiinfo.getBSSID();
                networkStatus.SSID = wifiinfo.getSSID();
                
            } else {
            	networkStatus.wifi_enabled = false;
            }
            
            // Counters are copied only while a session exists, so they keep their last values once
            // it is gone.
            if (session != null) {
            	networkStatus.txCmdBytes = session.txCmdBytes;
            	networkStatus.txStatusBytes = session.txStatusBytes;
            }
            
        } catch (java.lang.Exception e) {
            Log.e(TAG,e.getMessage());
        }
    }

	public FcdSessionThread getSession() {
		return this.session;
	}

	/**
	 * Asynchronously initialize socket connections. Will notify Listener 
	 * once connection is established. The notification will contain ConnectionInitiatorThread
	 * object.
	 * @param host
	 * @param port
	 */
	public void initConnection(String host, int port) {
		// Each call starts an independent thread. Results for both 9001 and 9002 are needed before
		// uiHandler can start a session.
		ConnectionInitiatorThread t = new ConnectionInitiatorThread(host,port,false);
		t.start();
	}
	
	/**
	 * Asynchronously initialize socket connections to test host connectivity Will notify
	 * Listener once connection is established. The notification will contain ConnectionInitiatorThread
	 * object.
	 * @param host
	 * @param port
	 */
	public void testConnection(String host, int port) {
		// Test results go to listeners and skip the socket pairing in uiHandler.
		new ConnectionInitiatorThread(host,port,true).start();
	}
	
	public void searchFcdDevices() {
		deviceBrowser.startDeviceSearch();
	}
	
	
	/**
	 * Both ports are tried at once, and a session starts only if both connect.
	 */
	public void connectFcdDevice(String host) {
		initConnection(host,9001);
		initConnection(host,9002);
	}
	
	public void reconnect() {
		if (session != null) {
			InetAddress host = session.deviceHost;
			// Reuses the current session's host. When both new sockets connect, the handler closes
			// that session and replaces it.
			initConnection(host.getHostAddress(),9001);
			initConnection(host.getHostAddress(),9002);
		}
	}
	
	public String getSessionAddress() {
		if (session != null) { 
			return session.deviceHost.getHostAddress();
		} else {
			return null;
		}
	}
	
	public void enqueueCommandRequest(FcdSessionThread.DeviceCommand cmd, String arg) {
		// Without a live session the request is silently dropped.
		if (session != null && session.isAlive()) {
			session.enqueueCommandRequest(cmd, arg);
		}
	}
	
	public void resetWaitForData() {
		if (session != null && session.isAlive()) {
			session.resetWaitForData();
		}
	}
	
	/**
	 * Asynchronously resolve host name
	 * @param hostname
	 * @return
	 */
	public boolean resolveHostAddress(final String hostname) {
		if (hostname == null || hostname.isEmpty()) {
			return false;
		}
		// Returning true means only that the lookup thread started. The outcome arrives later as
		// EVENT_HOST_RESOLUTION_STARTED and EVENT_HOST_RESOLUTION_COMPLETED, each carrying the
		// HostAddressResolver.
		HostAddressResolver resolver = new HostAddressResolver(hostname,uiHandler);
		Thread t = new Thread(resolver);
		t.start();
		return true;
	}
	
	
	/**
	 * Check whether there is any active connection. (Checks only interface status, not
	 * session with device).
	 * @param c
	 * @return true if any active interface was found, false otherwise
	 */
	public static boolean isNetworkConnected(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
	    // Any active network counts, whatever its state; no traffic is sent.
	    return (activeNetworkInfo != null);
	}
	
	/**
	 * Used to process response of ConnectionInitiatorThread. Accumulates both data and status 
	 * socket information until both are available and then starts the session.
	 */
	private Handler uiHandler = new Handler() {
		// The handler runs on the looper of the thread that built the manager, so the pairing
		// fields change only here on that thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ACTION_CONNECTION_INIT_COMPLETED:
				ConnectionInitiatorThread result = (ConnectionInitiatorThread)msg.obj;
				// A result from testConnection only goes to listeners and takes no part in pairing.
				if (result.isTest()) { notifyListeners(EVENT_CONNECTION_INIT_COMPLETED,result); break; }
				// Trace: 9001 succeeds, setting tmpCmdSocket and its flag and nothing else. 9002
				// then fails, so both flags are set but the status socket is null.
				// EVENT_SESSION_INIT_ERROR is sent and the open command socket is closed.
				if (result.connectionResult) {
					Log.i(TAG,"Connection initiated successfuly. " + result.hostname + ":" + result.port); 
					// Results for other ports are still sent to listeners but do not affect
					// pairing.
					if (result.port == 9001) {
						tmpCmdSocket = result.socket;
						tmpCmdSocketInit = true;
					} else if (result.port == 9002) { 
						tmpStatSocket = result.socket;
						tmpStatSocketInit = true;
					}
				} else {
					Log.w(TAG,"Connection failed. " + result.hostname + ":" + result.port);
					if (result.port == 9001) {
						tmpCmdSocket = null;
						tmpCmdSocketInit = true;
					} else if (result.port == 9002) { 
						tmpStatSocket = null;
						tmpStatSocketInit = true;
					}
				}				
				// always notify
				notifyListeners(EVENT_CONNECTION_INIT_COMPLETED,result);
				// wait until both sockets have reported
				if (tmpCmdSocketInit && tmpStatSocketInit) {
					if (tmpStatSocket != null && tmpCmdSocket != null) {
						// close existing
						if (session != null) {
							// A new pair replaces any running session, which is asked to close
							// first.
							Log.w(TAG,"Session already active. Should disconnect!!!");
							session.requestClose(true);
						}
						// prepare new session
						session = new FcdSessionThread(tmpCmdSocket,tmpStatSocket);
						// As a daemon, the session does not keep the VM alive on its own. The
						// handler routes its messages through the default branch to listeners.
						session.setDaemon(true);
						session.setHandler(uiHandler);
						session.start();
					} else {
						// at least one error
						notifyListeners(EVENT_SESSION_INIT_ERROR,result);
						// close any instances if needed
						try {
							// Closing the half that did connect avoids leaving an unused socket
							// open to the device.
							if (tmpCmdSocket != null && !tmpCmdSocket.isClosed()) {
								tmpCmdSocket.close();								
							}
							if (tmpStatSocket != null && !tmpStatSocket.isClosed()) {
								tmpStatSocket.close();
							}
						} catch (IOException e) { /* NOP */}
					}
					// cleanup
					tmpCmdSocket = null;
					// Resetting here lets the next pair of results start fresh.
					tmpStatSocket = null;
					tmpCmdSocketInit = false;
					tmpStatSocketInit = false;
				}
				
                break;
			case MSG_ACTION_HOST_RESOLUTION_STARTED:
				notifyListeners(EVENT_HOST_RESOLUTION_STARTED,msg.obj);
				break;
			case MSG_ACTION_HOST_RESOLUTION_COMPLETED:
				notifyListeners(EVENT_HOST_RESOLUTION_COMPLETED,msg.obj);
				break;
			// Any other code, such as those the session posts, is forwarded with its own number as
			// the event.
			default:
				// pass through
				NetServiceManager.this.notifyListeners(msg.what,msg.obj);
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Resolves the host and then tries to connect. uiHandler reads the fields afterwards through
	 * the message the thread sends with itself as payload.
	 */
	public class ConnectionInitiatorThread extends Thread {
		private final static String TAG = "ConnectionInitiatorThread";
		private boolean test = false;
		
		private String hostname = null;
		private int port = 0;
		
		private SocketAddress sa = null;
		private InetAddress hostAddr = null;
		private Socket socket = null;
		private boolean connectionResult = false;
		
		private void init() throws UnknownHostException {				
			hostAddr = InetAddress.getByName(hostname);
			sa = new InetSocketAddress(hostAddr, port);			
		}

		public Socket getSocket() {
			return socket;
		}
		
		public boolean getResult() {
			return this.connectionResult;
		}
		
		public boolean isTest() {
			return test;
		}

		public int getPort() {
			return port;
		}
		
		public InetAddress getHostAddress() {
			return this.hostAddr;
		}
		
		/**
		 * Up to four connect attempts with a 2000 ms timeout each, so a silent host takes about 8
		 * s to report failure.
		 */
		private int retryCount = 4; 
		
		
        public ConnectionInitiatorThread(String hostname, int port, boolean test) {
        	this.test = test;
        	this.hostname = hostname;
        	this.port = port;
        }
        
        @Override
        public void run() {
    		try {
    			// If resolution fails, socket stays null, the loop is skipped and the result stays
    			// false.
    			init();
    			socket = new Socket();
    			socket.setTcpNoDelay(true);
    			socket.setKeepAlive(true);
    		} catch (UnknownHostException ue) {
    			Log.w(TAG,"Failed creating socket - UnknownHostException");
    		} catch (SocketException se) {
    			Log.w(TAG,"Failed creating socket - SocketException");
    		}
    		
    		// try to connect
    		while (socket != null && !socket.isConnected() && retryCount > 0) {
    			try {
    				socket.connect(sa,/*timeout*/2000);					
    			} catch (IOException e) {
    				Log.d(TAG,"Failed establishing connection (retry:"+retryCount+") with " + sa.toString());
    				// A failed connect closes the socket, so the next attempt takes a new one.
    				socket = new Socket();
    				try {
    					socket.setTcpNoDelay(true);
    					socket.setKeepAlive(true);
    				} catch (SocketException se) {
    					Log.w(TAG,"Failed creating socket - SocketException");
    				}
    			}				
    			retryCount--;
    		}
    		if (socket != null && socket.isConnected()) {
    			connectionResult = true;						
    		} else {
    			Log.w(TAG,"Failed establishing connection with " + sa);
    		}
        	// Sent on every path, so the handler always gets exactly one report per thread.
        	uiHandler.sendMessage(Message.obtain(uiHandler, MSG_ACTION_CONNECTION_INIT_COMPLETED, this));
        }
	}

    /**
     * Reports through the given handler twice, before and after the lookup, each time passing
     * itself so receivers can read hostStr, addr and result.
     */
    public static class HostAddressResolver implements Runnable {
    	public final String hostStr;
    	public final Handler handler;
    	public InetAddress addr;
    	public boolean result = false;
    	
    	public HostAddressResolver(String str, Handler handler) {
    		this.hostStr = str;
    		this.handler = handler;
    	}
    	
		@Override
		public void run() {
			result = false;
			// broadcast event
			if (this.handler != null) {
				handler.sendMessage(
					handler.obtainMessage(MSG_ACTION_HOST_RESOLUTION_STARTED,this));
			}
			// try resolution
			try {
				// An UnknownHostException leaves result false, and the completion message is still
				// sent.
				addr = InetAddress.getByName(hostStr);
				if (addr != null && !addr.equals("")) {
					result = true;
				}
			} catch (UnknownHostException e) {}
			if (this.handler != null) {
				handler.sendMessage(
					handler.obtainMessage(MSG_ACTION_HOST_RESOLUTION_COMPLETED,this));
			}
		}
    }
	
	
	
	/**
	 * Diagnostic only: logs each interface's name and up state and returns nothing.
	 */
	public static void interfaceCheck() {
		ArrayList<NetworkInterface> nilist;
		try {
			nilist = Collections.list(NetworkInterface
			        .getNetworkInterfaces());
			if (nilist != null && nilist.size() > 0) {
				for (NetworkInterface i : nilist) {
					Log.i(TAG,"IF:" + i.getDisplayName() + " up:" + i.isUp());
				}
			} else {
				Log.w(TAG,"interfaceCheck Failed getting interface list.");
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        	Log.d(TAG,"onReceive " + intent.getAction());
            
        	// Every connectivity broadcast, connected or not, ends as EVENT_CONNECTIVITY_CHANGED
        	// with a null payload. Listeners must query the state themselves, for example with
        	// isNetworkConnected.
        	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(
                		ConnectivityManager.EXTRA_NO_CONNECTIVITY, 
                		false);
                
                int netType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                
                if (noConnectivity) {
                	Log.d(TAG,"NO CONNECTION");
                } else {
                	Log.d(TAG,"CONNECTION");
                }

                if (netType != -1) {
					// The network type extra is used only for logging.
					NetworkInfo info = networkManager.getNetworkInfo(netType);
					Log.d(TAG,"onReceive CONNECTIVITY_ACTION connected:" 
							+ info.isConnected());
				} else {
					Log.d(TAG,"missing EXTRA_NETWORK_TYPE");
				}

                NetServiceManager.this.notifyListeners(EVENT_CONNECTIVITY_CHANGED,null);
            }
        }
    };
}
