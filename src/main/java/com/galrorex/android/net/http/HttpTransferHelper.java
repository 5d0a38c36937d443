/*
 * Keeps a list of local files and folders chosen for upload, with no duplicates, sums their size
 * on disk, and turns the selection into one HttpBulkTransfer of PUT requests. prepareUpload
 * expands each selected folder with scanDirectoryFiles into relative names. It pairs each local
 * path with a URL under /media/<mediaName><mediaPath> on the given host, then sets the byte total
 * from getLocalSelectionSize. The selection lives on the shared instance from getInstance, so it
 * persists across calls until clearLocalSelection empties it.
 */
package com.galrorex.android.net.http;

import com.galrorex.android.log.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HttpTransferHelper {
	private static final String TAG = "HttpTransferHelper";
	
	private static HttpTransferHelper _instance = null;

	/**
	 * Creates the shared instance on first use; synchronized so that two threads calling at once
	 * get the same object.
	 */
	public static synchronized HttpTransferHelper getInstance(){
		if (_instance == null)
			_instance = new HttpTransferHelper();
		return _instance;
	}
	
	private static final long SIZE_KB = 1024;
	private static final long SIZE_MB = SIZE_KB * SIZE_KB;
	private static final long SIZE_GB = SIZE_MB * SIZE_KB;

	private List<File> localSelection = new ArrayList<File>();
	private List<String> remoteSelection = new ArrayList<String>();

	public boolean hasLocalSelection() {
		return localSelection.size() > 0;
	}

	/**
	 * Returns the internal list itself, so a caller that changes it changes the selection
	 * directly.
	 */
	public List<File> getLocalSelection() {
		return localSelection;
	}
	
	public int getLocalSelectionCount() {
		return localSelection.size();
	}

	public void clearLocalSelection() {
		localSelection.clear();
	}

	/**
	 * Duplicates are judged by File.equals, which compares path strings, and a repeat returns
	 * false without adding.
	 */
	public boolean addToLocalSelection(File f) {
		if (localSelection.contains(f))
			return false;
		else
			return localSelection.add(f);
	}
	
	public long getLocalSelectionSize(){
		long totalSize = 0;
		for(File f : localSelection){
			// A path that no longer exists is neither a directory nor a file and adds zero.
			if (f.isDirectory()){
				totalSize += calculateDirectorySize(f);
			}
			if (f.isFile()){
				totalSize += f.length();
			}
		}
		return totalSize;
	}
	
	private long calculateDirectorySize(File f) {
		long contentSize = 0;
		
		File[] content = f.listFiles();
		// An unreadable folder adds nothing.
		if (content == null)
			return contentSize;
		for(File c : content){
			if (c.isDirectory()){
				contentSize += calculateDirectorySize(c);
			}
			if (c.isFile()){
				contentSize += c.length();
			}
		}
		
		return contentSize;
	}
	
	private List<String> scanDirectoryFiles(File file, String baseParam){
		
		List<String> fileList = new ArrayList<>();
		// For a folder "photos" holding x.jpg and sub/y.jpg, the result is photos, then in
		// listFiles order photos/x.jpg, photos/sub and photos/sub/y.jpg; the folder's own name
		// always comes first.
		String localPath = (baseParam == null?"":baseParam)+file.getName();
		fileList.add(localPath);

		// Paths of the children are relative to the parent of the scanned top-level directory
		String base = localPath + "/";
		
		File[] children = file.listFiles();
		// An unreadable folder is sent without its contents.
		if (children == null)
			return fileList;
		for(File f : children){
			if (f.isDirectory()){
				fileList.addAll(scanDirectoryFiles(f, base));
			}
			if (f.isFile()){
				localPath = base+f.getName();
				fileList.add(localPath);
			}
		}
		
		return fileList;
	}

	public HttpBulkTransfer prepareUpload(String host, String mediaName, String mediaPath) throws URISyntaxException, MalformedURLException {
		
		HttpBulkTransfer upload = new HttpBulkTransfer();
		
		for (File f : localSelection) {
			
			// Every item name is relative to this parent, so joining them rebuilds the full local
			// path, e.g. /sdcard + / + photos/x.jpg gives /sdcard/photos/x.jpg.
			String basePath = f.getParent();
			List<String> fileList = new ArrayList<>();

			if (f.isFile()){
				fileList.add(f.getName());
			}
			if (f.isDirectory()){
				// Folder entries themselves also become transfers, alongside the files inside
				// them.
				fileList.addAll(scanDirectoryFiles(f, null));
			}
			
			for(String item: fileList){
				
				// With mediaName "usb" and mediaPath "/docs", item "a.txt" becomes
				// /media/usb/docs/a.txt; the slash is added only when mediaPath lacks one.
				String remotePath = "/media/" + mediaName + mediaPath;
				if (!remotePath.endsWith("/")){
					remotePath += "/";
				}
				remotePath += item;

				// The multi-argument URI constructor percent-encodes characters that are illegal
				// in a path, such as spaces.
				URL url = new URI("http", host, remotePath, null).toURL();
				
				Log.d(TAG, basePath + File.separator + item);
				Log.d(TAG, url.toString());

				HttpFileTransfer ft = new HttpFileTransfer(HttpFileTransferManager.HTTP_METHOD.PUT, basePath + File.separator + item, url.toString());
				upload.addFileTransfer(ft);
			}
		}

		// The byte total comes from a second walk of the selection on disk, not from the items
		// listed above.
		upload.setTotalBytes(getLocalSelectionSize());
		
		return upload;
	}

	
	public static String getSizeString(long size) {
		float value = size;
		String unit = "B";
		
		// Thresholds use strict greater-than: 1024 stays "1024.00 B", 1536 gives 1536/1024 = "1.50
		// KB", and the decimal separator follows the default locale.
		if (size > SIZE_GB) {
			value = (float) size / SIZE_GB;
			unit = "GB";
		} else if (size > SIZE_MB) {
			value = (float) size / SIZE_MB;
			unit = "MB";
		} else if (size > SIZE_KB) {
			value = (float) size / SIZE_KB;
			unit = "KB";
		}
		
		return String.format("%.2f %s", value, unit);
	}

}
