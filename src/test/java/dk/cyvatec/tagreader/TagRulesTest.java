/*
 * Checks, on sample files and on tags built in memory, that TagReader and the format readers fill
 * a Song's artist, title, album, year, genre and track number from ID3v2, ID3v1, Vorbis comments
 * or the file name. Byte-built tags go straight to a reader's parseAndNormalize, called with null
 * first, which must return true; whole files go through TagReader.readTags. Several cases carry
 * bytes above 127 or multibyte UTF-8, so byte counting and decoding are both exercised.
 */
package dk.cyvatec.tagreader;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import dk.cyvatec.JavaTunes.Song;

/** The tag readers behind Load Songs: ID3v2, ID3v1, Vorbis comments, file names, genres, encoding. */
public class TagRulesTest {

  /**
   * Joins six Song fields with '|'; absent fields must be empty strings, since a null would print
   * as "null".
   */
  static String tags(String resource) throws Exception {
    Song s = new TagReader().readTags(new File(ClassLoader.getSystemResource(resource).toURI()));
    return s.artist + "|" + s.title + "|" + s.album + "|" + s.year + "|" + s.genre + "|" + s.trackNumber;
  }

  @Test
  public void id3v2() throws Exception {
    assertEquals("Test Artist|Mp3 Tone|Test Album|2001|Rock|01", tags("audio/tone.mp3"));
  }

  @Test
  public void id3v1WithGenreIndex() throws Exception {
    assertEquals("Old Artist|Old Title|Old Album|1999|Jazz|04", tags("library/id3v1.mp3"));
  }

  @Test
  public void vorbisCommentsOfOggAndFlacKeepReplayGainApartFromDuration() throws Exception {
    assertEquals("Test Artist|Flac Tone|Test Album|2001|Rock|03", tags("audio/tone.flac"));
    Song ogg = new TagReader().readTags(new File(ClassLoader.getSystemResource("audio/tone.ogg").toURI()));
    assertEquals("Test Artist|Ogg Tone|02", ogg.artist + "|" + ogg.title + "|" + ogg.trackNumber);
    // Duration stays 0 here, so the gain value from the comments must not land in it.
    assertEquals(-3.0, ogg.replayGain, 0.001);
    assertEquals(0.0, ogg.duration, 0);
  }

  @Test
  public void untaggedFileIsNamedFromArtistDashTitle() throws Exception {
    // With no tags, artist and title come from the "Artist - Title" file name and the other four
    // fields stay empty.
    assertEquals("Some Band|Untagged Song||||", tags("library/Some Band - Untagged Song.mp3"));
  }

  @Test
  public void numericId3v2GenreIsLookedUp() {
    byte[] tag = new byte[64];
    // The header's size byte \66 is octal 54, so the 10-byte header plus tag fill the 64-byte
    // array; TCON's size 6 covers the encoding byte, "(17)" and one zero from the array.
    System.arraycopy("ID3\3\0\0\0\0\0\66TCON\0\0\0\6\0\0\0(17)".getBytes(), 0, tag, 0, 25);
    Id3v2TagReader reader = new Id3v2TagReader();
    assertTrue(reader.parseAndNormalize(null, tag));
    // "(17)" names genre 17 of the ID3v1 list, Rock.
    assertEquals("Rock", reader.genre);
    assertEquals(148, GenreTable.genres.length);
    assertEquals("Synthpop", GenreTable.genres[147]);
  }

  @Test
  public void encodingFixerRereadsUtf8OnlyWhenValid() throws Exception {
    // UTF-8 bytes decoded as ISO-8859-1 split the two-byte ó into two wrong characters, as a
    // wrongly decoded tag would; the second call checks that text already right comes back
    // unchanged.
    String misread = new String("Sigur Rós".getBytes("UTF-8"), "ISO-8859-1");
    assertEquals("Sigur Rós", TextEncodingFixer.fix(misread));
    assertEquals("Sigur Rós", TextEncodingFixer.fix("Sigur Rós"));
  }

  static Id3v2TagReader id3v2(int version, String titleSize, String title) throws Exception {
    // Synchsafe tag size 2·128 = 256, then TIT2 with encoding byte 3 (UTF-8) and TPE1 of size 5,
    // encoding byte 0 plus "Band"; the title's UTF-8 bytes pass as ISO-8859-1 chars so getBytes
    // restores them exactly.
    String tag = "ID3" + (char) version + "\0\0\0\0\2\0TIT2" + titleSize + "\0\0\3"
        + new String(title.getBytes("UTF-8"), "ISO-8859-1") + "TPE1\0\0\0\5\0\0\0Band\0\0\0\0\0\0\0\0\0\0";
    Id3v2TagReader reader = new Id3v2TagReader();
    assertTrue(reader.parseAndNormalize(null, tag.getBytes("ISO-8859-1")));
    return reader;
  }

  @Test
  public void longId3v2FramesAndBytesAbove127ReadTheSameOnAnyCharset() throws Exception {
    String title = "Sigur R\u00f3s";
    while (title.length() < 140) title += " and more";
    // The title grows to 144 chars and 145 UTF-8 bytes, so n = 146 with the encoding byte: above
    // 127 as v3's plain size byte, and split as 1·128 + 18 for v4.
    int n = title.getBytes("UTF-8").length + 1;
    Id3v2TagReader v3 = id3v2(3, "\0\0\0" + (char) n, title);
    assertEquals(title + "|Band", v3.title + "|" + v3.artist);
    Id3v2TagReader v4 = id3v2(4, "\0\0" + (char) (n >> 7) + (char) (n & 127), title);
    assertEquals(title + "|Band", v4.title + "|" + v4.artist);
  }

  @Test
  public void vorbisKeysAfterMultibyteTextReadTheSameOnAnyCharsetAndLocale() throws Exception {
    java.util.Locale old = java.util.Locale.getDefault();
    java.util.Locale.setDefault(new java.util.Locale("tr"));
    try {
      String t = new String("TITLE=Sigur R\u00f3s".getBytes("UTF-8"), "ISO-8859-1");
      String a = new String("ARTIST=Bj\u00f6rk".getBytes("UTF-8"), "ISO-8859-1");
      // Little-endian 32-bit lengths: vendor "Lavf" of 4 bytes, a count of 2, then each comment's
      // length and text; t.length() counts UTF-8 bytes because t holds one char per byte.
      String tag = "\4\0\0\0Lavf\2\0\0\0" + (char) t.length() + "\0\0\0" + t
          + (char) a.length() + "\0\0\0" + a + "\0\0\0\0";
      VorbisTagReader reader = new VorbisTagReader();
      assertTrue(reader.parseAndNormalize(null, tag.getBytes("ISO-8859-1")));
      assertEquals("Bj\u00f6rk|Sigur R\u00f3s", reader.artist + "|" + reader.title);
    } finally {
      java.util.Locale.setDefault(old);
    }
  }

  @Test
  public void id3v10CommentEndIsNoTrackNumber() throws Exception {
    File f = File.createTempFile("v10", ".mp3");
    f.deleteOnExit();
    byte[] data = new byte[3000];
    // 128-byte ID3v1 layout: "TAG", three 30-char fields, a 4-char year, a 30-char comment and
    // genre byte octal 10 = 8, Jazz; a comment filling all 30 chars leaves no zero byte marking a
    // track number.
    String tag = String.format("TAG%-30s%-30s%-30s1998%-30s\10", "Ten Title", "Ten Artist", "Ten Album",
        "A comment of thirty characters");
    System.arraycopy(tag.getBytes("ISO-8859-1"), 0, data, 3000 - 128, 128);
    java.nio.file.Files.write(f.toPath(), data);
    Song s = new TagReader().readTags(f);
    assertEquals("Ten Artist|Ten Title|1998|Jazz|",
        s.artist + "|" + s.title + "|" + s.year + "|" + s.genre + "|" + s.trackNumber);
  }
}
