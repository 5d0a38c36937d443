/*
 * Keeps one shared, lazily created record of a connected device's state, from connection flags,
 * library and playlist to song position, playback, volume and MIDI settings. Most fields are
 * public and written directly. A few setters turn raw text into typed values: "m:ss" times into
 * seconds, source strings into a name plus a radio flag, and status words into PLAYBACK_STATE.
 * isConnected and needUIUpdate are volatile so a write on one thread is seen by readers on others.
 */
package com.galrorex.android.net.fcd;

import android.util.Log;

import com.galrorex.fcd.Library;
import com.galrorex.fcd.Playlist;

import java.util.ArrayList;
import java.util.List;

public class DeviceStatus {
	private static final String TAG = "DeviceStatus";

	private static DeviceStatus _instance = null;
	
	public static enum PLAYBACK_STATE {
		PLAYBACK_STOPPED, 
		PLAYBACK_PAUSED,
		PLAYBACK_PLAYING
	}
	
	public static synchronized DeviceStatus getInstance() {
		if (_instance == null) {
			_instance = new DeviceStatus();
		}
		return _instance;
	}
	
	private DeviceStatus() {
		
	}
	
	public volatile boolean isConnected = false;
	public String name;
	
	public Library library = new Library();
	public Playlist playlist = new Playlist();
	public String currentSource = null;
	
	boolean netRadioActive = false; 
	public boolean isRadioActive() { return netRadioActive; }

	public String guiListTitle = null;
	public long guiListDefaultItem = -1;
	public List<GuiListItem> guiListItems = new ArrayList<GuiListItem>();
	
	public int currentSongNum = 0;
	public String currentSongTime = "0:00";
	public String songTotalTime = "0:00";

	/* parses "m:ss", returns seconds or -1 */
	private int parseTimeStr(String tiStr) {
		// Starting at -1 means null, text without a colon or with the colon first, and non-numeric
		// parts all return -1. For "3:07" the last colon is at index 1, giving 7 + 3*60 = 187.
		// "1:2:03" fails because "1:2" is not a number.
		int time = -1;
		if (tiStr != null) {			
			int pos = tiStr.lastIndexOf(':');
			if (pos > 0) {
				String secstr = tiStr.substring(pos + 1).trim();
				try {
					int sec = Integer.valueOf(secstr);
					int min = Integer.valueOf(tiStr.substring(0,pos).trim());
					time = sec + (min * 60);
				} catch (NumberFormatException e) {
					Log.e(TAG,e.getMessage());
				}
			}
		}
		return time;
	}
	
	/**
	 * Inverse of parseTimeStr for non-negative input: 187 gives "3:07", with seconds padded to two
	 * digits.
	 */
	private String secondsToTime(int seconds) {
		int min = seconds / 60;
		int sec = seconds % 60;
		return String.format("%d:%02d", min,sec); 
	}
	
	public int songTimeSec = 0;

	public int songTimeTotalSec = 0;
	public String getSongTimeTotal() {
		return secondsToTime(songTimeTotalSec);				
	}
	/**
	 * Unlike setSongTime, this takes a plain count of seconds such as "245". Text that is not an
	 * integer is logged and the old total is kept.
	 */
	public void setSongTimeTotal(String tiStr) {
		try {
			int time = Integer.valueOf(tiStr);
			songTimeTotalSec = time;
		} catch (NumberFormatException e ) {
			Log.e(TAG,e.getMessage());
		}
	}
	public void setSongTime(String tiStr) {
		int time = parseTimeStr(tiStr);				
		// Both fields change together only on a valid parse, so bad text leaves the previous pair
		// intact.
		if (time >= 0) {
			currentSongTime = tiStr;
			songTimeSec = time;
		}
	}
	
	public String currentSongTitle = "";
	public String currentSongArtist = "";

	public PLAYBACK_STATE playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
	public int repeatStatus = 0;
	public int shuffleStatus = 0;
	public int playbackExpression = 0;
	
	public int volumeMaster = 15;
	public int volumeMasterMax = 30;

	public int volumeAccompaniment = 15;
	public int volumeAccompanimentMax = 30;
	
	public int midiIOInput = 0;
	public int midiIOOutput = 0;

	public void updateSource(String data) {
		if (data != null) {
			// parse
			int pos = data.lastIndexOf(':');
			// Text before the last colon becomes the source, so "X:1" yields "X". With no colon,
			// or a colon at index 0, the whole string is kept. Null changes nothing.
			if (pos > 0) {
				currentSource = data.substring(0, pos);
			} else {
				currentSource = data;
			}
			// Only the exact string "Radio" sets the flag; "Radio:1" gives source "Radio" but
			// clears it.
			if (pos == -1 && "Radio".equals(currentSource)) {
				netRadioActive = true;
			} else {
				netRadioActive = false;
			}
		}
	}
	
	public int midiIOOutputLxr = 0;
	
	/**
	 * Matching ignores case, and any word other than playing or paused ends as PLAYBACK_STOPPED.
	 * data must not be null.
	 */
	public void setPlaybackStatus(String data) {
		if (data.equalsIgnoreCase("playing")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_PLAYING;
		} else if (data.equalsIgnoreCase("paused")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_PAUSED;
		} else if (data.equalsIgnoreCase("stopped")) {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
		} else {
			playbackStatus = PLAYBACK_STATE.PLAYBACK_STOPPED;
		}
	}
	
	public void setCurrentSong(int sn) {
		currentSongNum = sn;
		// Song numbers are 1-based, hence sn-1. An out-of-range number is still stored, but title
		// and artist keep their previous values.
		if (sn > 0 && sn <= this.playlist.songs.size()) {
			currentSongTitle = this.playlist.songs.get(sn-1).title;
			currentSongArtist = this.playlist.songs.get(sn-1).artist;
		}
	}

	public void addGuiListItem(long id, String text) {
		this.guiListItems.add(new GuiListItem(id,text));
	}
	
	public void resetGuiListItems() {
		this.guiListItems.clear();
	}
	
	public static class GuiListItem {
		public long id;
		public String title;
		GuiListItem(long id, String title) {
			this.id = id;
			this.title = title;	
		}
	}
	
	public volatile boolean needUIUpdate = false;
	
}
