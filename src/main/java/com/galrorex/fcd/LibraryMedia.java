package com.galrorex.fcd;

/**
 * A storage medium of the library; playlists refer to it by drmid.
 */
public class LibraryMedia
{
	public String name;
	public long drmid;
	
	public LibraryMedia(String name, long drmid)
	{
		this.name = name;
		this.drmid = drmid;
	}
}
