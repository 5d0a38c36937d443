/*
 * Runs one HTTP transfer in the background: GET downloads transfer.src into the file transfer.dst,
 * and PUT sends the file or directory at transfer.src to the URL transfer.dst. It writes byte
 * counts, status and the finished flag into the shared HttpFileTransfer and publishes that same
 * object, so listeners see progress through onTaskProgress and the final state through
 * onTaskCompleted on the main thread. Exceptions are printed and the transfer is still returned,
 * so completion is reported even after a failure.
 */
package com.galrorex.android.net.http;

import android.os.AsyncTask;

import com.galrorex.android.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class HttpFileTransferTask extends AsyncTask<HttpFileTransfer, HttpFileTransfer, HttpFileTransfer> {
	private static final String TAG="HttpFileTransferTask";

	/**
	 * Set by doInBackground and updated by uploadContent and downloadContent while they copy
	 * bytes.
	 */
	private HttpFileTransfer transfer=null;
	/**
	 * A set, so registering the same listener twice is ignored and returns false.
	 */
	private Set<OnHttpTransferTaskListener> listeners=new HashSet<OnHttpTransferTaskListener>();

	public interface OnHttpTransferTaskListener {
		public void onTaskProgress(HttpFileTransfer transfer);
		public void onTaskError(HttpFileTransfer transfer);
		public void onTaskCompleted(HttpFileTransfer transfer);
	}
	
	boolean registerListener(OnHttpTransferTaskListener newListener) {
		return listeners.add(newListener);
	}
	boolean unregisterListener(OnHttpTransferTaskListener oldListener) {
		return listeners.remove(oldListener);
	}

	private void check() {
	}

	/**
	 * Returns the number of bytes written; after an I/O error it returns the count so far, which
	 * doInBackground compares with the file length to decide whether the upload finished.
	 */
	private long uploadContent(HttpURLConnection c, File src) {
		InputStream is=null;
		OutputStream os=null;
		long tbytes=0;
        // 32 KiB per read, with progress published after each chunk.
        byte[] b = new byte[32 * 1024];
		try {
			transfer.contentSize=src.length();
			is = new BufferedInputStream(new FileInputStream(src));
			os = new BufferedOutputStream(c.getOutputStream());
			
			int bytes;
			while ((bytes=is.read(b))!=-1) {
				os.write(b, 0, bytes);
				
				tbytes+=bytes;
				transfer.totalBytes=tbytes;
				publishProgress(transfer);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is!=null) is.close();
				if (os!=null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tbytes;
	}
	
    /**
     * Like uploadContent, returns a partial count if reading or writing fails.
     */
    private long downloadContent(HttpURLConnection c, File dst) {
    	long totalBytes = 0;
    	c.getContentLength();
        byte[] b = new byte[32 * 1024];
        InputStream is=null;
        OutputStream os=null;
		try {
			is = new BufferedInputStream(c.getInputStream());
			os = new BufferedOutputStream(new FileOutputStream(dst));
			
			int bytes;
			while ((bytes=is.read(b))!=-1) {
				os.write(b, 0, bytes);
				
				totalBytes+=bytes;
				transfer.totalBytes=totalBytes;
				publishProgress(transfer);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is!=null) is.close();
				if (os!=null) os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return totalBytes;
    }
	
	@Override
	protected HttpFileTransfer doInBackground(HttpFileTransfer... params) {
		// Only the first parameter is used.
		transfer = params[0];
		
		URL url = null;
		int responseCode;
		
		try {
			// GET and HEAD connect to the source URL, PUT to the destination URL.
			switch (transfer.type) {
			case HEAD:
			case GET:
				url = new URL(transfer.src);
				break;
			case PUT:
				url = new URL(transfer.dst);
				break;
			default:
				break;
			}

			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod(transfer.type.name());
			if (transfer.type == HttpFileTransferManager.HTTP_METHOD.PUT) {
				c.setUseCaches(false);
				c.setConnectTimeout(2000);

				File f = new File(transfer.src);
				if (f.exists()) {
					if (f.isFile()) {
						long len = f.length();

						c.setDoOutput(true);
						// 8 << 20 is 8 MiB. Larger files stream chunked with the default chunk
						// size; smaller ones use a fixed length, where the int cast cannot
						// overflow (a 5 MiB file sends 5242880).
						if (len > 8 << 20) {
						    c.setChunkedStreamingMode(0);
						} else {
						    c.setFixedLengthStreamingMode((int) len);
						    c.setRequestProperty("Content-Length", String.valueOf(len));
						}
						c.connect();
						
						// Read only after the whole body has been written. An upload cut short is
						// not finished.
						if (uploadContent(c, f) == len) {
							transfer.httpStatus = c.getResponseCode();
							transfer.finished   = true;
						}
						
					} else if (f.isDirectory()) {
						// A directory is sent as a PUT with an empty body.
						Log.w(TAG,"SENDING DIRECTORY");
						c.setDoOutput(true);
						// Content-Length=0
						c.setRequestProperty("Content-Length", "0");
						c.connect();
						
						transfer.httpStatus = c.getResponseCode();
						transfer.finished   = true;
					}
				} else {
					Log.w(TAG, "File not found. " + f.getPath());
					// A missing source is marked finished without any request or status being set
					// here.
					transfer.finished=true;
				}
			} else if (transfer.type == HttpFileTransferManager.HTTP_METHOD.GET) {
				// 다운로드를 받는 경우!!!
	            c.connect();
	            responseCode = c.getResponseCode();
				transfer.started   = System.currentTimeMillis();
				transfer.active    = true;
				transfer.httpStatus = responseCode;
				publishProgress(transfer);
				
	            // Any status other than 200 only disconnects, leaving finished unchanged.
	            if (responseCode==200) {
	            	transfer.contentSize=c.getContentLength();
					File f=new File(transfer.dst);
					File d=f.getParentFile();
					if (!d.exists()) {
						d.mkdirs();
					}
					transfer.totalBytes = downloadContent(c, f);
					transfer.active     = false;
					transfer.completed  = System.currentTimeMillis();
					// A download cut short of its Content-Length is not finished.
					transfer.finished   = transfer.contentSize < 0 || transfer.totalBytes == transfer.contentSize;
	            } else {
	            	c.disconnect();
	            }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return transfer;
	}
	
	@Override
	protected void onProgressUpdate(HttpFileTransfer... values) {
		super.onProgressUpdate(values);
		for (OnHttpTransferTaskListener l : listeners) {
			l.onTaskProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(HttpFileTransfer result) {
		super.onPostExecute(result);
		for (OnHttpTransferTaskListener l : listeners) {
			l.onTaskCompleted(result);
		}
	}

}
