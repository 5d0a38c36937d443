/*
 * Shows the songs of the DeviceStatus singleton's playlist through an ArrayAdapter over
 * device.playlist.songs. The picked song goes back to the caller through setResult on the starting
 * intent. Each row shows its position plus one and the title, or the file name when there is no
 * title, with the artist or a blank line below.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.fcd.SongInfo;

/**
 * Lists the songs of the device's current playlist. A pick returns its title and its song number
 * as the device counts it, from 1.
 */
public class PlaylistActivity extends Activity implements AdapterView.OnItemClickListener {

	ArrayAdapter<SongInfo> dataAdapter;
	DeviceStatus device;
	private LayoutInflater layoutInflater;
	ListView songList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_playlist_title);
		setContentView(R.layout.playlist);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		device = DeviceStatus.getInstance();

		songList = (ListView) findViewById(R.id.songList);
		songList.setOnItemClickListener(this);

		// The adapter is given device.playlist.songs itself, not a copy, and this screen never
		// calls notifyDataSetChanged.
		dataAdapter = new ArrayAdapter<SongInfo>(this, R.layout.playlist_item, device.playlist.songs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null)
					row = layoutInflater.inflate(R.layout.playlist_item, null);
				SongInfo song = getItem(position);
				TextView tv = (TextView) row.findViewById(R.id.textView1);
				// Example: position 0 with no title and file name "a.mid" shows "#1 a.mid".
				tv.setText("#" + (position + 1) + " " + (song.title != null ? song.title : song.fileName));
				TextView tv2 = (TextView) row.findViewById(R.id.textView2);
				tv2.setText(song.artist != null ? song.artist : "");
				return row;
			}
		};
		songList.setAdapter(dataAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
		SongInfo song = (SongInfo) adapter.getItemAtPosition(index);
		// The starting intent is reused as the result, so any extras the caller put in it come
		// back alongside title and song_id.
		Intent intent = getIntent();
		intent.putExtra("title", song.title != null ? song.title : song.fileName);
		// index is the 0-based list position. Adding one matches the "#n" numbering: RemoteTest
		// picks index 2 and expects the device to receive "acs" with 3.
		intent.putExtra("song_id", index + 1);
		setResult(RESULT_OK, intent);
		finish();
	}
}
