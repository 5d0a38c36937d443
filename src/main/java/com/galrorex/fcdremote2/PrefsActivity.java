/*
 * Shows the app's settings screen by placing a preference fragment over the whole content view,
 * and copies each edit into AppPreferences. The fragment inflates the preference XML and looks up
 * six preferences by key. It gives each one a change listener that writes the new value under its
 * own AppPreferences key, and shows a toast for the checkboxes. On every start the fragment
 * reloads AppPreferences and pushes its values back into the widgets, so the screen shows what
 * AppPreferences holds, not only what the framework itself persisted.
 */
package com.galrorex.fcdremote2;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.galrorex.android.log.Log;

public class PrefsActivity extends PreferenceActivity 
{
	private static final String TAG = "PrefsActivity";

	Bundle prefsBundle = null;
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The fragment replaces the whole content view.
		getFragmentManager().beginTransaction().replace(android.R.id.content,	new GeneralPreferenceFragment()).commit();
	}	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	/**
    * This fragment shows general preferences.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment 
	{
		/**
		 * Cached address text. It is set by the edit listener and by getPrefs, where a null value
		 * from AppPreferences becomes an empty string.
		 */
		String lastDeviceAddress;
		AppPreferences appPrefs = null;

		CheckBoxPreference prefAutoConnect = null;
		CheckBoxPreference prefKeepAwake = null;
		CheckBoxPreference prefDeviceDiscovery = null;
		CheckBoxPreference prefCheckUpdate = null;
		CheckBoxPreference prefTestMode = null;
		EditTextPreference prefLastDeviceAddress = null;

		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.preferences);
			appPrefs = AppPreferences.getInstance(getActivity().getApplicationContext());

			// Each key must exist in R.xml.preferences with the matching preference type. A
			// missing key returns null here, and the listener registration below then fails; a
			// wrong type fails the cast.
			prefAutoConnect = (CheckBoxPreference) findPreference("prefAutoConnect"); 
			prefKeepAwake = (CheckBoxPreference) findPreference("prefKeepAwake"); 
			prefDeviceDiscovery = (CheckBoxPreference) findPreference("prefDeviceDiscovery"); 
			prefLastDeviceAddress = (EditTextPreference) findPreference("prefLastDeviceAddress"); 
			prefCheckUpdate = (CheckBoxPreference) findPreference("prefCheckUpdate"); 
			prefTestMode = (CheckBoxPreference) findPreference("prefTestMode"); 
			
			prefAutoConnect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object prefValue) 
				{
					CheckBoxPreference pref = (CheckBoxPreference)preference;
					boolean newState = false;
					String toastMsg;
					// The listener runs before the framework applies the click, so isChecked still
					// reports the old state and the stored value is its inverse. For example, a
					// box that was checked (true) stores false and shows the OFF toast. The
					// prefValue argument, which carries the new value, is not read.
					if (pref.isChecked()) 
					{
						toastMsg = "The AutoConnect has been set OFF";
					} 
					else 
					{
						toastMsg = "The AutoConnect has been set ON";
						newState = true;
					}
					Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
					
					appPrefs.storeBoolean("auto_connect", newState);
					
					// Returning true lets the framework accept and persist the click. Returning
					// false would leave the box unchanged while AppPreferences already held the
					// inverted value, since it is stored first.
					return true;
				}
			});
			
			prefDeviceDiscovery.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object prefValue) 
				{
					CheckBoxPreference pref = (CheckBoxPreference)preference;
					boolean newState = false;
					String toastMsg;
					// Same inversion as the AutoConnect listener, stored under device_discovery.
					if (pref.isChecked()) 
					{
						toastMsg = "The Device Discovery has been set OFF";
					} 
					else 
					{
						toastMsg = "The Device Discovery has been set ON";
						newState = true;
					}
					Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
					
					appPrefs.storeBoolean("device_discovery", newState);
					
					return true;
				}
			});
			
			prefKeepAwake.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object prefValue) 
				{
					CheckBoxPreference pref = (CheckBoxPreference)preference;
					boolean newState = false;
					String toastMsg;
					// Same inversion, stored under keep_awake.
					if (pref.isChecked()) 
					{
						toastMsg = "The KeepAwake has been set OFF";
					} 
					else 
					{
						toastMsg = "The KeepAwake has been set ON";
						newState = true;
					}
					Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
					
					appPrefs.storeBoolean("keep_awake", newState);
					
					return true;
				}
			});
			
			prefLastDeviceAddress.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object prefValue) 
				{
					// For the text preference the new value comes from prefValue, because getText
					// still returns the old text while this listener runs.
					String value = (String)prefValue;
					Log.d(TAG, "onPreferenceChange lastDeviceAddress value:" + value);
					
					lastDeviceAddress = value;
					
					appPrefs.storeString("last_device_address", lastDeviceAddress);
					
					return true;
				}
			});
			
			prefCheckUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object prefValue) 
				{
					CheckBoxPreference pref = (CheckBoxPreference)preference;
					boolean newState = false;
					String toastMsg;
					// Same inversion, stored under check_update.
					if (pref.isChecked()) 
					{
						toastMsg = "Check For Update has been set OFF";
					} 
					else 
					{
						toastMsg = "Check For Update has been set ON";
						newState = true;
					}
					Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
					
					appPrefs.storeBoolean("check_update", newState);
					
					return true;
				}
			});
			
			prefTestMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object prefValue) 
				{
					CheckBoxPreference pref = (CheckBoxPreference)preference;
					boolean newState = false;
					String toastMsg;
					// Same inversion, stored under test_mode.
					if (pref.isChecked()) 
					{
						toastMsg = "Test mode has been set OFF";
					} 
					else 
					{
						toastMsg = "Test mode has been set ON";
						newState = true;
					}
					Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
					
					appPrefs.storeBoolean("test_mode", newState);
					
					return true;
				}
			});
		}
		
		@Override
		public void onStart()
		{
			super.onStart();
			
			// This runs on every start, so values changed elsewhere while the screen was stopped
			// are shown again on return.
			getPrefs();
		}
		
		private void getPrefs()
		{
	        // Reloads the AppPreferences fields before they are read. Without this, the widgets
	        // would show whatever AppPreferences last loaded.
	        appPrefs.updateValues();
	        
	        lastDeviceAddress = appPrefs.last_device_address != null ? appPrefs.last_device_address : ""; 
            
	        // setChecked and setText do not call the change listeners, so restoring the widgets
	        // here neither shows toasts nor writes back to AppPreferences.
	        prefAutoConnect.setChecked(appPrefs.auto_connect);
			prefDeviceDiscovery.setChecked(appPrefs.device_discovery);
			prefKeepAwake.setChecked(appPrefs.keep_awake);
			prefCheckUpdate.setChecked(appPrefs.check_update);
			prefTestMode.setChecked(appPrefs.test_mode);
			
			prefLastDeviceAddress.setText(lastDeviceAddress);
		}
		
	}
}
