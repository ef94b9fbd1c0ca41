package dk.cyvatec.tagreader;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import dk.cyvatec.JavaTunes.Song;

/** The tag readers behind Load Songs: ID3v2, ID3v1, Vorbis comments, file names, genres, encoding. */
public class TagRulesTest {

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
    assertEquals(-3.0, ogg.replayGain, 0.001);
    assertEquals(0.0, ogg.duration, 0);
  }

  @Test
  public void untaggedFileIsNamedFromArtistDashTitle() throws Exception {
    assertEquals("Some Band|Untagged Song||||", tags("library/Some Band - Untagged Song.mp3"));
  }

  @Test
  public void numericId3v2GenreIsLookedUp() {
    byte[] tag = new byte[64];
    System.arraycopy("ID3\3\0\0\0\0\0\66TCON\0\0\0\6\0\0\0(17)".getBytes(), 0, tag, 0, 25);
    Id3v2TagReader reader = new Id3v2TagReader();
    assertTrue(reader.parseAndNormalize(null, tag));
    assertEquals("Rock", reader.genre);
    assertEquals(148, GenreTable.genres.length);
    assertEquals("Synthpop", GenreTable.genres[147]);
  }

  @Test
  public void encodingFixerRereadsUtf8OnlyWhenValid() throws Exception {
    String misread = new String("Sigur Rós".getBytes("UTF-8"), "ISO-8859-1");
    assertEquals("Sigur Rós", TextEncodingFixer.fix(misread));
    assertEquals("Sigur Rós", TextEncodingFixer.fix("Sigur Rós"));
  }
}
