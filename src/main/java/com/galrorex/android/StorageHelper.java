/*
 * Resolves an app directory under external storage, creates it when needed, checks that external
 * storage is mounted, and lists a directory for browsing. The listing is an optional ".." entry,
 * then sorted directories, then sorted files. A single lazily created instance is shared through
 * the synchronized getInstance. The base path set by setBasePath decides where getAppExternalPath
 * points, and getDirContents uses that path both as its default directory and as the boundary for
 * adding "..".
 */
package com.galrorex.android;

import android.os.Environment;

import com.galrorex.android.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class StorageHelper {
	private static final String TAG = "StorageHelper";
	
	private static StorageHelper _instance = null;
	/**
	 * Relative to the storage root; while null, getAppExternalPath returns the root itself.
	 */
	private String externalBasePath;
	
	public synchronized static StorageHelper getInstance() {
		if (_instance == null)
			_instance = new StorageHelper();
		return _instance;
	}
	
	private StorageHelper() {
	}

	/**
	 * Returns this so calls can chain, as in
	 * getInstance().setBasePath("app").checkAppExternalPath().
	 */
	public StorageHelper setBasePath(String basePath) {
		externalBasePath = basePath;
		return this;
	}
	
	/**
	 * With root /sdcard and base "app" the result is /sdcard/app; if either is null the root value
	 * is returned unchanged.
	 */
	public File getAppExternalPath() {
		File pathAppExternal = Environment.getExternalStorageDirectory();
		if (pathAppExternal != null && externalBasePath != null)
			pathAppExternal = new File(pathAppExternal, externalBasePath);
		return pathAppExternal;
	}
	
	/**
	 * True when the path already exists (even as a plain file) or mkdirs creates it; a failed
	 * mkdirs logs a warning and gives false.
	 */
	public boolean checkAppExternalPath() {
		File pathAppExternal = getAppExternalPath();
		
		boolean ret = false;
		
		
		if (!pathAppExternal.exists()) {
			if (!pathAppExternal.mkdirs()) {
				Log.w(TAG, "Failed creating path:" + pathAppExternal.getPath());
				return false;
			} else {
				ret = true;
			}
		} else {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * True only when the state is MEDIA_MOUNTED and the root exists; a root that is not a
	 * directory is logged but still gives true.
	 */
	public boolean checkExternalStorage() {
		File extStorage = Environment.getExternalStorageDirectory();
		
		boolean ret = true;
		
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || extStorage == null || !extStorage.exists()) {
			ret = false;
        } else if (!extStorage.isDirectory()) {
        	// What else should we do? Delete the non-dir path?
        	Log.w(TAG, "checkExternalStorage Not a directory! path:" + extStorage.getPath());
        }
		
		return ret;
	}

	/**
	 * Returns null when dir does not exist; if an exception is thrown it is logged and the list
	 * gathered so far is returned.
	 */
	public ArrayList<File> getDirContents(File dir) {
		ArrayList<File> currentFileList = new ArrayList<File>();
    	ArrayList<File> currentDirList = new ArrayList<File>();
    	ArrayList<File> dirContents = new ArrayList<File>();
    	
    	File base = this.getAppExternalPath();
    	
		try {
			if (dir == null)
				dir = base;
			
			if (dir.exists()) { //check for whether or not directory exists
				File[] tmp = dir.listFiles();
				for (int i = 0; i < tmp.length; i++) {
					// Entries that are neither directories nor files are dropped.
					if (tmp[i].isDirectory()) {
						currentDirList.add(tmp[i]);
					} else if (tmp[i].isFile()) {
						currentFileList.add(tmp[i]);
					}
				}
				File[] filesArray = new File[currentFileList.size()];
				filesArray = currentFileList.toArray(filesArray);
				
				File[] dirsArray = new File[currentDirList.size()];
				dirsArray = currentDirList.toArray(dirsArray);
	
				Arrays.sort(dirsArray);
				Arrays.sort(filesArray);

				// Canonical paths resolve ".." and links before comparing: with base /sdcard/app,
				// dir /sdcard/app/music gets a leading ".." entry, while the base itself or any
				// dir outside it gets none.
				String dirPath = dir.getCanonicalPath();
				String basePath = base.getCanonicalPath();
				if (dirPath.startsWith(basePath) && !dirPath.equals(basePath)) {
					File x = new File(dir.getPath() + File.separator + "..");
					dirContents.add(x);
				}
	
				for (int i = 0; i < dirsArray.length; i++) {
					dirContents.add(dirsArray[i]);
				}
				for (int i = 0; i < filesArray.length; i++) {
					dirContents.add(filesArray[i]);
				}
			} else {
				dirContents = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

    	return dirContents;
	}
}
