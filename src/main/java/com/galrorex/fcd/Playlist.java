package com.galrorex.fcd;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	/**
	 * These values set the sort order in Library: normal, CD, USB, then QR.
	 */
	public static final int SPC_NORMAL = 1;
	public static final int SPC_CD = 2;
	public static final int SPC_USB = 8;
	public static final int SPC_QR = 9;
	
	public String name;
	public String dir;
	public String spc;
	public int spcNum;
	public String link;
	public long drmid;
	public boolean lock;
	public boolean copyright;
	public List<SongInfo> songs = new ArrayList<SongInfo>();
	public List<Long> pgroups = new ArrayList<Long>();			// list of group IDs for this playlist
	public List<Long> pmedia = new ArrayList<Long>();			// list of media IDs for this playlist
	
	public Playlist()
	{
	}
	
	/**
	 * Copies the scalar fields only; songs, pgroups and pmedia of the new playlist start empty.
	 */
	public Playlist(Playlist pl)
	{
		name = pl.name;
		dir = pl.dir;
		setSpecString(pl.spc);
		link = pl.link;
		drmid = pl.drmid;
		lock = pl.lock;
		copyright = pl.copyright;
	}
	
	public Playlist(String name, String dir, String spc, String link, long drmid, boolean lock, boolean copy)
	{
		this.name = name;
		this.dir = dir;
		setSpecString(spc);
		this.link = link;
		this.drmid = drmid;
		this.lock = lock;
		this.copyright = copy;
	}
	
	public Playlist(String name, String dir)
	{
		this(name, dir, null, null, 0, false, false);
	}
	
	// Set spec string and get numeric representation
	public int setSpecString(String spec)
	{
		// Null maps to SPC_NORMAL, and "CD", "USB" and "QR" map to their constants. Any other
		// value is logged and leaves spcNum unchanged (0 on a new object), yet spc still takes the
		// string.
		if (spec == null)
		{
			spcNum = SPC_NORMAL;
		}
		else if ("CD".equals(spec))
		{
			spcNum = SPC_CD;
		}
		else if ("USB".equals(spec))
		{
			spcNum = SPC_USB;
		}
		else if ("QR".equals(spec))
		{
			spcNum = SPC_QR;
		}
		else
		{
			Log.w("Playlist", "setSpecString:"+spec);
		}
		
		spc = spec;
		return spcNum;
	}
	
	// get numeric representation of spec string (used in sorting)
	public int getSpec()
	{
		return this.spcNum;
	}
	
	// clear out the song list
	public void resetSongList()
	{
		songs.clear();
	}
	
	// add song to the list
	public void addSong(String fileName, String type, String title, String artist, String album, String assocFileName, int genre, int year)
	{
		songs.add(new SongInfo(fileName, type, title, artist, album, assocFileName, genre, year));
	}
	
	// get printable description of this playlist
	@Override
	public String toString()
	{
		return "Playlist name:"+name+" spc:"+spc+" link:"+link+" dir:"+dir;
	}
}
