/*
 * Presents two lists as one indexed sequence, songs first and then otherSongs, and both static
 * fields must be assigned before any call. For example, with 10 songs, index 12 addresses element
 * 2 of otherSongs.
 */
package dk.cyvatec.JavaTunes;

import java.util.ArrayList;

public final class SongList {
	public static ArrayList songs;
	public static ArrayList otherSongs;

	public static Song getSong(int index) {
		if (index < songs.size())
			return (Song)SongList.songs.get(index); 
		return (Song)SongList.otherSongs.get(index - songs.size());
	}

	public static void removeSong(int index) {
		if (index < songs.size())
			songs.remove(index);
		else
			otherSongs.remove(index - songs.size());
	}	

	public static int size() 
	{
		return songs.size() + otherSongs.size(); 
	}
}
