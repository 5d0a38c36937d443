/*
 * Lists the file transfers tracked by the shared HttpFileTransferManager, one row per transfer
 * with its file name and progress. Every start refills the adapter from the manager, while
 * update() only redraws the rows the adapter already holds.
 */
package com.galrorex.fcdremote2;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.net.http.HttpFileTransfer;
import com.galrorex.android.net.http.HttpFileTransferManager;

import java.util.ArrayList;
import java.util.List;

public class TransfersFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	Button btnTest;

	ArrayAdapter<HttpFileTransfer> dataAdapter;
	LayoutInflater layoutInflater;
	ListView listView;
	TextView textPath;

	HttpFileTransferManager transferManager;

	List<HttpFileTransfer> transfers = new ArrayList<HttpFileTransfer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		transferManager = HttpFileTransferManager.getInstance();

		layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		dataAdapter = new ArrayAdapter<HttpFileTransfer>(getActivity(),
				R.layout.item_transfer, transfers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View row = convertView;
				if (row == null)
					row = layoutInflater.inflate(R.layout.item_transfer, null);

				String itmDesc;

				HttpFileTransfer t = getItem(position);

				// Progress reads as type name, bytes so far and total, e.g. a transfer at 512 of
				// 2048 bytes shows its type name followed by ": 512/2048".
				itmDesc = t.type.name() + ": " + t.totalBytes
						+ "/" + t.contentSize;

				// file name part of the destination path
				String title = t.dst.substring(
						t.dst.lastIndexOf('/') + 1, t.dst.length());

				// The title is the text after the last "/" of the destination, e.g.
				// "/a/b/song.mp3" gives "song.mp3"; with no "/" lastIndexOf returns -1, so the
				// whole string is shown.
				TextView tv = (TextView) row.findViewById(R.id.textPath);
				tv.setText(title);
				TextView tv2 = (TextView) row.findViewById(R.id.textView2);
				tv2.setText(itmDesc);
				return row;
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.layout_transfers, container,
				false);
		listView = (ListView) view.findViewById(R.id.listView1);

		listView.setOnItemClickListener(this);
		// The fragment also handles context menus for long presses on rows.
		listView.setOnCreateContextMenuListener(this);

		listView.setAdapter(dataAdapter);

		textPath = (TextView) view.findViewById(R.id.textView1);

		// The header starts at "/" and nothing in this class changes it.
		textPath.setText("/");

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Clearing first keeps a restarted fragment from listing transfers twice; the adapter's
		// list is then refilled with the manager's current entries.
		dataAdapter.clear();
		dataAdapter.addAll(transferManager.getTransfers());
		update();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	/**
	 * Only re-renders existing rows, so it must run on the UI thread and does not fetch new
	 * transfers from the manager.
	 */
	public void update() {
		dataAdapter.notifyDataSetChanged();
	}

}
