package dk.cyvatec.JavaTunes;

import java.io.File;

/**
 * One song of the library, the queue and the player. Tags come from TrackMetadata; duration is
 * in seconds.
 */
public class Song extends TrackMetadata implements Comparable {
	public String filePath = "";
	/** 0 until a decoder has opened it; then 1 MP3, 2 Ogg Vorbis, 3 FLAC. */
	public byte codec = 0;
	public int kind = 0;
	public int fileSize = 0;
	public int granules = 0;
	public int sampleRate = 44100;
	public String bitrate = "";
	public int playedSeconds = 0;
	public boolean statsRecorded = false;
	public int plays = 0;
	public String info = "";
	public String extraInfo = "";
	public String displayName = "";
	public String streamTitle = "";
	public String mediaInfo = null;
	public boolean karaoke = false;
	public boolean pinned = false;
	public boolean seen = false;
	public boolean initialized = false;
	public boolean metaUpdated = false;
	public boolean excludeFromStatistics = false;

	/**
	 * The type by extension: 0 unsupported, 1 MP3, 2 Ogg Vorbis, 3 FLAC.
	 */
	public static byte getFileType(String name) {
		// The match ignores case, and ".fla" counts as FLAC just like ".flac".
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp3")) return 1;
		if (lower.endsWith(".ogg")) return 2;
		if (lower.endsWith(".flac") || lower.endsWith(".fla")) return 3;
		return 0;
	}

	public static boolean isUrl(String path) {
		return path.indexOf("://") > 1;
	}

	public static boolean isFileUrl(String path) {
		return path.toLowerCase().startsWith("file:");
	}

	public static boolean isAbsolutePath(String path) {
		return new File(path.trim()).isAbsolute();
	}

	public final byte getCodec() {
		// Until a decoder sets codec, the extension decides.
		return codec != 0 ? codec : getFileType(filePath);
	}

	/** True for a URL with a scheme other than file:. */
	public final boolean isStream() {
		return isUrl(filePath) && !isFileUrl(filePath);
	}

	/** A .cdg beside the audio file, named as Player looks for it. */
	public final boolean isKaraokeFile() {
		// For "/music/a.mp3" this checks "/music/a.cdg". A path whose last dot is at index 0, or
		// that has no dot, is never karaoke.
		return filePath.lastIndexOf('.') > 0 && AppConfig.fileExists(filePath.substring(0, filePath.lastIndexOf('.')) + ".cdg");
	}

	/** Clears the state of the last play. */
	public final void reset() {
		playedSeconds = 0;
		statsRecorded = false;
	}

	public final boolean matchesSearch(String text) {
		// This is a substring match on artist, title or album, ignoring case. Empty text matches
		// every song.
		text = text.toLowerCase();
		return artist.toLowerCase().indexOf(text) > -1 || title.toLowerCase().indexOf(text) > -1
			|| album.toLowerCase().indexOf(text) > -1;
	}

	public final String getInfo() {
		return info;
	}

	/** Notes the date of the first counted play in info. */
	public final void markPlayed() {
		// Only an empty info is set, so later plays keep the first date.
		if (info.equals("")) info = new java.util.Date().toString();
	}

	public final String displayName() {
		return artist + " - " + title;
	}

	public final String getFileName() {
		return filePath;
	}

	/** Artist ignoring case, then album, track number, title and path. */
	public final int compareTo(Object o) {
		Song s = (Song)o;
		// Only artist ignores case. Path comes last, so two songs compare equal only when their
		// paths are equal too.
		int c = artist.toLowerCase().compareTo(s.artist.toLowerCase());
		if (c == 0) c = album.compareTo(s.album);
		if (c == 0) c = trackNumber.compareTo(s.trackNumber);
		if (c == 0) c = title.compareTo(s.title);
		if (c == 0) c = filePath.compareTo(s.filePath);
		return c;
	}
}
