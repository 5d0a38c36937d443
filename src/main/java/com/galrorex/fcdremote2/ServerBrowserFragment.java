/*
 * Browses a remote file server and downloads chosen files with the platform DownloadManager. A
 * ServerRequestTask fetches a JSON listing for a path on a worker thread, and processReply turns
 * its items into ListItemDescriptor rows in listItems, which dataAdapter renders in fileList.
 * Tapping a directory row requests that directory's listing; tapping any other row checks that the
 * target stays under the local storage folder, creates the folder and queues a Wi-Fi-only
 * download. onCreate must run before onStart, which binds the adapter onCreate builds, and the
 * root listing is fetched again on every start and every refresh click.
 */
package com.galrorex.fcdremote2;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerBrowserFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	static final String SERVER_URL = "http://dl.melodix.example";

	/**
	 * Listing requests and file downloads are both built by appending a remote path to this
	 * prefix.
	 */
	static final String SERVER_QUERY_URL = SERVER_URL + "/?p=";
	private static final String TAG = "ServerBrowserFragment";
	private Button btnRefresh;
	private DownloadManager dm;
	private long enqueue;
	private ListView fileList;
	private LayoutInflater layoutInflater;
	private TextView textPath;
	/**
	 * Backed directly by listItems, so processReply can add to listItems and then call
	 * notifyDataSetChanged.
	 */
	ArrayAdapter<ServerBrowserFragment.ListItemDescriptor> dataAdapter;
	ArrayList<ListItemDescriptor> listItems;

	protected class ListItemDescriptor {
		static final int ITEM_TYPE_DIR = 1;
		static final int ITEM_TYPE_FILE = 2;
		String title;
		String path;
		int type;
		long size;

		ListItemDescriptor(String itmTitle, String itmPath, int itmType) {
			title = itmTitle;
			path = itmPath;
			type = itmType;
		}

		/**
		 * Reads name and type from one listing item, and size only for type "file". A missing name
		 * or type throws and is caught, leaving title null and type 0; any type other than
		 * ITEM_TYPE_DIR is handled as a file by getView and onItemClick. A file with no size keeps
		 * size 0.
		 */
		ListItemDescriptor(JSONObject json, String itmPath) {
			String itmTitle;
			String itmType;
			path = itmPath;
			try {
				itmTitle = json.getString("name");
				itmType = json.getString("type");
				if (itmTitle != null)
					title = itmTitle;

				if (itmType != null) {
					if (itmType.equals("dir"))
						type = ITEM_TYPE_DIR;
					else if (itmType.equals("file")) {
						type = ITEM_TYPE_FILE;
						size = json.getLong("size");
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String getPath() {
			return path;
		}

		/**
		 * Joins parent path and title with exactly one slash: "/music" and "a.mp3" give
		 * "/music/a.mp3", and "/" gives "/a.mp3". path must be non-empty, since its last character
		 * is read.
		 */
		String getFullPath() {
			String s = path.charAt(path.length() - 1) == '/' ? path : path
					+ '/';
			s += title;
			return s;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		listItems = new ArrayList<ServerBrowserFragment.ListItemDescriptor>();

		layoutInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Each row shows the title over a description: the parent path for directories, or the
		// byte size followed by the parent path for files.
		dataAdapter = new ArrayAdapter<ListItemDescriptor>(getActivity(),
				R.layout.item_file, listItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View row = convertView;
				if (row == null)
					row = layoutInflater.inflate(R.layout.item_file, null);

				String itmDesc;

				// US-locale grouping is used whatever the device locale, so 1234567 bytes under
				// "/music" shows as "1,234,567 bytes /music"; a size of 0 shows only the path.
				NumberFormat nf = NumberFormat.getInstance(Locale.US);

				ListItemDescriptor f = getItem(position);

				ImageView img = (ImageView) row.findViewById(R.id.ImageView1);

				if (f.type == ListItemDescriptor.ITEM_TYPE_DIR) {
					itmDesc = f.path;
					img.setImageResource(android.R.drawable.ic_input_get);
				} else {
					img.setImageResource(android.R.drawable.ic_media_ff);

					String s = f.size > 0 ? nf.format(f.size) + " bytes " : "";
					itmDesc = s + f.path;
				}

				TextView tv = (TextView) row.findViewById(R.id.textPath);
				tv.setText(f.title);
				TextView tv2 = (TextView) row.findViewById(R.id.textView2);
				tv2.setText(itmDesc);
				return row;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.layout_serverbrowser, container,
				false);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, " +++ onStart");

		// getView() returns the layout inflated by onCreateView, so these lookups need it to have
		// run; listeners and the adapter are reattached on every start.
		btnRefresh = (Button) getView().findViewById(R.id.btnScan);
		btnRefresh.setOnClickListener(this);

		fileList = (ListView) getView().findViewById(R.id.fileList);
		fileList.setOnItemClickListener(this);
		fileList.setAdapter(dataAdapter);

		textPath = (TextView) getView().findViewById(R.id.textPath);

		// Every start reloads the root listing, so the browser returns to "/" after the fragment
		// is stopped and restarted.
		new ServerRequestTask().execute(new String[] { "/" });
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index,
			long id) {
		Log.d(TAG, "onItemClick " + index + " x:" + id + " item:"
				+ adapter.getItemAtPosition(index).toString());

		ListItemDescriptor f = (ListItemDescriptor) adapter
				.getItemAtPosition(index);
		if (f != null) {
			// A directory is browsed by requesting the listing for parent path plus title; any
			// other type starts a download.
			if (f.type == ListItemDescriptor.ITEM_TYPE_DIR) {
				new ServerRequestTask().execute(new String[] { f.getFullPath() });
			} else {
				// Both the directory to create and the destination file must resolve, once
				// canonicalized, inside the local storage folder; a remote path whose ".." climbs
				// out of it is logged and nothing is created or queued.
				String localBase = getLocalStoragePath();
				if (!isInsideDirectory(localBase, localBase + f.getPath())
						|| !isInsideDirectory(localBase,
								localBase + f.getFullPath())) {
					Log.e(TAG, "Invalid download path: " + f.getFullPath());
					return;
				}
				Toast.makeText(
						getActivity().getApplicationContext(),
						String.format(getString(R.string.toast_download),
								f.getFullPath()), Toast.LENGTH_SHORT).show();

				dm = (DownloadManager) getActivity().getSystemService(
						Context.DOWNLOAD_SERVICE);
				Log.d(TAG, "DOWNLOAD: " + SERVER_QUERY_URL + f.getFullPath());
				Log.d(TAG, "TO: " + getLocalStoragePath() + f.getFullPath());

				// create the local directory
				buildLocalPath(getLocalStoragePath() + f.getPath());

				// Remote URL and local destination use the same full path, so "/music/a.mp3" on
				// the server is saved as the storage folder plus "/music/a.mp3", mirroring the
				// server tree.
				DownloadManager.Request request = new DownloadManager.Request(
						Uri.parse(SERVER_QUERY_URL + f.getFullPath()));

				request.setDestinationUri(Uri.parse("file://"
						+ getLocalStoragePath() + f.getFullPath()));
				// Wi-Fi only, so the download waits in the queue while the device is on another
				// network.
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				enqueue = dm.enqueue(request);
			}
		}

	}

	/**
	 * Refresh reloads the root listing, not the directory currently shown; other views are only
	 * logged.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnScan) {
			new ServerRequestTask().execute(new String[] { "/" });

		} else {
			Log.d(TAG, "onClick id:" + v.getId());
		}
	}

	/**
	 * Creates the directory and any missing parents; an existing directory is left as is.
	 */
	private void buildLocalPath(String path) {
		File f = new File(path);

		if (!f.exists()) {
			f.mkdirs();
		}

	}

	/**
	 * Canonical forms resolve ".." and symbolic links: base "/s/Lib" accepts "/s/Lib/a/../b"
	 * (canonical "/s/Lib/b") but rejects "/s/Lib/../x" (canonical "/s/x"). The added separator
	 * stops a sibling like "/s/Lib2" from passing the prefix test; a canonicalizing failure counts
	 * as outside.
	 */
	private boolean isInsideDirectory(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(basePath)
					|| target.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fetches one listing off the UI thread and passes the raw body to processReply on the UI
	 * thread; each request needs a new task, as an AsyncTask runs only once.
	 */
	private class ServerRequestTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// A null path falls back to the root; encoding keeps "/" intact, so "/my music" is
			// sent as "/my%20music".
			String req = params[0] != null ? params[0] : "/";

			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();

			Log.d(TAG, "ServerRequestTask " + req);

			HttpGet httpGet = new HttpGet(SERVER_QUERY_URL + Uri.encode(req, "/"));

			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} else {
					Log.e(TAG, "Failed to download file. Status:" + statusCode);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			// After a non-200 status or an I/O error the result is empty or partial, which
			// processReply fails to parse, so the current list stays on screen.
			return builder.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "REPLY: \n" + result);
			processReply(result);
		}
	}

	public void processReply(String reply) {
		try {
			JSONObject jsonRoot = new JSONObject(reply);

			// The result is not used, but the call throws when there is no "reply" object, which
			// aborts the whole update; a missing "path" or "items" does the same.
			jsonRoot.getJSONObject("reply");
			String path = jsonRoot.getString("path");

			JSONArray items = jsonRoot.getJSONArray("items");

			Log.d(TAG, "processReply path:" + path);

			if (path == null)
				path = "/";

			// Clearing the adapter also empties listItems, the list it was built on; new items
			// then go straight into listItems and appear with notifyDataSetChanged.
			dataAdapter.clear();
			fileList.clearChoices();

			if (items != null && items.length() > 0) {

				for (int i = 0; i < items.length(); i++) {
					try {
						JSONObject jsonItem = items.getJSONObject(i);

						// Each item records the listing's path as its parent, which getFullPath
						// builds on; a malformed item is logged and skipped without stopping the
						// rest.
						listItems.add(new ListItemDescriptor(jsonItem, path));

					} catch (JSONException e) {
						Log.e(TAG, "processReply item:" + i + " "
								+ e.getMessage());
					}
				}
			}
			dataAdapter.notifyDataSetChanged();
			textPath.setText(path);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a folder under external storage, creating it when missing, on every call; it has no
	 * trailing slash, so appended remote paths need their own leading slash.
	 */
	String getLocalStoragePath() {
		File externalStorageDir = Environment.getExternalStorageDirectory();
		Log.d(TAG,
				"getLocalStoragePath externalStorageDir:"
						+ externalStorageDir.getPath());

		String res = externalStorageDir.getPath() + "/Melodix/Lib";

		File p = new File(res);

		if (!p.exists()) {
			Log.d(TAG, "NOT EXIST " + p.getPath() + " Creating...");

			p.mkdirs();
		}

		return res;
	}
}
