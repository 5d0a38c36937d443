/*
 * Wraps one private SharedPreferences file as a process-wide singleton and mirrors its entries
 * into public fields. The constructor keeps the context it was first given and opens the file, but
 * the fields stay at their Java defaults until updateValues runs, either by an explicit call or
 * because a committed change fires onSharedPreferenceChanged. Writes go through the store methods,
 * remove or storeAll, each of which also stamps the modified time and commits, and the registered
 * listener then reloads every field from the file.
 */
package com.galrorex.fcdremote2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galrorex.android.log.Log;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener
{
	protected static final String PREFS_FILE_NAME = "CDP2RemotePrefs";
	private static final String TAG = "AppPreferences";
	private static AppPreferences _instance = null;

	private Context context;

	public SharedPreferences prefs;
	public PackageInfo packageInfo = null;

	// values
	public long created = 0;
	public long modified = 0;
	public int app_version_code = 0;
	public boolean licence_agreement;
	public boolean keep_awake;
	public boolean auto_connect;
	public boolean device_discovery;
	public boolean check_update;
	public boolean test_mode;
	public String last_device_address;
	public Set<String> device_addresses;
	
	//
	// Access methods
	//
	
	public synchronized static AppPreferences getInstance(Context context)
	{
		// Only the first call's context is used; later calls return the existing instance and
		// ignore their argument.
		return _instance != null ? _instance : new AppPreferences(context);
	}

	private AppPreferences(Context context)
	{
		this.context = context;
		// The constructor itself publishes the singleton, so getInstance needs no assignment of
		// its own.
		_instance = this;
		init();
	}

	public void init()
	{
		// get package info
		try
		{
			// A missing package leaves packageInfo null, and storeAll then keeps whatever
			// app_version_code already holds.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		// From here on every commit to this file, including those made by the methods below, calls
		// updateValues through onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	public void updateValues()
	{
		created = prefs.getLong("created", 0);
		modified = prefs.getLong("modified", 0);
		app_version_code = prefs.getInt("app_version_code", 0);
		licence_agreement = prefs.getBoolean("licence_agreement", false);
		keep_awake = prefs.getBoolean("keep_awake", false);
		// Connection, discovery and update checks default to on when no value is stored; the other
		// flags default to off.
		auto_connect = prefs.getBoolean("auto_connect", true);
		device_discovery = prefs.getBoolean("device_discovery", true);
		check_update = prefs.getBoolean("check_update", true);
		test_mode = prefs.getBoolean("test_mode", false);
		last_device_address = prefs.getString("last_device_address", null);
		// An absent key yields a fresh empty LinkedHashSet, so device_addresses is not null after
		// this call.
		device_addresses = prefs.getStringSet("device_addresses", new LinkedHashSet<String>());
	}

	/*
	 * Store and get details 
	 */
	public void storeString(String key, String value)
	{
		// Every single-key write also rewrites modified in the same commit, so the stored
		// timestamp tracks the last change to any key.
		modified = System.currentTimeMillis();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.putLong("modified", modified);
		edit.commit();
	}
	
	public void storeBoolean(String key, boolean value)
	{
		modified = System.currentTimeMillis();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.putLong("modified", modified);
		edit.commit();
	}

	public void remove(String key)
	{
		modified = System.currentTimeMillis();
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(key);
		edit.putLong("modified", modified);
		edit.commit();
	}
		
	public void storeAll()
	{
		long now = System.currentTimeMillis();
		SharedPreferences.Editor edit = prefs.edit();
		
		// fix fields if necessary
		if (created == 0) created = now;
		if (packageInfo != null && packageInfo.versionCode != app_version_code) 
			app_version_code = packageInfo.versionCode;
		modified = now;
		
		// store values
		edit.putLong("created", created);
		edit.putLong("modified", modified);
		edit.putInt("app_version_code", app_version_code);
		edit.putBoolean("licence_agreement", licence_agreement);
		edit.putBoolean("keep_awake", keep_awake);
		edit.putBoolean("auto_connect", auto_connect);
		edit.putBoolean("device_discovery", device_discovery);
		edit.putBoolean("check_update", check_update);
		edit.putBoolean("test_mode", test_mode);
		// A null address, or a null or empty address set, is skipped rather than written, so
		// storeAll cannot clear a stored value here; remove is the way to clear these keys.
		if (last_device_address != null) edit.putString("last_device_address", last_device_address);
		if (device_addresses != null && !device_addresses.isEmpty()) 
			edit.putStringSet("device_addresses", device_addresses);

		edit.commit();
	}

	//
	// Listener methods
	//
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Log.d(TAG, "onSharedPreferenceChanged key:"+key);
		updateValues();
	}

	//
	// Debugging
	//
	
	public void debug()
	{
		Log.d(TAG, "Preferences: ");
		Map<String, ?> prefsMap = prefs.getAll();
		Set<String> keys = prefsMap.keySet();
		Iterator<String> keyIter = keys.iterator();
		Object value, key;
		while (keyIter.hasNext())
		{
			key = keyIter.next();
			value = prefsMap.get(key);
			Log.d(TAG, "   (" + key + "," + value + ")");
		}
	}
}
