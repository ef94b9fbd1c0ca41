/*
 * Library state lives in static collections shared by every instance, while each thread instance
 * keeps its own progress and filter maps. addSong and removeSong keep the two song lists and the
 * path index in step. songs is expected to stay sorted, so insertSorted and the artist lookups can
 * use binary search. Album groups and the year and genre filters are derived from songs. Jobs
 * report progress through listener roughly every five percent and always end by reporting 100.
 */
package dk.cyvatec.JavaTunes;

import dk.cyvatec.common.Log;
import dk.cyvatec.common.StringUtils;
import dk.cyvatec.common.ValueCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * A worker thread that runs load, save, removeMissing or calculateMd5 according to mode. Library
 * state is static: karaoke songs live in karaokeSongs, all others in songs, and songsByPath indexes
 * both.
 */
public final class SongLibrary extends Thread {
	public ValueCallback listener = null;
	public int progress;
	/**
	 * Threshold for the next progress report, set to progress + 5 after each report. With progress
	 * 12, the next report waits until progress exceeds 17.
	 */
	private int lastReported;
	/**
	 * findByPath lowercases non-URL lookup keys on Windows.
	 */
	public static HashMap songsByPath = new HashMap(1024);
	public static ArrayList songs = new ArrayList(1024);
	public static ArrayList karaokeSongs = new ArrayList(1024);
	public static ArrayList albums = new ArrayList(256);
	public static int removedCount = 0;
	public String mode = "load";
	private HashMap years = new HashMap();
	private HashMap genres = new HashMap();
	/**
	 * Set by every change to the library and cleared only by save.
	 */
	public static boolean dirty = false;
	/**
	 * Set only after the final 100 report, so a caller polling this flag knows the listener was
	 * already told.
	 */
	public boolean done = false;

	public SongLibrary() {
	}
	
	public final void run()
	{
		progress = 0;
		lastReported = 0;
		done = false;
		
		if (this.mode.equals("load")) {
			load();
		}
		else if (this.mode.equals("save")) {
			save();
		}
		else if (this.mode.equals("remove")) {
			removeMissing();
		}
		else if (this.mode.equals("MD5")) {
			calculateMd5();
		}

		if (listener != null) {
			// An unknown mode does no work but still reports 100 and sets done.
			listener.onValue(new Integer(100), null);
		}
		
		done = true;
	}
	

	/**
	 * Regroups songs in their current order, so tracks of one album form a single group only when
	 * they are adjacent.
	 */
	public final void rebuildAlbums() {
		albums.clear();

		int songs_len = songs.size(); 
		for(int i = 0; i < songs_len; ++i) {
			addToAlbum((Song)songs.get(i));
		}

		removeEmptyAlbums();
	}
	
	public final void rebuildFilters() {
		years.clear();
		genres.clear();
		
		// The empty entry sorts first in getYears and getGenres, where it is replaced by the
		// prompt text.
		years.put("", "");
		genres.put("", "");
		
		int songs_len = songs.size();
		for(int i = 0; i < songs_len; ++i) {
			Song song = (Song)songs.get(i);
			if (! years.containsKey(song.year))
				years.put(song.year, song.year);
			if (! genres.containsKey(song.genre))
				genres.put(song.genre, song.genre);
		}
	}
	


	private static void addToAlbum(Song song) {
		// Songs missing a track number, an album or an artist are left out of albums.
		if (song.trackNumber.length() > 0 && song.album.length() > 0 && song.artist.length() > 0) {
			AlbumGroup newGroup = new AlbumGroup(song.album, song.artist, song.year);
			// The first group is added before the comparison, so the first song is compared with
			// its own group.
			if (albums.size() == 0)
				albums.add(newGroup);
			
			AlbumGroup lastGroup = null;
			
			// A new group starts whenever the album differs from the last group, so an album split
			// by other songs yields separate groups.
			if ((lastGroup = (AlbumGroup)albums.get(albums.size() - 1)) == null || ! lastGroup.sameAlbum(newGroup)) { 
				albums.add(newGroup);
				lastGroup = newGroup;
			}
			
			lastGroup.addTrack(song);
		}
	}
	
	private static void removeEmptyAlbums() {
		// Each removal decrements both index and length, so the element that shifted into slot i
		// is checked next.
		for(int i = 0, len = albums.size(); i < len; ++i) {
			AlbumGroup album = (AlbumGroup)albums.get(i);
				
			if (! album.isCompleteAlbum()) {
				albums.remove(i);
				--i;
				--len;
			}
		}
	}	
	
	public final Object[] getYears() {
		Object years[] = this.years.values().toArray();
		java.util.Arrays.sort(years);
		// After sorting, slot 0 holds the empty string put in by load or rebuildFilters, and the
		// prompt overwrites it; without that entry a real year would be lost.
		years[0] = "Choose Year"; 
		return years;
	}
	
	public final Object[] getGenres() {
		Object genres[] = this.genres.values().toArray();
		java.util.Arrays.sort(genres);
		genres[0] = "Choose Genre";
		return genres;
	}
	
	/**
	 * Parses one tag per line. A line starting with </so> closes the current song: it files the
	 * song into the karaoke or normal list and the path index, updates the filters and starts a
	 * new Song.
	 */
	private void load() {
		years.put("", "");
		genres.put("", "");
		
		long started = System.currentTimeMillis();
		File file = new File(AppConfig.songsFile);
		if (file.exists() == false)
			return;

		TextFile text = new TextFile();
		text.load(file, "UTF-8");
		int length = text.text.length();
		Song song = new Song();
		String line;
		boolean sort = false;
		
		while((line = text.readLine()) != null) {
			if (line.startsWith("</so>")) {
				if (! years.containsKey(song.year))
					years.put(song.year, song.year);
				if (! genres.containsKey(song.genre))
					genres.put(song.genre, song.genre);
				if (song.karaoke == false) {
					songs.add(song);
					songsByPath.put(song.filePath, song);
					// Karaoke songs are indexed by path but never grouped into albums.
					addToAlbum(song);
				}	else {
					songsByPath.put(song.filePath, song);
					karaokeSongs.add(song);
				}
				// Progress is the character position in the loaded text divided by its length; for
				// example, position 3000 of 12000 gives 25.
				progress = (int)(((double)text.position / length) * 100);
				if (lastReported < progress) {
					lastReported = progress + 5;
					if (this.listener != null)
						listener.onValue(new Integer(progress), null);
				}
				song = new Song();
			}
			else if (line.startsWith("<items>")) {
				// The lists are sorted only when the file has an items header, which save always
				// writes.
				sort = true;
			}  else if (line.startsWith("<fi>")) {
				song.filePath = unescapeXml(line);
			} else if (line.startsWith("<ti>")) {
				song.title = unescapeXml(line);
			} else if (line.startsWith("<ar>")) {
				song.artist = unescapeXml(line).intern();
			} else if (line.startsWith("<al>")) {
				song.album = unescapeXml(line).intern();
			} else if (line.startsWith("<ge>")) {
				song.genre = unescapeXml(line).intern();
			} else if (line.startsWith("<ye>")) {
				song.year = unescapeXml(line).intern();
			} else if (line.startsWith("<tn>")) {
				song.trackNumber = unescapeXml(line).intern();
			} else if (line.startsWith("<md>")) {
				song.mediaInfo = unescapeXml(line);
			} else if (line.startsWith("<ec>")) {
				song.hasCover = true;
			} else if (line.startsWith("<ka>")) {
				song.karaoke = true;
			} else if (line.startsWith("<rg>")) {
				try{
					song.replayGain = java.lang.Double.parseDouble(unescapeXml(line));
				}
				catch(Exception e) { Log.logException(e); }
			}
		}
		
		if (sort) {
			Collections.sort(songs);
			Collections.sort(karaokeSongs);
		}

		// Albums are grouped while reading, and incomplete ones are dropped only once all songs
		// are in.
		removeEmptyAlbums();

		Log.logError("Spend: "+(System.currentTimeMillis() - started));
		Runtime runtime = Runtime.getRuntime();
		long mem = runtime.totalMemory() - runtime.freeMemory();
		Log.logError("Memory: "+(mem / 1024.0 / 1024.0));
	}

	private static String unescapeXml(String str) 
	{
		// Strips a 4-char opening tag and a 5-char closing tag, so "<ti>Abc</ti>" gives "Abc".
		// Each element must be on one line. Only &amp; is unescaped.
		return StringUtils.replaceAll(
				str.substring(4, str.length() - 5), 
				"&amp;", 
				"&"); 
	}
	
	private void removeMissing() {		
		removedCount = 0;
		
		SongList.songs = songs;
		SongList.otherSongs = karaokeSongs;
		// SongList indexes songs first and karaoke songs after them. On removal, i and len are
		// both decremented so the song that moved into slot i is not skipped.
		for(int i = 0, len = SongList.size(); i < len; ++i) {
			Song song = SongList.getSong(i);
			// Pinned songs and streams are kept even when no file exists for them.
			if (! song.pinned && (! song.isStream()) && (! AppConfig.fileExists(song.filePath))) {
				++removedCount;
				dirty = true;
				SongList.removeSong(i);
				--len;
				--i;
			}
			// Example: i of 50 with len of 200 gives 25.
			progress = (int)(((double)i / len) * 100);
			if (lastReported < progress) {
				lastReported = progress + 5;
				if (this.listener != null)
					listener.onValue(new Integer(progress), null);
			}
		}
	}
	
	private void calculateMd5() {
		Md5Fingerprinter fingerprinter = new Md5Fingerprinter();

		SongList.songs = songs;
		SongList.otherSongs = karaokeSongs;
		for(int i = 0, len = SongList.size(); i < len; ++i) {
			Song song = SongList.getSong(i);
			if (! song.isStream()) {
				song.mediaInfo = fingerprinter.fingerprint(song.filePath);
				dirty = true;
			}
			progress = (int)(((double)i / len) * 100);
			if (lastReported < progress) {
				lastReported = progress + 5;
				if (this.listener != null)
					listener.onValue(new Integer(progress), null);
			}
		}
	}

	public final void save() 
	{
		XmlWriter xml = new XmlWriter();
		// Fields are written only when set, using the same tag names load parses; the items header
		// makes load sort the lists.
		xml.openAttrTag("items", "version", "1.1");

		SongList.songs = songs;
		SongList.otherSongs = karaokeSongs;
		Song song;
		
		for(int i = 0, len = SongList.size(); i < len; ++i) {
			song = SongList.getSong(i);
			xml.openTag("so");
			xml.writeElement("fi", song.filePath);
			if (! song.title.equals("")) xml.writeElement("ti", song.title);
			if (! song.artist.equals("")) xml.writeElement("ar", song.artist);
			if (! song.album.equals("")) xml.writeElement("al", song.album);
			if (! song.genre.equals("")) xml.writeElement("ge", song.genre);
			if (! song.year.equals("")) xml.writeElement("ye", song.year);
			if (! song.trackNumber.equals("")) xml.writeElement("tn", song.trackNumber);
			if (song.mediaInfo != null) xml.writeElement("md", song.mediaInfo);
			if (song.hasCover) xml.writeElement("ec", "1");
			if (song.karaoke) xml.writeElement("ka", "1");
			if (song.replayGain != 0.0) xml.writeElement("rg", song.replayGain + "");
			
			xml.closeTag();
			if (this.listener != null) {
				progress = (int)(((double)i / len) * 100);
				if (lastReported < progress) {
					lastReported = progress + 5;
					listener.onValue(new Integer(progress), null);
				}
			}
		}

		xml.closeTag();
		xml.save(AppConfig.songsFile);
		dirty = false;
	}

	public static Song findByPath(String path) {
		// Windows paths are matched in lower case, while URLs keep their case.
		if (AppConfig.isWindows && Song.isUrl(path) == false) 
			path = path.toLowerCase();

		Object song = null;
		if ((song = songsByPath.get(path)) != null)
			return (Song)song;
		return null;
	}

	public static void removeAt(int[] indices) {
		// Walks the indices from last to first and removes each song's path from the index.
		for(int i = indices.length - 1; i != -1; --i) {
			String filePath = ((Song)songs.get(indices[i])).filePath;
			songsByPath.remove(filePath);
		}
	}
	
	public static void removeSong(Object song) {
		dirty = true;
		
		// The karaoke flag selects which list is searched, so it must match the list the song was
		// added to.
		if (((Song)song).karaoke) {
			karaokeSongs.remove(song);
		}	else {	
			songs.remove(song);
		}
			
		songsByPath.remove(((Song)song).filePath);
	}

	public static void replaceSong(Song song) {
		// Only songs already indexed are replaced. Removing and re-adding puts the song back at
		// its sorted position.
		if (songsByPath.containsKey(song.filePath)) {
			removeSong(song);
			addSong(song);
		}
	}

	private static void insertSorted(Song song, ArrayList songs) {
	  int result = Collections.binarySearch(songs, song);	
		// binarySearch returns -(insertion point) - 1 for a missing song, so -3 becomes 2; a song
		// that compares equal is inserted at the found index.
		int insertPoint = ((result < 0) ? Math.abs(result) - 1 : result );
		songs.add(insertPoint, song);
	}

	public static void addSong(Song song) {
		dirty = true;
		
		if (song.karaoke) {
			insertSorted(song, karaokeSongs);
		} else {
			insertSorted(song, songs);
		}

		songsByPath.put(song.filePath, song);
	}
	
	public static String normalizeName(String s, boolean cleanup) {
		String result = "";
		int parentheses = 0;
				
		// Bracketed text is dropped, so "Song (Live) [Edit]" gives "Song". Nesting is not counted,
		// so the first closing bracket resumes copying.
		for(int i = 0; i < s.length(); ++i) {
			if (s.charAt(i) == '(' || s.charAt(i) == '[' || s.charAt(i) == '{')
				parentheses = 1;
			else if (s.charAt(i) == ')' || s.charAt(i) == ']' || s.charAt(i) == '}')
				parentheses = 0;
			else if (parentheses == 0)
				result += s.charAt(i);
		}

		if (cleanup) {
			// With cleanup, "Mr. O'Neil-Smith" becomes "Mr ONeil Smith".
			result = StringUtils.replaceAll(result, "-", " ");
			result = StringUtils.replaceAll(result, ".", "");
			result = StringUtils.replaceAll(result, "'", "");
		}

		return result.trim();
	}

	public static Song findAlbumTrack(String artist, String title) {	
		title = normalizeName(title, true);
		int size = songs.size(); 
  	int start = firstIndexOfArtist(artist);
		if (start >= 0) {
    	// One artist's songs are contiguous from start. The scan stops at the first different
    	// artist and returns the first non-karaoke song whose normalized title matches, ignoring
    	// case.
    	for(int i = start; i < size; ++i) {
    		Song song = (Song)songs.get(i);
    		if (! song.artist.equalsIgnoreCase(artist))
    			break;
    		if (song.karaoke == false && normalizeName(song.title, true).equalsIgnoreCase(title)) {
    			return song;	
    		}
    	}
		}
		
    return null;
	}

	/**
	 * The library's own spelling of the artist, else its normalized name.
	 */
	public static String resolveArtist(String artist, boolean cleanup) {
		int start = firstIndexOfArtist(artist);
		if (start >= 0) {
			return ((Song)songs.get(start)).artist;
		}
		return normalizeName(artist, cleanup);
	}

	public static ArrayList songsByArtist(String artist) {	
		ArrayList matches = new ArrayList();
		int size = songs.size(); 
 	 	int start = firstIndexOfArtist(artist);

		if (start >= 0) {
	 	 	Song song;
	    	for(int i = start; i < size; ++i) {
	    		song = (Song)songs.get(i);
	    		if (! song.artist.equalsIgnoreCase(artist))
	    			break;
	 	    	matches.add(song);
	    	}
		}
		
    return matches;
	}

	private static int firstIndexOfArtist(String artist) {
	  Song song = new Song();
		song.artist = artist;
 	  // The binary search needs songs ordered consistently with TitleComparator and may land on
 	  // any song of the artist, so the loop walks back to the first one. A negative result means
 	  // no song was found.
 	  int index = Collections.binarySearch(songs, song, new TitleComparator());
		if (index > -1) {
			while (index > 0 && ((Song)songs.get(index - 1)).artist.equalsIgnoreCase(artist) == true) {
				--index;
			}
		}
		return index;
	}	

}
