/*
 * Holds an in-memory catalogue of playlists, groups and media, each kept in a public list, and
 * answers lookups across them. Playlists refer to groups and media only by id, through their
 * pgroups and pmedia lists, and the lookups here resolve those ids against the groups and media
 * lists by linear scan, returning the first match. A group named "Main" with id 0 is created on
 * construction and on every group reset, and it collects the playlists that carry no group ids.
 * getPlaylists sorts the shared playlist list in place, so its order changes for every holder of
 * that list.
 */
package com.galrorex.fcd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Library
{
	public List<Playlist> playlists;
	public List<LibraryGroup> groups;
	public List<LibraryMedia> media;
	
	public Library()
	{
		playlists = new ArrayList<Playlist>();
		groups = new ArrayList<LibraryGroup>();
		media = new ArrayList<LibraryMedia>();
		// Seeds the default group, so a new library starts with exactly one group.
		resetGroups();
	}
	
	public void resetMedia()
	{
		media.clear();
	}
	
	public void resetGroups()
	{
		groups.clear();
		// Id 0 matters: getGroupPlaylists hands every playlist with a null or empty pgroups list
		// to the group whose drmid is 0.
		groups.add(new LibraryGroup("Main", 0));
	}
	
	public void resetPlaylists()
	{
		playlists.clear();
	}
	
	public void resetLibrary()
	{
		resetMedia();
		resetGroups();
		resetPlaylists();
	}
	
	// get current groups
	public List<LibraryGroup> getGroups()
	{
		return groups;
	}

	// Return a list of all playlists in the library that match the group specified
	public List<Playlist> getGroupPlaylists(LibraryGroup group)
	{
		List<Playlist> data = new ArrayList<Playlist>();
		
		for (Playlist p : playlists)
		{
			if ((p.pgroups != null) && (p.pgroups.size() > 0))
			{
				// A playlist is added once per matching id, so a pgroups list holding the same id
				// twice yields that playlist twice.
				for (long gid : p.pgroups)
				{
					if (gid == group.drmid)
						data.add(p);
				}
			}
			else
			{
				// assign playlists without group to default 'Main' group
				if (group.drmid == 0)
					data.add(p);
			}
		}
		
		return data;
	}
	
	// build map of group names and their playlists
	public HashMap<String,List<?>> getGroupToChildrenMap()
	{
		HashMap<String,List<?>> data = new HashMap<String,List<?>>();
		
		for (LibraryGroup g : groups)
		{
			List<Playlist> list = getGroupPlaylists(g);
			// Keyed by name, so when two groups share a name the later group's list replaces the
			// earlier one in the map.
			data.put(g.name, list);
		}
		
		return data;
	}

	public LibraryGroup findGroupById(long drmid)
	{
		LibraryGroup g = null;
		
		for (LibraryGroup og : groups)
		{
			if (og.drmid == drmid)
			{
				g = og;
				break;
			}
		}
		
		return g;
	}

	public LibraryGroup addGroup(String name, long drmid)
	{
		LibraryGroup g = new LibraryGroup(name, drmid);
		groups.add(g);
		return g;
	}

	public void addMedia(String name, long drmid)
	{
		media.add(new LibraryMedia(name, drmid));		
	}

	public Playlist addPlaylist(String name, String dir, String spc, String link, long drmid, boolean lock, boolean copy)
	{
		Playlist pl = new Playlist(name, dir, spc, link, drmid, lock, copy);
		playlists.add(pl);
		return pl;
	}

	// order playlists by spec value, then by name
	class Sorter implements Comparator<Playlist>
	{
		@Override
		public int compare(Playlist pl1, Playlist pl2)
		{
			// Lower spec numbers come first: a CD playlist (2) sorts before a USB one (8), and two
			// CD playlists fall back to String.compareTo on their names.
			int spc1 = pl1.getSpec();
			int spc2 = pl2.getSpec();
			int res = 0;
			
			if (spc1 > spc2)
				res=1;
			else if (spc1 < spc2)
				res=-1;
			else
				// compare names if spec is equal
				res = pl1.name.compareTo(pl2.name);
			
			return res;
		}
	}
	
	// Return sorted playlist library
	public List<Playlist> getPlaylists()
	{
		// Sorts the live list rather than a copy, so later index-based reads of the playlists
		// field see the new order.
		Collections.sort(playlists, new Sorter());
		
		return playlists;
	}
	
	public LibraryMedia getMediaById(long drmid)
	{
		LibraryMedia m = null;
		
		for (LibraryMedia lm : media)
		{
			if (lm.drmid == drmid)
			{
				m = lm;
				break;
			}
		}
		
		return m;
	}
	
	// Get group based on group ID
	public LibraryGroup getGroupById(long drmid)
	{
		LibraryGroup g = null;
		
		for (LibraryGroup lg : groups)
		{
			if (lg.drmid == drmid)
			{
				g = lg;
				break;
			}
		}

		return g;
	}

	// Get list of media in this playlist
	public List<LibraryMedia> getPlaylistMedia(Playlist pl)
	{
		List<LibraryMedia> data = null;
		
		// An empty pmedia list yields null rather than an empty list, while a non-empty one whose
		// ids all miss yields an empty list, because unknown ids are skipped below.
		if (pl.pmedia.size() == 0)
		{
			data = null;
		}
		else
		{
			data = new ArrayList<LibraryMedia>();
			
			for (long drmid : pl.pmedia)
			{
				LibraryMedia m = getMediaById(drmid);
				
				if (m != null)
					data.add(m);
			}
		}
		
		return data;
	}
}
