/*
 * Browses a remote device's storage over HTTP, lets the user pick a medium from a spinner, walk
 * its directories, download files into the app's external directory and upload ("paste") a locally
 * selected set of files into the directory being shown. onStart registers listeners and asks for
 * the media list, and storage events then refill the media and file lists that the adapters show.
 * Spinner selection sets activeMedia and requests that medium's remembered directory, and list
 * clicks either descend or download. mediaPaths holds the last directory shown per medium. Bulk
 * transfer events drive a progress dialog.
 */
package com.galrorex.fcdremote2;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrorex.android.StorageHelper;
import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.NetServiceManager;
import com.galrorex.android.net.http.FcdHttpStorageManager;
import com.galrorex.android.net.http.FcdHttpStorageManager.FileInfo;
import com.galrorex.android.net.http.FcdHttpStorageManager.MediaInfo;
import com.galrorex.android.net.http.FcdHttpStorageManager.NodeInfo;
import com.galrorex.android.net.http.FcdHttpStorageManager.OnFcdHttpStorageListener;
import com.galrorex.android.net.http.HttpBulkTransfer;
import com.galrorex.android.net.http.HttpFileTransfer;
import com.galrorex.android.net.http.HttpFileTransferManager;
import com.galrorex.android.net.http.HttpFileTransferManager.OnHttpTransferEventListener;
import com.galrorex.android.net.http.HttpTransferHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FcdRemoteStorageFragment
	extends Fragment
	implements
	OnItemClickListener,
	OnClickListener,
	OnFcdHttpStorageListener,
	OnItemSelectedListener,
	OnHttpTransferEventListener
{
	/**
	 * Created with the fragment and used only to post the delayed dismissal of the progress dialog
	 * after a bulk transfer completes.
	 */
	final Handler			handler = new Handler();
	
	private static final String TAG = "RemoteStorageFragment";
	// UI elements
	Button					btnPaste;
	Button					btnTest;
	Button					btnDirUp;
	TextView				textPath;
	Spinner					spinner;
	ListView				listView;
	LayoutInflater			layoutInflater;
	ProgressDialog			progressDialog;
	
	// Helpers
	NetServiceManager		netServiceManager;
	HttpFileTransferManager	httpTransferManager;
	HttpTransferHelper		transferHelper;
	FcdHttpStorageManager	fcdHttpStorageManager;
	StorageHelper			storageHelper;

	// Adapters/Data Sources
	ArrayAdapter<NodeInfo>				mediaAdapter;
	ArrayAdapter<NodeInfo>				dataAdapter;
	/**
	 * Both lists come from the storage manager and back the adapters directly, so the adapters
	 * show whatever the manager put in them; notifyDataSetChanged is called after each storage
	 * event to redraw.
	 */
	List<NodeInfo>							fileList;
	List<NodeInfo>							mediaList;

	/**
	 * Stays null until the spinner selects a medium; onClick, onItemClick and updateFileList all
	 * dereference it.
	 */
	private MediaInfo								activeMedia = null;
	/**
	 * Maps a medium name to the last directory path shown for it; paths use "/" separators and "/"
	 * is the root.
	 */
	private Map<String, String>			mediaPaths = new LinkedHashMap<String, String>();

	/**
	 * Returns null for a null or empty name or one with no entry, so callers that append to the
	 * result need the medium to have been registered by updateMediaStatus first.
	 */
	private String getMediaPath(String media) {
		String path = null;
		if ((null != media) && (!media.isEmpty()) && (mediaPaths.containsKey(media))) {
			path = mediaPaths.get(media);
		}
		return path;
	}
	
	/**
	 * Resolves name against the app's external path and canonicalizes both sides, so ".." segments
	 * and links are resolved before the check. The result is true only when the target lies
	 * strictly below the base: "a/x.ogg" passes, "a/../../x" ends outside and fails, and "."
	 * equals the base itself and fails. An IOException while canonicalizing also gives false.
	 */
	private boolean isWithinDownloadDir(String name) {
		try {
			String base = new File(storageHelper.getAppExternalPath(), ".").getCanonicalPath();
			String target = new File(storageHelper.getAppExternalPath(), name).getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/app2" from matching a base of
			// "/data/app".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Removing before putting moves the entry to the end of the LinkedHashMap, since put on an
	 * existing key keeps its old position. It also writes the path to textPath, so it needs the
	 * view from onCreateView.
	 */
	private void setMediaPath(String media, String path) {
		if (mediaPaths.containsKey(media)) {
			mediaPaths.remove(media);
		}
		mediaPaths.put(media, path);
		textPath.setText(path);
		btnDirUp.setEnabled(! "/".equals(path));
	}
	
	/**
	 * Adds "/" for each listed medium not yet known and keeps existing paths, so returning to a
	 * medium resumes its last directory. Entries for media that disappear from the list are not
	 * removed.
	 */
	private void updateMediaStatus() {
		Log.d(TAG, "updateMediaStatus"+" media:"+mediaList.size()+" paths:"+mediaPaths.size());
		for (NodeInfo nodeInfo: mediaList) {
			if (! mediaPaths.containsKey(nodeInfo.getName())) {
				mediaPaths.put(nodeInfo.getName(), "/");
			}
		}
	}

	/**
	 * Derives the current medium path from the manager's list URL. For "/media/lib/a/b" the split
	 * gives "", "media", "lib", "a", "b"; parts[1] must be "media" and parts[2] must equal the
	 * active medium, and the rest rebuilds "/a/b". For "/media/lib/" split drops the trailing
	 * empty string, nothing is appended, and the path falls back to "/". It also sets the Paste
	 * button state.
	 */
	private void updateFileList() {
		String path = fcdHttpStorageManager.getFileListUrl();
		Log.d(TAG, "updateFileList"+" url:"+path);
		
		if (null != path) {
			String[] parts = path.split(File.separator);
			if (! "media".equals(parts[1])) {
				Log.w(TAG, "updateFileList"+" Invalid path:"+path);
			} else {
				if (activeMedia.getName().equals(parts[2])) {
					StringBuilder sb= new StringBuilder();
					for (int i=3;i<parts.length;i++) {
						// Skipping empty segments collapses doubled separators such as "a//b" into
						// "/a/b".
						if (!parts[i].isEmpty()) {
							Log.d(TAG, "-"+parts[i]);
							sb.append(File.separator+parts[i]);
						}
					}
					String media_path = sb.toString();
					if (media_path.isEmpty()) {
						media_path = File.separator;
					}
					Log.d(TAG, "updateFileList"+" media:"+activeMedia.getName()+" path:"+media_path);
					setMediaPath(activeMedia.getName(), media_path);
					
					// Paste is enabled only when a local selection exists and its total size is
					// strictly below the active medium's free size; the label uses "item" for one
					// entry and "items" otherwise.
					if (transferHelper.hasLocalSelection() && (transferHelper.getLocalSelectionSize()<activeMedia.freesize)) {
						btnPaste.setEnabled(true);
						if (transferHelper.getLocalSelectionCount()>1) {
							btnPaste.setText(String.format("Paste %d items (%s)", transferHelper.getLocalSelectionCount(), HttpTransferHelper.getSizeString(transferHelper.getLocalSelectionSize())));
						} else {
							btnPaste.setText(String.format("Paste %d item (%s)", transferHelper.getLocalSelectionCount(), HttpTransferHelper.getSizeString(transferHelper.getLocalSelectionSize())));
						}
					} else {
						btnPaste.setEnabled(false);
						btnPaste.setText("Paste");
					}
				} else {
					Log.w(TAG, "updateFileList"+" Media name don't match. active:"+activeMedia.getName()+" url:"+parts[2]);
				}
			}
		}
	}
	
	/**
	 * Fetches the manager singletons, points downloads and the ".transfers" list file at the app's
	 * external path, and builds both adapters. They are built here so onCreateView can attach
	 * them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		netServiceManager = NetServiceManager.getInstance();
		fcdHttpStorageManager = FcdHttpStorageManager.getInstance();
		storageHelper = StorageHelper.getInstance();
        
		httpTransferManager = HttpFileTransferManager.getInstance();
		transferHelper = HttpTransferHelper.getInstance();
		
		Log.w(TAG, "StorageHelper path:"+storageHelper.getAppExternalPath()+" check:"+storageHelper.checkAppExternalPath());

		httpTransferManager.setDownloadDir(storageHelper.getAppExternalPath());
		httpTransferManager.setTransfersFile(new File(storageHelper.getAppExternalPath(), ".transfers"));
		
		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fileList = fcdHttpStorageManager.getFileList();
		mediaList = fcdHttpStorageManager.getMediaList();

		// getView and getDropDownView render the same row, with the name and the space string; the
		// cast to MediaInfo expects the media list to hold only MediaInfo nodes.
		mediaAdapter = new ArrayAdapter<NodeInfo>(getActivity(), R.layout.item_media, mediaList) {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	View row = convertView;
	        	if (null == row) {
	        		row =  layoutInflater.inflate(R.layout.item_media, null);
	        	}
	        	MediaInfo mediaInfo = (MediaInfo) this.getItem(position);
	        	TextView txtTitle = (TextView)row.findViewById(R.id.textTitle);
	        	txtTitle.setText(mediaInfo.getName());
	        	TextView txtDesc = (TextView)row.findViewById(R.id.textDesc);
	        	txtDesc.setText(mediaInfo.getSpaceString());
	    		return row;
	        }
	        public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        	View row = convertView;
	        	if (null == row) {
	        		row =  layoutInflater.inflate(R.layout.item_media, null);
	        	}
	        	MediaInfo mediaInfo = (MediaInfo) this.getItem(position);
	        	TextView txtTitle = (TextView)row.findViewById(R.id.textTitle);
	        	txtTitle.setText(mediaInfo.getName());
	        	TextView txtDesc = (TextView)row.findViewById(R.id.textDesc);
	        	txtDesc.setText(mediaInfo.getSpaceString());
	    		return row;
	        }
	    };

	 // Provide a new Adapter to our ListView
	   dataAdapter = new ArrayAdapter<NodeInfo>(getActivity(), R.layout.item_file, fileList) {

	        // The second text is set only for FileInfo entries; for other nodes the row keeps
	        // whatever text its view already held.
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	                View row = convertView;

	            if (null == row)
	            row =  layoutInflater.inflate(R.layout.item_file, null);

	            NodeInfo itm = this.getItem(position);
	        
	            TextView tv = (TextView)row.findViewById(R.id.textPath);
	            TextView tv2 = (TextView)row.findViewById(R.id.textView2);
	            tv.setText(itm.getName());
	            if (itm instanceof FileInfo) {
		            FileInfo fileInfo = (FileInfo) itm;
		            tv2.setText(fileInfo.getAttribString());
	            }
	            return row;
	        }
	    };
	}
	
	/**
	 * Wires the list and spinner to this fragment and starts with Paste and Up disabled, the test
	 * button hidden and the path shown as "/".
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_remotestorage, container, false);
		listView = (ListView)view.findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		listView.setAdapter(dataAdapter);
		
		spinner = (Spinner)view.findViewById(R.id.spinner1);
		spinner.setAdapter(mediaAdapter);
		spinner.setOnItemSelectedListener(this);
		
		btnTest = (Button)view.findViewById(R.id.button1);
		btnTest.setOnClickListener(this);
		btnTest.setVisibility(View.GONE);
		
		btnPaste = (Button)view.findViewById(R.id.btnPaste);
		btnPaste.setOnClickListener(this);
		btnPaste.setEnabled(false);
		
		btnDirUp = (Button)view.findViewById(R.id.btnUp);
		btnDirUp.setOnClickListener(this);
		btnDirUp.setEnabled(false);
		
		textPath = (TextView)view.findViewById(R.id.textView1);
		textPath.setText("/");
		
		return view;
	}

	/**
	 * Listeners are registered on every start. The media list is requested only when a session
	 * address is known; with none, nothing is loaded until a later start.
	 */
	@Override
	public void onStart() {
		Log.v(TAG, "+ onStart");
		super.onStart();
		fcdHttpStorageManager.registerListener(this);
		httpTransferManager.registerListener(this);
		String host = netServiceManager.getSessionAddress();
		if (null != host) {
			fcdHttpStorageManager.setHost(host);
			fcdHttpStorageManager.requestMediaList();
			showToast("Retrieving media...", Toast.LENGTH_SHORT, 0);
		}
	}
	
	/**
	 * Unregistering here means storage and transfer events while stopped are not delivered to this
	 * fragment.
	 */
	@Override
	public void onStop() {
		Log.v(TAG, "+ onStop");
		super.onStop();
		httpTransferManager.unregisterListener(this);
		fcdHttpStorageManager.unregisterListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Cuts the last segment: "/a/b" becomes "/a", and "/a" becomes an empty string. The shown
		// path changes only when the resulting EVENT_DIR_UPDATE arrives and updateFileList runs.
		if (v == btnDirUp) {
			Log.d(TAG, "DIR UP!!!");
			String path = getMediaPath(activeMedia.getName());
			fcdHttpStorageManager.requestDirList(activeMedia.getName(), path.substring(0, path.lastIndexOf("/")));
		}
		if (v == btnPaste) {
			HttpBulkTransfer upload = null;
			try {
				// Builds a bulk upload of the local selection into the active medium's current
				// directory on the session host.
				upload = transferHelper.prepareUpload(netServiceManager.getSessionAddress(),activeMedia.getName(),getMediaPath(activeMedia.getName()));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// The selection is cleared only once an upload was prepared. If preparing fails, upload
			// stays null and the selection is kept for another try.
			if (null != upload) {
				transferHelper.clearLocalSelection();
				btnPaste.setText("Paste");
				btnPaste.setEnabled(false);
				httpTransferManager.startBulkTransfer(upload);
			}
		}
		// The button is hidden in onCreateView. When clicked, it resets the transfers, queues a
		// fixed set of downloads and uploads against the session host, and then stores the
		// transfer list.
		if (v == btnTest) {
			String host = netServiceManager.getSessionAddress();
			if (null != host) {
		        try {
		        	httpTransferManager.initTransfers();

		        	httpTransferManager.downloadFile(host, "/img/controls.png", "img/controls.png");
		            httpTransferManager.downloadFile(host, "/index.html","index.html");
		            httpTransferManager.downloadFile(host, "/media","media.json");
		            httpTransferManager.downloadFile(host, "/media/lib","lib_root.json");
		            
		            httpTransferManager.downloadFile(host, "/media/lib/library","lib/library");
		            
		            httpTransferManager.downloadFile(host, "/media/lib/0010 Lipa Jazz S2","0010 Lipa Jazz S2.json");
		            httpTransferManager.downloadFile(host, "/media/lib/0010 Lipa Jazz S2/lola.ogg","lola.ogg");
		            
		            httpTransferManager.uploadFile(host, "/media/lib/media.json","media.json");
		            httpTransferManager.uploadFile(host, "/media/lib/lola.ogg","lola.ogg");
		            
		            httpTransferManager.storeTransfers();
		            
		        } catch (MalformedURLException e) {
		        	Log.e(TAG, e.getMessage());
		            e.printStackTrace();
		        } catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The cast expects every entry in the file list to be a FileInfo. A directory appends its name
	 * to the current path and requests that listing. A file is downloaded from
	 * "/media/<medium><path>" to the same path without its leading "/", so medium "lib", path "/a"
	 * and file "x.ogg" give remote "/media/lib/a/x.ogg" and local "a/x.ogg".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfo fileInfo = (FileInfo) dataAdapter.getItem(position);
		Log.d(TAG, "onItemClick item:"+fileInfo.getName()+" dir:"+fileInfo.isDir());
		if (fileInfo.isDir()) {
			String path = getMediaPath(activeMedia.getName());
			if (!path.endsWith("/")) {
				path+="/";
			}
			path+=fileInfo.getName();
			fcdHttpStorageManager.requestDirList(activeMedia.getName(), path);
		} else {
			String host = netServiceManager.getSessionAddress();
			String path = getMediaPath(activeMedia.getName());
			if (!path.endsWith("/")) {
				path+="/";
			}
			path+=fileInfo.getName();
			// The local name is checked against the download directory before any transfer starts;
			// a name that resolves outside it is logged and dropped.
			if (!isWithinDownloadDir(path.substring(1))) {
				Log.w(TAG, "onItemClick"+" Invalid download path:"+path);
				return;
			}
		    try {
				httpTransferManager.downloadFile(host, "/media/"+activeMedia.getName()+path, path.substring(1));
			} catch (MalformedURLException e) {
	            e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Log.d(TAG, "onItemSelected");
		if (parent == spinner) {
			NodeInfo node = mediaList.get(pos);
			Log.d(TAG, "SPINNER item:"+pos+":"+node.getName());
			activeMedia=(MediaInfo) node;
			fcdHttpStorageManager.requestDirList(node.getName(),this.getMediaPath(node.getName()));
			showToast("Retrieving data...", Toast.LENGTH_SHORT, 100);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapter) {
		Log.d(TAG, "onNothingSelected");
	}

	/**
	 * Show Android toast
	 * 
	 * @param	text		main text
	 * @param	duration	toast duration
	 * @param	yOffset		vertical offset (pixels)
	 */
	void showToast(String text, int duration, int yOffset) {
		Toast toast = Toast.makeText(getActivity(), text, duration);
		toast.setGravity(Gravity.CENTER,0,yOffset);
		toast.show();
	}
	
	/**
	 * Creates and shows a dialog only when none exists, so calls while one is open are ignored. A
	 * positive max gives a horizontal bar with that maximum, while zero or less gives an
	 * indeterminate one. The dialog cannot be cancelled by the user.
	 */
	void showProgressDialog(String title, String msg, int max) {
		if (null==progressDialog) {
			progressDialog = new ProgressDialog(getActivity());
			if (max>0) {
				progressDialog.setIndeterminate(false);
				progressDialog.setMax(max);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			} else{
				progressDialog.setIndeterminate(true);
			}
			progressDialog.setTitle(title);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	@Override
	public void onFcdHttpStorageEvent(int what) {
		Log.w(TAG, "onFcdHttpStorageEvent what:"+what);

		// directory listing received
		if (what == FcdHttpStorageManager.EVENT_DIR_UPDATE) {
			updateFileList();
			dataAdapter.notifyDataSetChanged();
		}
		// media list received
		if (what == FcdHttpStorageManager.EVENT_MEDIA_UPDATE) {
			updateMediaStatus();
			mediaAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBulkTransferError(int err_code, HttpBulkTransfer transfer) {
		
	}

	@Override
	public void onBulkTransferEvent(int what, HttpBulkTransfer transfer, HttpFileTransfer item) {
		switch (what) {
		case HttpFileTransferManager.EVENT_BULK_START:
			Log.d(TAG, "Bulk Transfer START");
			showProgressDialog("Transfer","initializing",transfer.getItemCount());
			
			break;
		case HttpFileTransferManager.EVENT_BULK_COMPLETE:
			Log.d(TAG, "Bulk Transfer COMPLETE");
			if (null!=progressDialog) {
				progressDialog.setMessage("completed");
				// The 600 ms delay keeps "completed" visible briefly; clearing the field
				// afterwards lets the next START create a new dialog.
				handler.postDelayed(new Runnable() {
					@Override
					public void run () {
						progressDialog.dismiss();
						progressDialog=null;
					}
				}, 600);
			}
			break;
		case HttpFileTransferManager.EVENT_ITEM_START:
			Log.d(TAG, "Item Transfer START "+item.getName());
			if (null!=progressDialog) {
				progressDialog.setMessage(item.src);
			}
			break;
		case HttpFileTransferManager.EVENT_ITEM_COMPLETE:
			Log.d(TAG, "Item Transfer COMPLETE "+item.getName());
			if (null!=progressDialog) {
				progressDialog.setMessage("-");
				progressDialog.setProgress(transfer.getTransferedCount());
			}
			break;
		default:
			break;
		}
		
	}
}
