/*
 * Keeps one shared manager that starts HTTP downloads and uploads, each run by its own
 * HttpFileTransferTask, and keeps them in an in-memory list that can be saved to and reloaded from
 * a JSON file. Standalone downloads and uploads are added to that list. A bulk transfer instead
 * supplies its items one at a time, and the next item starts only when the task for the previous
 * one reports back through onTaskCompleted. A single listener receives bulk start, item start,
 * item complete and bulk complete events. Relative paths, the default destination and persistence
 * depend on setDownloadDir and setTransfersFile having been called first.
 */
package com.galrorex.android.net.http;

import com.galrorex.android.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpFileTransferManager implements HttpFileTransferTask.OnHttpTransferTaskListener {
	private static final String TAG="HttpFileTransferManager";
	
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one list and one
	 * active bulk.
	 */
	private static HttpFileTransferManager _instance = null;
	
	/**
	 * Passed as `what` to onBulkTransferEvent; for BULK_START and BULK_COMPLETE the item argument
	 * is null.
	 */
	public static final int EVENT_BULK_START    = 1;
	public static final int EVENT_BULK_COMPLETE = 2;
	public static final int EVENT_ITEM_START    = 3;
	public static final int EVENT_ITEM_COMPLETE = 4;
	
	private OnHttpTransferEventListener listener;
	
	private File defaultDownloadDir  = null;
	private File transfersFile       = null;
	/**
	 * Holds standalone transfers and those loaded by initTransfers; onTaskCompleted uses
	 * membership here to tell them apart from bulk items, which are never added.
	 */
	private List<HttpFileTransfer> transfers=new ArrayList<HttpFileTransfer>();
	private List<HttpFileTransferTask> transferTasks=new ArrayList<HttpFileTransferTask>();
	/**
	 * Non-null from startBulkTransfer until the bulk runs out of items, so at most one bulk runs
	 * at a time.
	 */
	private HttpBulkTransfer activeBulkTransfer=null;
	
	public enum HTTP_METHOD {
    	HEAD, GET, PUT, DELETE;

    	/**
    	 * Cached in declaration order, so GET maps to 1 and back; fromInt throws for an index
    	 * outside 0..3, and toInt cannot reach -1 because every constant is in the array.
    	 */
    	private static final HTTP_METHOD[] enumValues = HTTP_METHOD.values();
        public static HTTP_METHOD fromInt(int i) {
            return enumValues[i];
        }
        public int toInt() { for (int i=0; i<enumValues.length; i++) if (this == enumValues[i]) return i; return -1; }
    };

	
	// ============================================================
	public interface OnHttpTransferEventListener {
		public void onBulkTransferError(int errCode, HttpBulkTransfer transfer);
		public void onBulkTransferEvent(int what, HttpBulkTransfer transfer, HttpFileTransfer item);
	}
	
	/**
	 * Only one listener is kept; registering replaces any previous one.
	 */
	public void registerListener(OnHttpTransferEventListener newListener) {
		listener = newListener;
	}
	
	/**
	 * Compares by reference, so a different listener leaves the current one in place and returns
	 * false.
	 */
	public boolean unregisterListener(OnHttpTransferEventListener target) {
		if (listener != target) return false;
		listener = null;
		return true;
	}	

		private void notifyEventListener(int what, HttpBulkTransfer transfer, HttpFileTransfer item) {
			if (listener!=null) listener.onBulkTransferEvent(what, transfer, item);
		};
		private void notifyErrorListener(int errCode, HttpBulkTransfer transfer) {
			if (listener!=null) listener.onBulkTransferError(errCode, transfer);
		};

	// ============================================================
    public static synchronized HttpFileTransferManager getInstance() {
		if (_instance==null) {
			_instance = new HttpFileTransferManager();
		}
		return _instance;
    }
	
	private HttpFileTransferManager() {
		
	}

	// ============================================================	
	public void setDownloadDir(File f) {
		defaultDownloadDir=f;
		return;
	}

	public void setTransfersFile(File f) {
		transfersFile=f;
	}
	
	public Collection<? extends HttpFileTransfer> getTransfers() {
		return transfers;
	}
	/**
	 * Appends to the list without clearing it, so a second call duplicates entries. A JSON error
	 * stops parsing but keeps the items already added; a missing or unset file adds nothing.
	 */
	public void initTransfers() {
	    if (transfersFile!=null && transfersFile.exists()) {
		    String s = readFile(transfersFile);
		    Log.w(TAG,s);
		    try {
				JSONObject root=new JSONObject(s);
				JSONArray transferArray = root.getJSONArray("transfers");
				for (int i=0; i<transferArray.length(); i++) {
					HttpFileTransfer t = new HttpFileTransfer(transferArray.getJSONObject(i));
					transfers.add(t);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Rewrites the whole file with every entry currently in transfers.
	 */
	public void storeTransfers() {
		JSONObject jsonRoot=new JSONObject();
		JSONArray jsonArray=new JSONArray();
	    try {
			for (HttpFileTransfer t : transfers) {
				jsonArray.put(t.toJSON());
			}
			jsonRoot.put("transfers", jsonArray);
			
			writeFile(transfersFile, jsonRoot.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	};
	// ============================================================	

    public HttpFileTransfer downloadFile(String host, String path, String dst) throws URISyntaxException, MalformedURLException {
    	// The four-argument URI constructor quotes illegal characters, so a space in the path
    	// becomes %20.
    	URI uri=new URI("http", host, path, null);
    	return downloadFile(uri.toURL(), dst);
    }
    
	public HttpFileTransfer downloadFile(URL url, String dst) {
		HttpFileTransfer transfer=null;
		if (url!=null) {
    		// A null url returns null without starting anything; a null dst falls back to
    		// download.dat in the default directory, so default downloads share one file name.
    		if (dst==null) {
    			if (defaultDownloadDir==null) {
    				Log.w(TAG, "FAILURE!!!");
    				return transfer;
    			}
    			dst=defaultDownloadDir+"/"+"download.dat";
    		} else {
        		// 절대경로로 받았는지, 상대경로로 받았는지...
        		File dstFile=new File(dst);
        		if (!dstFile.isAbsolute()) {
        			// 상대경로라면, defaultDownloadDir에 대해서 상대경로임...
        			Log.w(TAG, "RELATIVE PATH:"+dst);
        			// A relative destination is resolved under the default directory: "img/a.png"
        			// under /data/x becomes /data/x/img/a.png.
        			dstFile=new File(defaultDownloadDir, dst);
        			dst=dstFile.toString();
        		}
    		}
    		Log.v(TAG, "downloadFile from:"+url.toString()+" to:"+dst);
			// For GET the source is the URL and the destination a local path; uploadFile reverses
			// this for PUT.
			transfer=new HttpFileTransfer(HTTP_METHOD.GET, url.toString(), dst);
			transfers.add(transfer);
			startTransfer(transfer);
		}
    	return transfer;
	}
	
    public HttpFileTransfer uploadFile(String host, String path, String src) throws URISyntaxException, MalformedURLException {
    	URI uri=new URI("http", host, path, null);
    	return uploadFile(uri.toURL(), src);
    }
    

	public HttpFileTransfer uploadFile(URL url, String src) {
		HttpFileTransfer transfer=null;
		File srcFile=new File(src);
		// Relative source paths are resolved under the default download directory, as for
		// downloads.
		if (!srcFile.isAbsolute()) {
			Log.w(TAG, "RELATIVE PATH:"+src);
			srcFile=new File(defaultDownloadDir, src);
			src=srcFile.toString();
		}
		Log.v(TAG, "uploadFile from:"+src+" to:"+url.toString());
		transfer=new HttpFileTransfer(HTTP_METHOD.PUT, src, url.toString());
		transfers.add(transfer);
		startTransfer(transfer);
		return transfer;
	}

	/**
	 * Refuses, changing nothing, while another bulk is still active.
	 */
	public boolean startBulkTransfer(HttpBulkTransfer transfer) {
		if (activeBulkTransfer!=null) return false;
		
		activeBulkTransfer = transfer;
		notifyEventListener(EVENT_BULK_START, activeBulkTransfer, null);
		executeNextTransfer();
		
		return true;
	}

	/**
	 * When getNextFileTransfer returns null the bulk ends and activeBulkTransfer is cleared, so a
	 * new bulk can start.
	 */
	private void executeNextTransfer() {
		HttpFileTransfer next = activeBulkTransfer.getNextFileTransfer();
		
		if (next!=null) {
			notifyEventListener(EVENT_ITEM_START, activeBulkTransfer, next);
			startTransfer(next);
		} else {
			notifyEventListener(EVENT_BULK_COMPLETE, activeBulkTransfer, null);
			activeBulkTransfer=null;
		}		
	}
	
	/**
	 * A fresh task per transfer, since an AsyncTask instance can execute only once; the manager
	 * registers itself to hear completion.
	 */
	private void startTransfer(HttpFileTransfer transfer) {
		HttpFileTransferTask task=new HttpFileTransferTask();
		task.registerListener(this);
		task.execute(transfer);		
	}
	

	/**
	 * Lines are joined without newlines; on any error the failure is printed and whatever was read
	 * so far is returned, an empty string if the file could not be opened.
	 */
	public String readFile(File f) {
		StringBuffer sb=new StringBuffer();
		BufferedReader br=null;
		try {
            br=new BufferedReader(new InputStreamReader(new FileInputStream(f),"UTF8"));
			String line;
			while ((line=br.readLine())!=null) {
				sb.append(line);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br!=null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Errors are only printed, so the caller cannot tell whether the write succeeded.
	 */
	public void writeFile(File f, String data) {
		BufferedWriter bw=null;
		try {
            bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF8"));
			bw.write(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw!=null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// OnHttpTransferTaskListener
	@Override
	public void onTaskProgress(HttpFileTransfer transfer) {
	}

	@Override
	public void onTaskError(HttpFileTransfer transfer) {
	}

	/**
	 * Called on the main thread from the task's onPostExecute, after the transfer object holds its
	 * final state.
	 */
	@Override
	public void onTaskCompleted(HttpFileTransfer transfer) {
		Log.w(TAG,"onTaskCompleted " + transfer);
		
		// Bulk Transfer의 경우 다음 transfer를 실행하고,
		// 그렇지 않다면 그냥 끝냄...
		// Standalone transfers are in the transfers list; only the bulk's own items move it on.
		if (activeBulkTransfer!=null && !transfers.contains(transfer)) {
			// Only status 200 adds bytes and count. Other items still raise ITEM_COMPLETE and the
			// bulk moves on. The bytes are those moved, as a GET's Content-Length may be missing.
			if (transfer.httpStatus==200) {
				activeBulkTransfer.addTransferedBytes(transfer.totalBytes);
				activeBulkTransfer.incrementTransferedCount();
			}
			
			notifyEventListener(EVENT_ITEM_COMPLETE, activeBulkTransfer, transfer);
			executeNextTransfer();
		}
	}

}
