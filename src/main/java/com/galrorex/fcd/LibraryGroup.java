package com.galrorex.fcd;

/**
 * A named group of playlists in the library; playlists refer to it by drmid.
 */
public class LibraryGroup
{
	public String name;
	public long drmid;
	public boolean lock;
	public boolean copyright;
	
	public LibraryGroup(String name, long drmid)
	{
		this.name = name;
		this.drmid = drmid;
	}
}
