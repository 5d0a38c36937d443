/*
 * Lets the user pick a device to connect to, either from a list filled by the shared
 * DeviceBrowser's network search or by typing a host address that NetServiceManager resolves and
 * then test-connects. On success the activity finishes with RESULT_OK and returns the device name,
 * address, port and the phone's Wi-Fi address in the launching intent. onCreate wires the views
 * and binds an adapter to the browser's own device list. onStart registers this activity with both
 * services and starts a search when that list is empty, and onStop unregisters it. The listener
 * callbacks drive the progress bar, status text and Retry button, and with auto-connect on they
 * return the first resolved device.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.DeviceBrowser;
import com.galrorex.android.net.fcd.NetServiceManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DeviceBrowserActivity extends Activity 
	implements View.OnClickListener, AdapterView.OnItemClickListener, 
		DeviceBrowser.DeviceBrowserListener, NetServiceManager.OnNetServiceEventListener
{
	
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private static final String TAG = "DeviceBrowserActivity";
    private static final int DIALOG_WIFIDISABLED_ID = 2;
    private static final int DIALOG_WIFIERROR_ID = 3;
    
    /**
     * Same list object as devBrowser.devices, so entries the browser adds appear in the ListView
     * once dataAdapter is notified.
     */
    List<DeviceBrowser.DeviceInfo> devices;
    ListView deviceList;
    ArrayAdapter<DeviceBrowser.DeviceInfo> dataAdapter;
    private LayoutInflater layoutInflater;

    private NetServiceManager netServiceManager;
    AppPreferences appPrefs;
    
    /**
     * Static, but reassigned on every onCreate before any method reads it.
     */
    private static WifiManager wifi = null;
    private DeviceBrowser devBrowser = null;
    
    /**
     * Read from the launching intent and offered as the first auto-complete hint when it is
     * non-empty.
     */
    String last_device_address = null;
    String last_device_user_entry = null;
    /**
     * Set by startDeviceSearch from the Wi-Fi address and returned as "controller_ip"; it stays
     * null if no search has computed it, and the key is then omitted.
     */
    InetAddress my_ip = null;
    
    ArrayList<String> arrayAutoComplete;
    ArrayAdapter<String> adapterAutoComplete;

    LinearLayout layoutBrowser, layoutManualEntry;
    ProgressBar progressBar;
    
    Button btnManual, btnManualConnect, btnCancel, btnRetry;
    TextView txtInfo, txtManualEntryLabel, txtNetworkInfo;
    AutoCompleteTextView txtHostAddress;
    CheckBox cbAutoConnect;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appPrefs = AppPreferences.getInstance(getApplicationContext());
        layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        netServiceManager = NetServiceManager.getInstance();
        devBrowser = DeviceBrowser.getInstance(getApplicationContext());
        
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        
        Intent in = getIntent();
        // The caller must supply extras; a missing key just gives null, which updateHostHints
        // skips.
        last_device_address = in.getExtras().getString("last_device_address");
        
        setContentView(R.layout.browser);
        
        
        layoutManualEntry = (LinearLayout) findViewById(R.id.linearLayoutManualEntry);
        // The screen opens in browser mode; toggleHostEntryBox swaps the two layouts.
        layoutManualEntry.setVisibility(View.GONE);
        
        layoutBrowser = (LinearLayout) findViewById(R.id.linearLayoutBrowser);
        layoutBrowser.setVisibility(View.VISIBLE);
        
        arrayAutoComplete = new ArrayList<String>();
        
        // The adapter keeps a reference to arrayAutoComplete, so updateHostHints edits that list
        // in place and then notifies.
        adapterAutoComplete = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, arrayAutoComplete);
        
        txtHostAddress = (AutoCompleteTextView) findViewById(R.id.textHostAddress);
        txtHostAddress.setAdapter(adapterAutoComplete);

        txtManualEntryLabel = (TextView) findViewById(R.id.textManualEntry);
        txtNetworkInfo = (TextView) findViewById(R.id.textNetworkInfo);
        
        btnManualConnect = (Button) findViewById(R.id.btnManualConnect);
        btnManualConnect.setOnClickListener(this);
        
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        
        btnRetry = (Button)findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
        
        btnManual = (Button)findViewById(R.id.btnManual);
        btnManual.setOnClickListener(this);
        
        txtInfo = (TextView)findViewById(R.id.textView1);
        txtInfo.setText("");
        txtInfo.setVisibility(View.GONE);
        
        cbAutoConnect = (CheckBox)findViewById(R.id.checkBoxAutoConnect);
        cbAutoConnect.setOnClickListener(this);
        
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        
        deviceList = (ListView)findViewById(R.id.container);
        deviceList.setOnItemClickListener(this);

        devices = devBrowser.devices;
        // Row views show the device name and "address:port"; a null item is shown as "Unknown" and
        // logged.
        dataAdapter = new ArrayAdapter<DeviceBrowser.DeviceInfo>(this, R.layout.device_item, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                
                View row = convertView;
                DeviceBrowser.DeviceInfo dev = getItem(position);

                // A recycled convertView is reused and only its texts are reset.
                if (row == null) {
                    row = layoutInflater.inflate(R.layout.device_item, null);
                }
                
                TextView tv = (TextView)row.findViewById(R.id.textView1);
                TextView tv2 = (TextView)row.findViewById(R.id.textSongInfo);
                
                if (dev != null) {
                    tv.setText(dev.name);
                    // InetAddress.toString() puts a slash before the literal address, which
                    // substring(1) drops when no host name is attached.
                    tv2.setText(dev.address.toString().substring(1) + ":" + dev.port);
                } else {
                    tv.setText("Unknown");
                    Log.d(TAG, "adapter getView " + position + " = null");
                }
                
                return row;
            }
        };
        deviceList.setAdapter(dataAdapter);
        
        updateHostHints();
        updateNetworkInfo();
    }

    private void updateNetworkInfo() {
        if (wifi.isWifiEnabled()) {
            WifiInfo info = wifi.getConnectionInfo();
            // A network id of -1 means Wi-Fi is on but not associated with any network.
            if (info != null && info.getNetworkId() != -1) 
            {
                int ip = info.getIpAddress();
                String s = "N/A";
                // The SSID can be reported wrapped in quote characters, which are removed for
                // display.
                if (info.getSSID() != null)
                    s = info.getSSID().replace("\"", "");
                // the wifi address is stored little-endian
                String strIp = "" + 
                        (ip & 0xFF) + "." +
                        ((ip >> 8) & 0xFF) + "." +
                        ((ip >> 16) & 0xFF) + "." +
                        (ip >> 24 & 0xFF);
                txtNetworkInfo.setText("wifi: " + s + " ip: " + strIp);
            }
            else
                txtNetworkInfo.setText("WIFI: Not connected");
        } else {
            txtNetworkInfo.setText("WIFI: Disabled");
        }
        
    }

    private void updateHostHints() {
        if (arrayAutoComplete.size() > 0)
            arrayAutoComplete.clear();
        if (last_device_address != null && !last_device_address.isEmpty())
            arrayAutoComplete.add(last_device_address);
        arrayAutoComplete.add("192.168.100.100");
        arrayAutoComplete.add("172.22.10.244");
        adapterAutoComplete.notifyDataSetChanged();
    }

    /**
     * Checks Wi-Fi before searching. Disabled Wi-Fi shows the enable dialog, and an address of 0
     * shows the error dialog, since a zero address means no usable connection.
     */
    private void startDeviceSearch() {
        Log.d(TAG, "startDeviceSearch");
        if (!wifi.isWifiEnabled()) {
            Log.e(TAG, "Wifi is disabled!");
            showDialog(DIALOG_WIFIDISABLED_ID);
        } else {
            int ip = 0;
            try {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                ip = wifiInfo.getIpAddress();
                // Same low-byte-first order as updateNetworkInfo, so my_ip matches the address
                // shown there.
                byte[] bytes = { (byte)(ip & 0xFF), (byte)(ip >> 8 & 0xFF), (byte)(ip >> 16 & 0xFF), (byte)(ip >> 24 & 0xFF) };
                my_ip = InetAddress.getByAddress(bytes);
                Log.d(TAG, "Wifi IP: " + my_ip.getHostAddress());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            if (ip == 0) {
                Log.e(TAG, "Wifi connection error!");
                showDialog(DIALOG_WIFIERROR_ID);
            } else {
            
                Log.d(TAG, "startDeviceSearch devBrowser starting");
                devBrowser.startDeviceSearch();
                // Redraws the list right away in case starting the search changed the shared list.
                dataAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // Reloads stored preferences; the checkbox is only ever set to checked here, never
        // cleared.
        appPrefs.updateValues();
        if (appPrefs.auto_connect) {
            cbAutoConnect.setChecked(true);
        }
        // Listeners are registered before the search starts so its start event reaches this
        // activity.
        netServiceManager.registerListener(this);

        devBrowser.setListener(this);
        
        // Existing results in the shared browser are kept and shown; only an empty list triggers a
        // new search, and Retry forces one.
        if (devBrowser.devices.size() == 0)
            startDeviceSearch();
    }
    
    
    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");

        // Mirrors the registrations in onStart so no callbacks arrive while stopped.
        devBrowser.unsetListener(this);
        netServiceManager.unregisterListener(this);
        
        // Persists auto_connect as toggled by the checkbox.
        appPrefs.storeAll();
    }    

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // The null check and reset make a repeated call do nothing.
        if (devBrowser != null) {
            devBrowser.destroy();
            devBrowser = null;
        }
        super.onDestroy();
    }
    

    
    @Override
    public void onClick(View view) {
        Context context = getApplicationContext();
        Toast toast;
        CharSequence text;
        switch (view.getId()) {
        case R.id.btnCancel: 
            text = "Closing device browser.";
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            this.setResult(Activity.RESULT_CANCELED);
            finish();
            break;
        case R.id.checkBoxAutoConnect:
            // Only the in-memory preference changes here; onStop stores it.
            if (cbAutoConnect.isChecked()) {
                appPrefs.auto_connect = true;
            } else {
                appPrefs.auto_connect = false;
            }
            break;
        case R.id.btnRetry:
            startDeviceSearch();
            break;
        case R.id.btnManualConnect:
        {
            // Resolution is asynchronous; its outcome arrives in onNetServiceEvent as
            // EVENT_HOST_RESOLUTION_COMPLETED.
            txtManualEntryLabel.setText(R.string.manual_host_entry);
            netServiceManager.resolveHostAddress(txtHostAddress.getText().toString());
            break;
        }
        case R.id.btnManual:
            toggleHostEntryBox(null);
            break;
        }

    }
    
    /**
     * Switches between browser and manual entry; the button label always names the view the next
     * press leads to.
     */
    private void toggleHostEntryBox(String msg) {
        if (View.GONE != layoutManualEntry.getVisibility()) {
            layoutManualEntry.setVisibility(View.GONE);
            layoutBrowser.setVisibility(View.VISIBLE);
            btnManual.setText(R.string.manual_host_entry);
        } else {
            layoutManualEntry.setVisibility(View.VISIBLE);
            layoutBrowser.setVisibility(View.GONE);
            btnManual.setText(R.string.device_browser);
        }
    }

    /**
     * With the legacy dialog API the framework calls this once per id and reuses the dialog
     * afterwards. Both dialogs can only be dismissed with their buttons, and unknown ids give
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
        case DIALOG_WIFIDISABLED_ID:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_wifi_disabled)
                   .setCancelable(false)
                   .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           // This only asks to enable Wi-Fi and starts no search; the user has to
                           // press Retry.
                           Log.d(TAG, "Try to enable wifi");
                           try {
                               wifi.setWifiEnabled(true);
                           } catch (Exception e) {
                               Log.e(TAG, "ERROR: " + e.getMessage());
                           }
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder.create();
            break;
        case DIALOG_WIFIERROR_ID:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_wifi_error)
                   .setCancelable(false)
                   .setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder.create();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }


    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int index,
            long id) {
        // The item is taken from the shared device list at the clicked position.
        DeviceBrowser.DeviceInfo dev = (DeviceBrowser.DeviceInfo)adapter.getItemAtPosition(index);
        returnFoundDevice(dev.name, dev.address, dev.port);    
    }
    

    /**
     * Shows a "connecting" toast and then ends the activity with RESULT_OK. The Bundle is merged
     * into the launching intent, so the returned intent also keeps the extras it arrived with.
     */
    private void returnFoundDevice(String dev_name, InetAddress dev_addr, int dev_port) {
        CharSequence text = getString(R.string.dialog_connecting_to, dev_name, dev_addr.getHostAddress());
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Intent intent = getIntent();
        Bundle devInfo = new Bundle();
        devInfo.putString("dev_name", dev_name);
        devInfo.putString("dev_addr", dev_addr.getHostAddress());
        if (my_ip != null) {
            devInfo.putString("controller_ip", my_ip.getHostAddress());
        }
        devInfo.putInt("dev_port", dev_port);
        intent.putExtras(devInfo);
        setResult(RESULT_OK, intent);
        finish();

    }
    

    @Override
    public void onDeviceBrowserEvent(DeviceBrowser src, int what, Object obj) {
        // a device was reported by the browser
        if (what == DeviceBrowser.MSG_DEV_RESOLVED) {
            DeviceBrowser.DeviceInfo dev = (DeviceBrowser.DeviceInfo)obj;
            // With auto-connect on, every resolved device finishes the activity unless the current
            // session is connected to that same address.
            if (appPrefs.auto_connect && dev != null) {
                String currentSessionAddr = netServiceManager.getSessionAddress();
                // The session is only queried once a session address exists, thanks to
                // short-circuit evaluation.
                if (currentSessionAddr != null && netServiceManager.getSession().isConnected &&
                        currentSessionAddr.equals(dev.address.getHostAddress()))
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "Already connected to " + currentSessionAddr, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else
                    returnFoundDevice(dev.name, dev.address, dev.port);
                
            }
            // Runs for every resolved device, whether auto-connect is on or off, so the list shows
            // the new entry.
            dataAdapter.notifyDataSetChanged();
        }
        if (what == DeviceBrowser.MSG_SEARCH_START) {
            progressBar.setVisibility(View.VISIBLE);
            btnRetry.setEnabled(false);
            txtInfo.setText("Searching for devices.");
            txtInfo.setVisibility(View.VISIBLE);
        }
        if (what == DeviceBrowser.MSG_SEARCH_STOP) {
            progressBar.setVisibility(View.GONE);
            btnRetry.setEnabled(true);
            // An empty result leaves "No devices found." visible; otherwise the status line is
            // hidden.
            if (devices.size() == 0) {
                txtInfo.setText("No devices found.");
            } else {
                txtInfo.setVisibility(View.GONE);
            }
        }
        
        // Setup of the browser shows the same busy state as a search, but on its stop event only
        // the progress bar is hidden.
        if (what == DeviceBrowser.MSG_INIT_START) {
            btnRetry.setEnabled(false);
            txtInfo.setText("Searching for devices.");
            txtInfo.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        if (what == DeviceBrowser.MSG_INIT_STOP) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNetServiceEvent(NetServiceManager manager, int what, Object obj) {
        Log.v(TAG, "onNetServiceEvent what:" + what);
        
        // host address resolving started
        if (what == NetServiceManager.EVENT_HOST_RESOLUTION_STARTED) {
            btnManualConnect.setEnabled(false);
            txtInfo.setText("Resolving host address");
            txtInfo.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
        // host address resolving finished
        if (what == NetServiceManager.EVENT_HOST_RESOLUTION_COMPLETED) {
            NetServiceManager.HostAddressResolver r = (NetServiceManager.HostAddressResolver)obj;
            // A null resolver or a false result counts as failure and re-enables manual connect.
            if (r != null && r.result) {
                txtInfo.setText("Connecting");
                // Before any result is returned, the resolved host gets a test connection,
                // answered by EVENT_CONNECTION_INIT_COMPLETED.
                netServiceManager.testConnection(r.hostStr, 9001);
            } else {
                txtManualEntryLabel.setText("Could not resolve device address.\nPlease try again.");
                btnManualConnect.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
        // connection attempt finished
        if (what == NetServiceManager.EVENT_CONNECTION_INIT_COMPLETED) {
            // The connect button is re-enabled for every attempt; only test attempts change the
            // status or return a device.
            NetServiceManager.ConnectionInitiatorThread cit = (NetServiceManager.ConnectionInitiatorThread)obj;
            
            btnManualConnect.setEnabled(true);
            if (cit.getResult() && cit.isTest()) {
                // Manually entered hosts have no discovered name, so an empty name is returned.
                returnFoundDevice("", cit.getHostAddress(), 9001);
            } else if (!cit.getResult() && cit.isTest()) {
                txtManualEntryLabel.setText("Failed connecting device.\nPlease try again.");
                progressBar.setVisibility(View.GONE);
                txtInfo.setVisibility(View.GONE);
            }
        }
        // Keeps the Wi-Fi line current while the screen is open.
        if (what == NetServiceManager.EVENT_CONNECTIVITY_CHANGED) {
            updateNetworkInfo();
        }
    }
    
}
