/*
 * Tests the song library: a full folder scan through the load dialog, saving and reloading the
 * library file, and grouping tracks into albums. SongLibrary keeps its collections and dirty flag
 * in static fields that every test shares. setUp therefore points songsFile at a new temporary
 * file and empties the collections, and tearDown empties them again and clears the flag. run()
 * performs a load or save on a SongLibrary thread and joins it, so the work is finished before
 * anything is asserted.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dk.cyvatec.common.CsvUtils;

/** Load Songs and the library on disk; album and save/load rules. */
public class LibraryTest {

  /**
   * Copies a classpath resource to dir/name, creating any subfolder such as kara/ first.
   * Files.copy without options fails if the target already exists.
   */
  static File copy(String resource, File dir, String name) throws Exception {
    File to = new File(dir, name);
    to.getParentFile().mkdirs();
    Files.copy(new File(ClassLoader.getSystemResource(resource).toURI()).toPath(), to.toPath());
    return to;
  }

  /**
   * Empties all four collections together so that lookups by path and the album list never refer
   * to songs that are no longer listed.
   */
  static void clearLibrary() {
    SongLibrary.songs.clear();
    SongLibrary.karaokeSongs.clear();
    SongLibrary.songsByPath.clear();
    SongLibrary.albums.clear();
  }

  /**
   * join() makes the mode's work finish in the thread before the library is returned.
   */
  static SongLibrary run(String mode) throws Exception {
    SongLibrary library = new SongLibrary();
    library.mode = mode;
    library.start();
    library.join();
    return library;
  }

  @Before
  public void setUp() throws Exception {
    new AppConfig();
    new Settings();
    AppConfig.songsFile = File.createTempFile("songs", ".xml").getPath();
    clearLibrary();
  }

  @After
  public void tearDown() {
    clearLibrary();
    SongLibrary.dirty = false;
  }

  @Test
  public void loadSongsScansFolderSavesAndReloads() throws Exception {
    File dir = Files.createTempDirectory("music").toFile();
    for (String ext : new String[] {"mp3", "ogg", "flac"}) copy("audio/tone." + ext, dir, "tone." + ext);
    copy("library/id3v1.mp3", dir, "id3v1.mp3");
    copy("library/Some Band - Untagged Song.mp3", dir, "Some Band - Untagged Song.mp3");
    copy("audio/tone.flac", dir, "kara/sing.flac");
    copy("karaoke/karaoke.cdg", dir, "kara/sing.cdg");
    // SongPath holds the folders as a quoted CSV list; this one has a single entry.
    Settings.setString("SongPath", CsvUtils.joinQuoted(new String[] {dir.getPath()}));

    LoadSongsDialog dlg = new LoadSongsDialog(null, true);
    dlg.startButton.doClick();
    // Waits up to 10 s for the close button to be enabled, which marks the end of the scan.
    for (int i = 0; i < 200 && !dlg.closeButton.isEnabled(); i++) Thread.sleep(50);
    // The empty task waits until events already queued on the event thread have run, so the table
    // and the status label are up to date when read.
    javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    assertTrue(dlg.startRequested);
    // ID3v1, ID3v2, FLAC, Ogg, unread, folder, added, updated, covers, scanned, speed, CDG
    Object[] last = ((java.util.Vector) dlg.songTable.model.getDataVector().lastElement()).toArray();
    // 1 ID3v1 (id3v1.mp3), 1 ID3v2 (tone.mp3), 2 FLAC (tone.flac and kara/sing.flac), 1 Ogg, 1
    // unread (the untagged file), "-" for the folder, 6 added, 0 updated, 0 covers and 6 scanned.
    // The speed column varies, so it is skipped.
    assertEquals("1 1 2 1 1 - 6 0 0 6", String.join(" ", java.util.Arrays.copyOf(last, 10, String[].class)));
    assertEquals("1", last[11]);
    assertEquals("Done. Removed songs: 0", dlg.songTable.statusLabel.getText());
    dlg.dispose();
    // The finished scan must leave nothing unsaved in the library.
    assertFalse(SongLibrary.dirty);

    clearLibrary();
    SongLibrary library = run("load");
    // Five songs plus one karaoke song make up the six files added; sing.flac, with its .cdg
    // beside it, is the karaoke one.
    assertEquals(5, SongLibrary.songs.size());
    assertEquals(1, SongLibrary.karaokeSongs.size());
    Song untagged = SongLibrary.findByPath(new File(dir, "Some Band - Untagged Song.mp3").getPath());
    // With no tags, artist and title are taken from the "Artist - Title" file name.
    assertEquals("Some Band|Untagged Song", untagged.artist + "|" + untagged.title);
    Song ogg = SongLibrary.findByPath(new File(dir, "tone.ogg").getPath());
    assertEquals(-3.0, ogg.replayGain, 0.001);
    // Only the album of the tagged tones is found, none from the other files.
    assertEquals(1, SongLibrary.albums.size());
    assertEquals("Test Album", ((AlbumGroup) SongLibrary.albums.get(0)).albumName);
    // The genres come back in this order, with "Choose Genre" first.
    assertEquals("[Choose Genre, Jazz, Rock]", java.util.Arrays.asList(library.getGenres()).toString());
  }

  @Test
  public void savedFieldsComeBack() throws Exception {
    Song song = new Song();
    // The & in the path and the title must survive the save and the load unchanged.
    song.filePath = "/music/R&B - Song.mp3";
    song.title = "Tom & Jerry";
    song.artist = "A";
    song.mediaInfo = "1.abc";
    song.hasCover = true;
    song.karaoke = true;
    song.replayGain = -6.5;
    SongLibrary.addSong(song);
    run("save");
    assertFalse(SongLibrary.dirty);
    clearLibrary();
    run("load");
    Song back = SongLibrary.findByPath("/music/R&B - Song.mp3");
    assertEquals("Tom & Jerry", back.title);
    assertEquals("1.abc", back.mediaInfo);
    assertTrue(back.hasCover && back.karaoke);
    assertEquals(-6.5, back.replayGain, 0);
    // The reloaded song and the karaoke list entry must be the same object, not two copies.
    assertSame(back, SongLibrary.karaokeSongs.get(0));
  }

  /**
   * Adds a track by "Band" to the library; the title, and with it the path, is album plus number,
   * so every track's path is distinct.
   */
  static Song track(String album, String number) {
    Song s = new Song();
    s.artist = "Band";
    s.album = album;
    s.title = album + number;
    s.trackNumber = number;
    s.filePath = "/music/" + s.title + ".mp3";
    SongLibrary.addSong(s);
    return s;
  }

  @Test
  public void onlyCompleteAlbumsAreListed() {
    for (String n : new String[] {"01", "02", "03"}) track("Whole", n);
    for (String n : new String[] {"01", "02", "04"}) track("Gap", n);
    for (String n : new String[] {"01", "02"}) track("Short", n);
    // Whole has tracks 01 to 03, Gap skips 03, and Short has only 01 and 02. Only Whole may be
    // listed, so a gap rules an album out, and two gap-free tracks are not enough either.
    new SongLibrary().rebuildAlbums();
    assertEquals(1, SongLibrary.albums.size());
    AlbumGroup album = (AlbumGroup) SongLibrary.albums.get(0);
    assertEquals("Whole|Band|3", album.albumName + "|" + album.artistName + "|" + album.trackCount);
  }
}
