/*
 * Fetches storage media and directory listings from an HTTP host as JSON and keeps the latest
 * result in memory for a single registered listener. A caller sets the host, then calls
 * requestMediaList or requestDirList. Each of these starts an HttpRequestTask that downloads and
 * parses the body in the background, and onPostExecute hands the parsed object back to
 * onRequestCompleted. That method chooses by the keys present. A "media" array rebuilds mediaList
 * and fires EVENT_MEDIA_UPDATE, while an "items" array rebuilds fileList, stores its "url" and
 * fires EVENT_DIR_UPDATE. The getters return the same list objects that are cleared and refilled,
 * so readers see updates in place.
 */
package com.galrorex.android.net.http;

import android.os.AsyncTask;

import com.galrorex.android.log.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcdHttpStorageManager {
	private static final String TAG = "FcdHttpStorageManager";
	public static final int EVENT_MEDIA_UPDATE = 1;
	public static final int EVENT_DIR_UPDATE = 2;
	/**
	 * Created on the first getInstance call and never reset in this class.
	 */
	private static FcdHttpStorageManager _instance = null;

	/**
	 * Null until setHost is called; it becomes the authority part of every request URI.
	 */
	private String host = null;
	
	private List<NodeInfo> mediaList = new LinkedList<NodeInfo>();
	private List<NodeInfo> fileList = new LinkedList<NodeInfo>();
	/**
	 * Base URL from the last directory listing, assigned only after all of its items have parsed.
	 */
	private String fileListUrl;

	/**
	 * Only one listener is held, so registering a new one replaces any previous one.
	 */
	OnFcdHttpStorageListener listener;
	
	private FcdHttpStorageManager(){
		;
	}

	public static FcdHttpStorageManager getInstance(){
		if(_instance == null){
			_instance = new FcdHttpStorageManager();
		}
		return _instance;
	}

	public void registerListener(OnFcdHttpStorageListener l){
		listener = l;
	}
	
	/**
	 * Clears the listener only when l is the one currently held, so an old unregister call cannot
	 * remove a newer registration.
	 */
	public void unregisterListener(OnFcdHttpStorageListener l){
		if(this.listener == l){
			this.listener = null;
		}
	}
	
	public interface OnFcdHttpStorageListener {
		void onFcdHttpStorageEvent(int id);
	}

	public interface NodeInfo {
		public String getName();
	}

	public static class MediaInfo implements NodeInfo {
		public String name;
		public long attr;
		public long size;
		public long freesize;
		public String hash;
		
		public MediaInfo(String name, long attr, long size, long freesize, String hash){
			this.name = name;
			this.attr = attr;
			this.size = size;
			this.freesize = freesize;
			this.hash = hash;
		}
		@Override
		public String getName() {
			return name;
		}
		/**
		 * Picks the largest binary unit the value strictly exceeds and formats to one decimal,
		 * e.g. 1536 exceeds 1024 but not 1048576, so it becomes 1536/1024 = "1.5 K"; values of
		 * 1024 or less get no unit, as in "512.0 ".
		 */
		public String getSizeString(long size){
			String unit = "";
			float _size = 0.0f;
			if (size > 1024*1024*1024) {
				unit = "G";
				_size = (float) size / (1024.0f * 1024.0f * 1024.0f);
			} else if (size > 1024*1024) {
				unit = "M";
				_size = (float) size / (1024.0f * 1024.0f);
			} else if (size > 1024) {
				unit = "K";
				_size = (float) size / (1024.0f);				
			} else {
				_size = (float) size;
			}
			return String.format("%.1f %s", _size, unit);
		}
		public String getSpaceString(){
			// A zero total size is reported as no media instead of formatting both sizes as zero.
			if(size == 0){
				return "No media";
			}
			return "Free " + getSizeString(freesize) + " of " + getSizeString(size);
		}
	}
	
	public static class FileInfo implements NodeInfo {
		public String name;
		public long attr;
		public long size;

		/**
		 * Bits within one three-bit permission group; ATTR_DIR is tested against attr after a
		 * right shift of 12 in isDir.
		 */
		public static final int ATTR_EXEC = 0x01;
		public static final int ATTR_WRITE = 0x02;
		public static final int ATTR_READ = 0x04;
		public static final int ATTR_DIR = 0x04;

		public FileInfo(String name, long attr, long size){
			this.name = name;
			this.attr = attr;
			this.size = size;
		}

		@Override
		public String getName() {
			return name;
		}
		/**
		 * Maps the low three bits to letters in read, write, exec order, e.g. 5 (binary 101) gives
		 * "r-x".
		 */
		public String getAttribModeString(int attr) {
			StringBuilder builder = new StringBuilder();
			if (ATTR_READ == (attr & ATTR_READ)) {
				builder.append("r");
			} else {
				builder.append("-");
			}
			if (ATTR_WRITE == (attr & ATTR_WRITE)) {
				builder.append("w");
			} else {
				builder.append("-");
			}
			if (ATTR_EXEC == (attr & ATTR_EXEC)) {
				builder.append("x");
			} else {
				builder.append("-");
			}
			return builder.toString();
		}
		public boolean isDir(){
			// Tests bit 14 of attr, e.g. octal 040755 is 0x41ED, shifted by 12 gives 4, so it
			// counts as a directory.
			if(((attr>>12)&ATTR_DIR) == ATTR_DIR){
				return true;
			} else {
				return false;
			}
		}
		public String getAttribString() {
			StringBuilder builder = new StringBuilder();
			// Splits attr into three octal digits, with others in bits 0-2, group in 3-5 and owner
			// in 6-8, then prints owner first; e.g. octal 0755 that is not a directory gives
			// "-rwxr-xr-x".
			int attrOthers = (int) ((attr>>0)&0x07);
			int attrGroup = (int) ((attr>>3)&0x07);
			int attrOwner = (int) ((attr>>6)&0x07);
			if(isDir()){
				builder.append("d");
			} else {
				builder.append("-");
			}
			builder.append(getAttribModeString(attrOwner));
			builder.append(getAttribModeString(attrGroup));
			builder.append(getAttribModeString(attrOthers));
			return builder.toString();
		}
	}
	
	public List<NodeInfo> getMediaList() {
		return mediaList;
	}

	public List<NodeInfo> getFileList() {
		return fileList;
	}

	public String getFileListUrl(){
		return fileListUrl;
	}

	public void setHost(String host){
		this.host = host;
	}
	
	/**
	 * Returns at once; the result arrives later through the listener, not as a return value.
	 */
	public void requestMediaList() {
		try {
			URI uri = new URI("http", host, "/media", null);
			HttpRequestTask task = new HttpRequestTask();
			task.execute(uri.toASCIIString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public void requestDirList(String mediaName, String path) {
		try {
			// path is appended directly after mediaName, so it needs its own leading slash to form
			// a separate segment; the multi-argument URI constructor quotes illegal characters,
			// and toASCIIString renders them as percent-escapes.
			URI uri = new URI("http", host, "/media/" + mediaName + (path==null ?"":path), null);
			HttpRequestTask task = new HttpRequestTask();
			task.execute(uri.toASCIIString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * status and url are only logged; the branch is chosen by which keys the JSON body contains.
	 */
	private void onRequestCompleted(int status, URL url, Object obj) {
		Log.w(TAG,"onRequestCompleted status:"+status+" url:"+url.toString());
		// A null result (non-200 status, other content type, empty body or any failure) leaves
		// both lists untouched and fires no event.
		if(obj != null){
			JSONObject json = (JSONObject)obj;
			try {
			if(json.has("media")){
				// Cleared before parsing, so a JSONException partway through leaves a partial list
				// and skips the event.
				mediaList.clear();
				JSONArray media = json.getJSONArray("media");
				for(int i=0; i<media.length();i++){
					JSONObject item = media.getJSONObject(i);
					Log.d(TAG,"onRequestCompleted media:"+item.getString("name"));
					String name = item.getString("name");
					long size = item.getLong("size");
					long freesize = item.getLong("freesize");
					long attr = item.getLong("mode");
					String hash = item.getString("hash");
					MediaInfo info = new MediaInfo(name, attr, size, freesize, hash);
					mediaList.add(info);			
				}
				notifyListener(EVENT_MEDIA_UPDATE);
			} else if(json.has("items")) {
				// A response with both keys is treated as a media list, because "media" is checked
				// first.
				fileList.clear();
				String listUrl = json.getString("url");
				JSONArray items = json.getJSONArray("items");
				for(int i=0; i<items.length();i++){
					JSONObject item = items.getJSONObject(i);
					String name = item.getString("name");
					long size = item.getLong("size");
					long attr = item.getLong("mode");
					FileInfo info = new FileInfo(name, attr, size);
					fileList.add(info);			
				}
				fileListUrl = listUrl;
				notifyListener(EVENT_DIR_UPDATE);
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the caller's thread; from onRequestCompleted that is the main thread, because
	 * AsyncTask runs onPostExecute there.
	 */
	public void notifyListener(int id){
		if(listener != null){
			listener.onFcdHttpStorageEvent(id);
		}
	}

	/**
	 * An inner class, so onPostExecute can call the enclosing manager's onRequestCompleted
	 * directly.
	 */
	public class HttpRequestTask extends AsyncTask<String, Long, Object> {

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground returns.
		 */
		int responseCode = 0;
		int contentSize = 0;
		String contentType = null;
		
		URL url = null;

		@Override
		protected Object doInBackground(String... urls) {
			JSONObject json = null;
			HttpURLConnection connection = null;
			InputStream input = null;
			try {
				url = new URL(urls[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				responseCode = connection.getResponseCode();
				contentType = connection.getContentType();
				if(responseCode == 200) {
					contentSize = connection.getContentLength();
					// Exact string match, so a header with parameters such as "application/json;
					// charset=utf-8" is not parsed and null is returned.
					if("application/json".equals(contentType)){
						// A length of -1 (unknown) or 0 skips reading entirely, giving a null
						// result.
						if(contentSize > 0) {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							byte[] chunk = new byte[8192];
							int bytesRead = 0;
							int bytesNow = 0;
							input = new BufferedInputStream(connection.getInputStream());
							// Each read is capped at the bytes still expected, so no more than
							// contentSize bytes are taken; the loop also ends at end of stream.
							while (bytesRead < contentSize
									&& (bytesNow = input.read(chunk, 0, Math.min(chunk.length,
											contentSize - bytesRead))) > 0) {
								buffer.write(chunk, 0, bytesNow);
								bytesRead += bytesNow;
							}
							input.close();
							// A short body is only logged, and the bytes received are still
							// parsed.
							if (bytesRead != contentSize) {
								Log.w(TAG, "Unexpected ContentSize:" + contentSize
										+ " BytesRead:" + bytesRead);
							}
							json = new JSONObject(new String(buffer.toByteArray(), "UTF8"));
						}
					}
				} else {
					connection.disconnect();
					return null;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				if(input != null){
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(connection != null){
					connection.disconnect();
				}
			}
			// Any caught exception leaves json null, which the caller cannot tell apart from a
			// rejected response.
			return json;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			onRequestCompleted(responseCode, url, result);
		}

	}
	
	
}
