/*
 * Holds a named playlist of songs stored as a CSV file in the data directory, one quoted
 * path-and-info row per entry. Entries can be added before the file is read. When modified, save
 * loads the file lazily, merges its rows with the added entries, sorts the songs and rewrites the
 * whole file. Paths from the file that match no library song are kept aside and written back after
 * the songs, with empty info.
 */
package dk.cyvatec.JavaTunes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

import dk.cyvatec.common.CsvUtils;
import dk.cyvatec.common.Log;

final class Playlist {
	/**
	 * A raw list that save casts to Song and sorts by natural order, so every element must be a
	 * mutually comparable Song.
	 */
	private ArrayList songs = new ArrayList();
	/**
	 * Paths read from the file that have no matching library song, kept so save writes them back.
	 */
	private ArrayList unknownEntries = new ArrayList();
	public boolean loaded = false;
	public boolean modified = false;
	public String name;
	public String fileName;

	Playlist(String name, String fileName) {
		this.name = name;
		this.fileName = fileName;
	}

	public final String toString() {
		return name;
	}

	/**
	 * An entry already present by equals is skipped and leaves modified unchanged; the result
	 * tells whether it was new.
	 */
	private boolean addEntry(Object entry) {
		if (songs.contains(entry) == false) {
			songs.add(entry);
			modified = true;
			return true;
		} else {
			return false;
		}
	}

	public final void addEntries(Object[] entries) {
		for (Object o : entries) {
			addEntry(o);
		}
	}

	public final void save() {
		if (modified == false) {
			return;
		}
		if (loaded == false) {
			load();
			// A file that could not be read whole is kept as it is.
			if (loaded == false) {
				return;
			}
		}
		Collections.sort(songs);
		BufferedWriter out = null;

		Log.logError("Saving playlist");
		String[] fields = new String[2];
		try {
			out = new BufferedWriter(new FileWriter(AppConfig.dataDir + AppConfig.fileSeparator + fileName), 8192);
			for (int loop = 0; loop < songs.size(); loop++) {
				fields[0] = ((Song)songs.get(loop)).filePath;
				fields[1] = ((Song)songs.get(loop)).getInfo();
				// A newline goes before every row except the first, so the file ends without a
				// trailing newline.
				if (loop > 0) {
					out.write("\n");
				}
				out.write(CsvUtils.joinQuoted(fields));
			}
			// Unknown entries are stored as their path only
			for (int loop = 0; loop < unknownEntries.size(); loop++) {
				fields[0] = (String)unknownEntries.get(loop);
				fields[1] = "";
				// This follows the same separator rule across both loops: any earlier song row
				// means this row needs a leading newline.
				if (loop > 0 || songs.size() > 0) {
					out.write("\n");
				}
				out.write(CsvUtils.joinQuoted(fields));
			}
			out.close();
		} catch (Exception e) {
			Log.logError("save : " + e);
			try { if (out != null) out.close(); } catch (Exception ce) { }
			// Stays modified when writing failed.
			return;
		}
		modified = false;
	}

	private void load() {
		BufferedReader in = null;

		// Reads only once; loaded is set when the file was read whole or does not exist yet.
		if (loaded) {
			return;
		}
		Log.logError("Loading playlist");
		try {
			in = new BufferedReader(new FileReader(AppConfig.dataDir + AppConfig.fileSeparator + fileName), 8192);
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = CsvUtils.parseQuotedFields(line);
				// Only the path field is used; the song's info comes from the library song, not
				// from the file.
				Song song = SongLibrary.findByPath(fields[0]);

				if (song != null) {
					// Songs already added in memory before loading are not listed twice.
					if (songs.contains(song) == false) songs.add(song);
				} else {
					// Item not present in the library anymore
					unknownEntries.add(fields[0]);
				}
			}
			in.close();
		} catch (FileNotFoundException e) {
			Log.logError("load : " + e);
		} catch (Exception e) {
			Log.logError("load : " + e);
			try { if (in != null) in.close(); } catch (Exception ce) { }
			return;
		}
		loaded = true;
	}
}
