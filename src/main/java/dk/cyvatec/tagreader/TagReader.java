/*
 * Builds a Song from a file by running the tag reader that suits its type, counting which kinds of
 * tag were found, and filling a missing artist and title from the file name. readTags opens the
 * shared FileTagBuffer, tries ID3v2 and then ID3v1 for type 1 and Vorbis comments for types 2 and
 * 3. It then closes the buffer and copies the active reader's fields into the Song. Every call
 * reuses the same buffer and reader objects.
 */
package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.AppConfig;
import dk.cyvatec.JavaTunes.Song;

import java.io.File;

public final class TagReader {

  /**
   * The counters grow across calls and are never reset by this class. Version 3 ID3v2 tags go to
   * id3v2Count and other ID3v2 versions go to otherCount.
   */
  public int id3v1Count = 0;
  public int id3v2Count = 0;
  public int otherCount = 0;
  public int vorbisCount = 0;
  public int flacCount = 0;

  public int unreadCount = 0;
  public int coverArtCount = 0;

  private Id3v1Reader id3v1Reader = new Id3v1Reader();
  private Id3v2TagReader id3v2Reader = new Id3v2TagReader();
  private VorbisTagReader vorbisCommentReader = new VorbisTagReader();

  /**
   * Set only when a reader succeeds; after a failure it keeps its old value, which is not used.
   */
  private TagParser activeReader;
  private FileTagBuffer fileData = new FileTagBuffer();

  public TagReader() {
  }

  /**
   * Returns the part after the last '/' without its extension.
   */
  public static String getFileBaseName(String filename) {

    String prefix = filename;

    // Repeatedly drops everything up to the first '/', so "a/b/song.mp3" becomes "song.mp3" and
    // then "song".
    while (prefix.indexOf("/") != -1) {
      prefix = prefix.substring(prefix.indexOf("/") + 1,
                                prefix.length());
    }

    // The test is > 0, so a name such as ".hidden" keeps its leading dot.
    if (prefix.lastIndexOf('.') > 0) {
      prefix = prefix.substring(0, prefix.lastIndexOf('.'));
    }

    return prefix;

  }

  private static String getTrackBaseName(String file) {

     String filename = file;

    // Same steps as getFileBaseName, but split on the platform's file separator.
    while (filename.indexOf(AppConfig.fileSeparator) != -1) {
      filename = filename.substring(filename.indexOf(AppConfig.fileSeparator) + 1,
                                    filename.length());
    }

    if (filename.lastIndexOf('.') > 0) {
      filename = filename.substring(0, filename.lastIndexOf('.'));
    }

    return filename;
  }

  public final Song readTags(File file) {

    String trackName = file.getAbsolutePath();

    byte fileType = Song.getFileType(trackName);
    boolean parsed = true;

    // Type 0 marks an unsupported file, and no Song is made for it.
    if (fileType == 0)
      return null;

    fileData.open(file);

    Song song = new Song();
    song.filePath = trackName;

    // ID3v1 is tried only after ID3v2 fails, because its branch comes last.
    if (fileType == 1 && id3v2Reader.readTag(fileData)) {
      activeReader = id3v2Reader;
      if (id3v2Reader.version == 3) {
        id3v2Count += 1;
      } else
        otherCount += 1;

      if (activeReader.hasCover)
        coverArtCount += 1;
    } else if (fileType == 2 && vorbisCommentReader.readTag(fileData)) {
      activeReader = vorbisCommentReader;
      vorbisCount += 1;
    } else if (fileType == 3 && vorbisCommentReader.readTag(fileData)) {
      activeReader = vorbisCommentReader;
      flacCount += 1;
    } else if (fileType == 1 && id3v1Reader.readTag(fileData)) {
      activeReader = id3v1Reader;
      id3v1Count += 1;
    } else {
      parsed = false;
    }

    fileData.close();

    if (parsed) {
      song.copyFrom(activeReader);
    } else {
      unreadCount += 1;
    }

    // Split artist and title
    String[] fileParts;
    // When the tags gave an artist or a title, only the missing one is filled: a missing artist
    // becomes "Unknown" and a missing title comes from the file name. Otherwise both come from the
    // file name.
    if (parsed && (!song.artist.equals("") || !song.title.equals(""))) {
      fileParts = splitArtistTitle(getTrackBaseName(song.filePath));

      if (song.artist.equals("")) {
        song.artist = "Unknown";
      }

      if (song.title.equals("")) {
        song.title = fileParts[1];
      }
    } else {
      fileParts = splitArtistTitle(getTrackBaseName(song.filePath));
      song.artist = fileParts[0];
      song.title = fileParts[1];
    }

    // Lower-casing happens after the name split, so artist and title keep their case.
    if (AppConfig.isWindows && !song.isStream()) {
      song.filePath = song.filePath.toLowerCase();
    }

    return song;
  }

  /** Returns string array with {artist, title} from a filename like "Artist - Title". */
  public static String[] splitArtistTitle(String filename) {
    // For "01 - Artist - Song", stripping gives "Artist - Song", and the first "-" splits it into
    // "Artist" and "Song". "A - B - C" gives "A" and "B - C". Underscores become spaces, and
    // without a dash the artist is "Unknown".
    String cleaned = stripLeadingNonLetters(filename);
    int separator = cleaned.indexOf("-");
    String[] result = new String[2];
    if (separator > 0) {
      result[0] = cleaned.substring(0, separator).replace('_', ' ').trim();
      result[1] = cleaned.substring(separator + 1).replace('_', ' ').trim();
    } else {
      result[0] = "Unknown";
      result[1] = cleaned.replace('_', ' ').trim();
    }
    return result;
  }

  private static String stripLeadingNonLetters(String input) {
    int pos = 0;
    for (; pos < input.length(); pos++) {
      if (Character.isLetter(input.charAt(pos)))
        break;
    }
    // A name with no letters becomes empty, which gives {"Unknown", ""}.
    return pos > 0 ? input.substring(pos) : input;
  }
}
