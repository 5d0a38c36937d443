/*
 * Groups several HttpFileTransfer items into one batch and keeps overall progress counters for it.
 * The byte and item counters are set and advanced by the caller and are not derived from the
 * items. getNextFileTransfer walks the items in insertion order and returns the first whose
 * finished flag is false, or null when all are finished or none were added.
 */
package com.galrorex.android.net.http;

import java.util.ArrayList;
import java.util.List;

public class HttpBulkTransfer {

	private List<HttpFileTransfer> data = new ArrayList<HttpFileTransfer>();
	private long totalbytes = 0;
	private long transferedBytes = 0;
	private int transferedItemsCount = 0;
	
	public HttpBulkTransfer() {
		
	}

	public void setTotalBytes(long size) {
		totalbytes = size;
	}
	
	public long getTotalBytes() {
		return totalbytes;
	}

	public void addTransferedBytes(long size) {
		transferedBytes += size;
	}
	
	public long getTransferedBytes() {
		return transferedBytes;
	}
	
	public void incrementTransferedCount() {
		transferedItemsCount++;
	}
	
	public int getTransferedCount() {
		return transferedItemsCount;
	}
	
	public int getItemCount() {
		return data.size();
	}
	
	public boolean addFileTransfer(HttpFileTransfer item){
		return data.add(item);
	}

	public HttpFileTransfer getNextFileTransfer(){
		HttpFileTransfer next = null;
		for (HttpFileTransfer item : data) {
			if(!item.finished){
				next = item;
				break;
			}
		}
		return next;
	}


}
