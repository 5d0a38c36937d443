/*
 * Lets the user pick one playlist from the library held by the shared DeviceStatus instance and
 * returns the choice to the activity that started it. onCreate binds the playlists to sourcesList
 * with an adapter that shows each name, and a tap passes the name and row position to
 * returnSelectedSource, which toasts the choice, attaches both as result extras and finishes.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.fcd.Playlist;

import java.util.List;

public class SourcesListActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = "SourcesListActivity";
	ArrayAdapter<Playlist> dataAdapter;
	DeviceStatus device;
	List<Playlist> sources;
	private LayoutInflater layoutInflater;
	ListView sourcesList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_sources_title);
		setContentView(R.layout.sources_list);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		device = DeviceStatus.getInstance();

		Log.d(TAG, "Sources count: " + device.library.playlists.size());

		sourcesList = (ListView) findViewById(R.id.sourcesList);

		sourcesList.setOnItemClickListener(this);

		sources = device.library.getPlaylists();

		// Each row shows only the playlist name, reusing a recycled row when one is supplied.
		dataAdapter = new ArrayAdapter<Playlist>(this, R.layout.sources_item,
				sources) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View row = convertView;
				if (row == null)
					row = layoutInflater.inflate(R.layout.sources_item, null);

				Playlist source = getItem(position);

				TextView tv = (TextView) row.findViewById(R.id.textView1);
				tv.setText(source.name);
				return row;

			}
		};

		sourcesList.setAdapter(dataAdapter);

	}

	/**
	 * These lifecycle overrides only defer to the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index,
			long id) {

		Log.d(TAG, "onItemClick " + index + " x:" + id + " item:"
				+ adapter.getItemAtPosition(index).toString());

		Playlist src = (Playlist) adapter.getItemAtPosition(index);
		returnSelectedSource(src.name, index);

	}

	/**
	 * Writes the result into the intent that started this activity, as "source" (name) and
	 * "src_id" (row position), with RESULT_OK, so a caller that started it for a result receives
	 * both. The position is the row index, e.g. 0 for the first playlist shown, not an id taken
	 * from the playlist.
	 */
	private void returnSelectedSource(String src_name, int index) {

		Context context = getApplicationContext();
		CharSequence text = "Selected \n#" + index + " " + src_name;
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		Intent intent = getIntent();

		Bundle songInfo = new Bundle();
		songInfo.putString("source", src_name);
		songInfo.putInt("src_id", index);

		intent.putExtras(songInfo);
		setResult(RESULT_OK, intent);
		finish();

	}
}
