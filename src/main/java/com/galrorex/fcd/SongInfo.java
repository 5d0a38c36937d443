/*
 * Holds the metadata of one song entry as plain public fields, set by the constructor and open to
 * direct change afterwards.
 */
package com.galrorex.fcd;

public class SongInfo
{
	public String fileName;
	public String type;
	public String title;
	public String artist;
	public String album;
	public String assocFileName;
	public int genre;
	public int year;
	
	/**
	 * Package-private, so only code in com.galrorex.fcd, such as Playlist.addSong, can create
	 * entries.
	 */
	SongInfo(String fileName, String type, String title, String artist, String album, String assocFileName, int genre, int year)
	{
		this.fileName = fileName;
		this.type = type;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.assocFileName = assocFileName;
		this.genre = genre;
		this.year = year;
	}
}
