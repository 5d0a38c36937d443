/*
 * Records one HTTP file transfer: its method, source and destination, timestamps, byte counts and
 * HTTP status. toJSON writes these fields and the JSON constructor reads the same keys back.
 * active, finished and updated are not part of that round trip, so a restored transfer starts with
 * them false or zero.
 */
package com.galrorex.android.net.http;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpFileTransfer {
	
	public String dst;
	public String src;
	public HttpFileTransferManager.HTTP_METHOD type;
	public long created;
	public long started;
	public long completed;
	public long updated;
	public long totalBytes;
	public long contentSize;
	public int httpStatus;
	
	boolean active;
	boolean finished;

	public HttpFileTransfer(HttpFileTransferManager.HTTP_METHOD type, String src, String dst) {
		this.type = type;
		this.dst = dst;
		this.src = src;
		// Only the creation time is set here; started and completed stay 0 until the caller
		// assigns them.
		this.created = System.currentTimeMillis();
	}

	public HttpFileTransfer(JSONObject json) throws JSONException {
		this.created = json.getLong("created");
		this.started = json.getLong("started");
		this.completed = json.getLong("completed");
		// type is stored as its integer from toInt and mapped back through fromInt.
		this.type = HttpFileTransferManager.HTTP_METHOD.fromInt(json.getInt("type"));
		this.src = json.getString("src");
		this.dst = json.getString("dst");
		this.httpStatus = json.getInt("httpStatus");
		this.contentSize = json.getLong("contentSize");
		this.totalBytes = json.getLong("totalBytes");
	}

	public String getName(){
		// Returns the tail starting at the last separator, separator included, e.g. "/a/b.txt"
		// gives "/b.txt".
		return src.substring(src.lastIndexOf(File.separator));
	}
	
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		try {
			json.put("type", type.toInt());
			json.put("src", src);
			json.put("dst", dst);
			json.put("httpStatus", httpStatus);
			json.put("contentSize", contentSize);
			json.put("totalBytes", totalBytes);
			json.put("created", created);
			json.put("started", started);
			json.put("completed", completed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
		

}
