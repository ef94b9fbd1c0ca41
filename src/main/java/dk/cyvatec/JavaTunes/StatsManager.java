/*
 * Keeps per-song play counts in static lists and stores them as a UTF-8 CSV file of path, info and
 * count rows under a header line. Plays recorded before load are kept, because load adds the
 * file's counts on top of them. While load has not run, save appends to the file instead of
 * rewriting it. Rows whose path matches no library song become placeholder songs and are merged
 * back by count when saving. After load, the middle count of playedSongs sets the threshold that
 * isPopular uses.
 */
package dk.cyvatec.JavaTunes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

import dk.cyvatec.common.CsvUtils;
import dk.cyvatec.common.Log;

final class StatsManager {
	/**
	 * Every song that addPlays has given a first play. It is re-sorted on load and whenever a play
	 * takes a song past one play.
	 */
	public static ArrayList playedSongs = new ArrayList(256);
	public static ArrayList unknownSongs = new ArrayList(256);
	// Play count above which a song counts as popular; set to the median on load
	private static int popularityThreshold = 2;
	public static boolean loaded = false;
	private static boolean modified = false;

	public StatsManager() {

	}

	public final void recordPlay(Song song) {
		if (song.excludeFromStatistics) {
			return;
		}

		addPlays(song, 1);
		// A first play appends the song without sorting; only later plays re-sort the list.
		if (song.plays > 1) {
			sortByPlays(playedSongs);
		}
	}

	public static boolean isPopular(int plays) {
		if (plays > popularityThreshold) {
			return true;
		}
		return false;
	}

	public final void load() {
		Log.logError("Loading stat");
		loaded = true;
		// Plays counted before load stay to be saved.
		boolean playedBeforeLoad = modified;
		File file = new File(AppConfig.statFile);
		int plays = 0;
		TextFile textFile = new TextFile();
		String line;

		textFile.load(file, "UTF-8");
		while ((line = textFile.readLine()) != null) {
			String[] fields = CsvUtils.parseQuotedFields(line);

			// Only rows with exactly three fields are read.
			if (fields.length == 0 || fields.length != 3) {
				continue;
			}
			try {
				plays = Integer.parseInt(fields[2]);
			} catch (Exception ex) {
				// Rows whose play count is not a number are skipped too.
				continue;
			}

			Song song = SongLibrary.findByPath(fields[0]);

			if (song != null) {
				// The stored info is used only when the library song has none of its own.
				if (song.getInfo().equals("")) {
					song.info = fields[1];
				}
				// File counts add to plays recorded this session: 2 live plays and 5 in the file
				// end at 7.
				addPlays(song, plays);
			} else {
				song = new Song();
				song.extraInfo = "Unknown";
				song.filePath = fields[0];
				song.info = fields[1];
				song.plays = plays;
				unknownSongs.add(song);
			}
		}
		sortByPlays(playedSongs);
		if (playedSongs.size() > 1) {
			// Takes the count at the middle position. With five songs, index 2 is read, and
			// PlayCountComparator decides which end that is counted from. With one song or none,
			// the threshold stays at 2.
			popularityThreshold = ((Song)playedSongs.get(playedSongs.size() / 2)).plays;
			// With a threshold of 0, every played song would count as popular.
			if (popularityThreshold < 1) {
				popularityThreshold = 1;
			}
		}
		Log.logError("Uknown Stat:" + unknownSongs.size());
		// Counts read from the file alone do not mark the statistics as modified.
		modified = playedBeforeLoad;
	}

	private static void addPlays(Song song, int quant) {
		modified = true;
		// A song with zero plays is treated as new: it is marked played and appended once. A
		// positive count means it is already in playedSongs.
		if (song.plays > 0) {
			song.plays += quant;
		} else {
			song.markPlayed();
			song.plays = quant;
			playedSongs.add(song);
		}
	}

	private static void writeEntry(Song song, OutputStreamWriter out) throws Exception {
		String[] fields = {song.filePath, song.getInfo(), song.plays + ""};
		out.write(CsvUtils.joinQuoted(fields) + "\n");
	}

	public final void save() {
		// Writes only if a play was added since start.
		if (modified == false) {
			return;
		}
		int unknownIndex = 0;
		int unknownCount = unknownSongs.size();
		int append;
		OutputStreamWriter out = null;

		try {
			append = 0;
			// Before load, only this session's plays are in memory, so they are appended without a
			// header. After load, the whole file is rewritten with a header.
			if (loaded == false) {
				append = 1;
			}
			out = new OutputStreamWriter(new FileOutputStream(AppConfig.statFile, append == 1), "UTF-8");
			if (append == 0) {
				out.write("[JavaTunes statistic]\n");
			}

			int len = playedSongs.size();
			Song song;
			Song unknownSong;

			// Merge unknown songs in between the sorted played songs by play count
			for (int loop = 0; loop < len; loop++) {
				song = (Song)playedSongs.get(loop);
				// An unknown song is written just before the first played song whose count it
				// beats. For example, unknown 9 and 2 against played 10, 5 and 1 gives 10, 9, 5,
				// 2, 1. The rows come out in falling count order only if both lists already are.
				for (; unknownIndex < unknownCount; unknownIndex++) {
					unknownSong = (Song)unknownSongs.get(unknownIndex);
					if (unknownSong.plays > song.plays) {
						writeEntry(unknownSong, out);
					} else {
						break;
					}
				}
				writeEntry(song, out);
			}
			while (unknownIndex < unknownCount) {
				writeEntry((Song)unknownSongs.get(unknownIndex), out);
				unknownIndex++;
			}
			out.close();
		} catch (Exception e) {
			Log.logError("Error Statistic->save: " + e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {}
		}
	}

	private static void sortByPlays(ArrayList list) {
		Collections.sort(list, new PlayCountComparator());
	}
}
