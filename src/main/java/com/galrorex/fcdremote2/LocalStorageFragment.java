/*
 * Lists one folder at a time from StorageHelper.getDirContents in an ArrayAdapter backed by the
 * files list. Tapping a row changes folder, and each row's check box adds or removes that File in
 * HttpTransferHelper's shared local selection. currentDir outlives onStart, so coming back to the
 * tab relists the last folder shown.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrorex.android.StorageHelper;
import com.galrorex.android.net.http.HttpTransferHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's folder on the phone: a folder opens, ".." goes up, and the check box puts a file or
 * folder into the local selection that the device tab pastes.
 */
public class LocalStorageFragment extends Fragment implements AdapterView.OnItemClickListener {

	StorageHelper storageHelper;
	HttpTransferHelper transferHelper;
	LayoutInflater layoutInflater;
	ListView listView;
	TextView textPath;
	/**
	 * Null until the first successful showDir; showDir(null) then records getAppExternalPath() as
	 * the folder shown.
	 */
	File currentDir = null;
	/**
	 * The adapter's backing list; showDir clears and refills it in place, so the adapter keeps the
	 * same list.
	 */
	List<File> files = new ArrayList<File>();
	ArrayAdapter<File> dataAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storageHelper = StorageHelper.getInstance();
		transferHelper = HttpTransferHelper.getInstance();
		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dataAdapter = new ArrayAdapter<File>(getActivity(), R.layout.item_file, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				// A recycled row is reused as it is; a new one is inflated only when there is
				// none.
				if (row == null)
					row = layoutInflater.inflate(R.layout.item_file, null);
				final File f = getItem(position);
				// The ".." entry is the link upward; its check box is hidden so that link can
				// never enter the selection.
				boolean up = "..".equals(f.getName());

				ImageView img = (ImageView) row.findViewById(R.id.ImageView1);
				img.setImageResource(f.isDirectory() ? android.R.drawable.ic_input_get : android.R.drawable.ic_media_ff);
				((TextView) row.findViewById(R.id.textPath)).setText(f.getName());
				((TextView) row.findViewById(R.id.textView2)).setText(f.isDirectory() ? "" : HttpTransferHelper.getSizeString(f.length()));

				CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox1);
				checkBox.setVisibility(up ? View.GONE : View.VISIBLE);
				// The tick is read again from the shared selection on every bind, otherwise a
				// recycled row would keep the tick of the file it showed before.
				checkBox.setChecked(transferHelper.getLocalSelection().contains(f));
				// A new listener is set on each bind so that it captures this row's File f and not
				// the one from the row's previous use.
				checkBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (((CheckBox) v).isChecked())
							transferHelper.addToLocalSelection(f);
						else
							transferHelper.getLocalSelection().remove(f);
					}
				});
				return row;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_localstorage, container, false);
		listView = (ListView) view.findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		listView.setAdapter(dataAdapter);
		textPath = (TextView) view.findViewById(R.id.textView1);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so files added or removed while the tab was hidden show up.
		showDir(currentDir);
	}

	private void showDir(File dir) {
		List<File> contents = storageHelper.getDirContents(dir);
		// When getDirContents returns null, nothing changes: currentDir, the list and the path
		// label stay on the previous folder.
		if (contents != null) {
			currentDir = dir != null ? dir : storageHelper.getAppExternalPath();
			files.clear();
			files.addAll(contents);
			dataAdapter.notifyDataSetChanged();
			// textPath comes from onCreateView, which the fragment lifecycle runs before onStart.
			textPath.setText(currentDir.getPath());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = files.get(position);
		// For a ".." entry such as /a/b/.., getParentFile() is /a/b, the folder being shown, and
		// its parent /a is the folder above; a plain file does nothing on a tap.
		if ("..".equals(f.getName()))
			showDir(f.getParentFile().getParentFile());
		else if (f.isDirectory())
			showDir(f);
	}
}
