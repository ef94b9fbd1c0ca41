/*
 * Drives the shared MainWindow through queue playback, keyboard shortcuts, Open File with plain
 * paths, m3u and pls playlists, History, and failing files. setUp points the soundstub.out
 * property at a new temporary file, and some tests measure the PCM bytes found there afterwards.
 * setUp also makes the window the player's listener, empties the queue and sets the volume to 100,
 * since the window, the player and the volume carry over between tests. gain() reads the master
 * gain applied to the line that is playing.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dk.cyvatec.common.Log;
import dk.cyvatec.common.ValueCallback;
import dk.cyvatec.tagreader.TagReader;

/** Queue and playback, Open File (path, m3u, pls), History; decoder rules and errors. */
public class PlaybackTest {
  MainWindow w;
  File pcm;

  @Before
  public void setUp() throws Exception {
    w = CoverArtTest.window();
    PlayerEvents.listener = w;
    // Clears the lock flag in case an earlier test left it set.
    LockGuard.locked = false;
    w.stopPlayer();
    w.queueModel.setItems(new ArrayList());
    // Volume changes persist, so each test starts at 100.
    w.onValue(new Integer(100), "volume");
    pcm = File.createTempFile("pcm", ".raw");
    System.setProperty("soundstub.out", pcm.getPath());
  }

  /**
   * Some tests swap the player listener; this puts the window back.
   */
  @After
  public void tearDown() {
    PlayerEvents.listener = w;
    Player.getInstance().stop();
  }

  static Song tone(String ext) throws Exception {
    return new TagReader().readTags(new File(ClassLoader.getSystemResource("audio/tone." + ext).toURI()));
  }

  /**
   * Takes the first mixer whose name starts with "Java Sound Audio" and reads MASTER_GAIN from the
   * last of its source lines, the one the assertions treat as the current song's. It returns NaN
   * when no such mixer exists, which fails any assertEquals.
   */
  static float gain() {
    for (Mixer.Info i : AudioSystem.getMixerInfo())
      if (i.getName().startsWith("Java Sound Audio")) {
        Line[] lines = AudioSystem.getMixer(i).getSourceLines();
        return ((FloatControl) lines[lines.length - 1].getControl(FloatControl.Type.MASTER_GAIN)).getValue();
      }
    return Float.NaN;
  }

  /**
   * Waits up to 5 s, 100 × 50 ms, then asserts that song is current; null waits for playback to
   * end.
   */
  void waitFor(Song song) throws Exception {
    for (int i = 0; i < 100 && w.currentSong != song; i++) Thread.sleep(50);
    assertSame(song, w.currentSong);
  }

  /**
   * Looks up the root pane action bound to the key's release (the true argument) and fires it with
   * a null event.
   */
  void key(int code) {
    w.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(code, 0, true)).actionPerformed(null);
  }

  @Test
  public void albumAndSongsPlayThroughInOrderWithPauseAndVolume() throws Exception {
    Song mp3 = tone("mp3"), ogg = tone("ogg"), flac = tone("flac");
    AlbumGroup album = new AlbumGroup("Test Album", "Test Artist", "");
    album.addTrack(mp3);
    album.addTrack(ogg);
    w.queueModel.addElement(album);
    w.queueModel.addElement(flac);
    w.playNext();
    assertSame(mp3, w.currentSong);
    // The album stays at the head of the queue while its tracks play.
    assertSame(album, w.queueModel.getElementAt(0));
    // 1.1 s ensures that one whole second has been played and counted.
    Thread.sleep(1100);
    w.refreshState();
    assertEquals("Time: 0:01 of 0:02", w.nowPlayingView.timeLabel.getText());
    assertEquals("Format: MP3 - 128 kbps", w.nowPlayingView.formatLabel.getText());
    assertEquals(1, mp3.playedSeconds);

    // Pausing must freeze the position for 300 ms; the second press resumes playback.
    key(KeyEvent.VK_PAUSE);
    int at = w.player.getPosition();
    Thread.sleep(300);
    assertEquals(at, w.player.getPosition());
    key(KeyEvent.VK_PAUSE);

    waitFor(ogg);
    // Once the album's last track starts, the album leaves the queue and flac is at its head.
    assertSame(flac, w.queueModel.getElementAt(0));
    Thread.sleep(300);
    w.onValue(new Integer(50), "volume");
    // 50 % volume is 20·log10(0.5) ≈ −6.02 dB; the Ogg's −3 dB replay gain adds to it.
    assertEquals(-6.02f - 3f, gain(), 0.01f);
    // mute takes the control's minimum, and the next song opens muted
    w.onValue(new Integer(0), "volume");
    assertEquals(-80f, gain(), 0.01f);
    waitFor(flac);
    waitFor(null);
    assertFalse(w.player.playing);

    long length = pcm.length();
    // One 2 s tone at 44100 frames of 4 bytes (16-bit stereo) is 352800 bytes. Three songs give at
    // least 1058400 bytes, with up to 5 % over.
    assertTrue("" + length, length >= 3 * 352800 && length < 3 * 352800 * 1.05);
    RandomAccessFile in = new RandomAccessFile(pcm, "r");
    int loudest = 0;
    // Reads one 16-bit little-endian sample every 4 × 441 × 7 = 12348 bytes, that is every 70 ms
    // of audio.
    for (long p = 0; p < length; p += 4 * 441 * 7) {
      in.seek(p);
      loudest = Math.max(loudest, Math.abs((short) (in.read() | in.read() << 8)));
    }
    in.close();
    // The loudest sample must exceed 10000, so the output is not silent throughout.
    assertTrue("" + loudest, loudest > 10000);
  }

  @Test
  public void keysSkipReturnAndStop() throws Exception {
    Song mp3 = tone("mp3"), flac = tone("flac");
    w.queueModel.addElement(mp3);
    w.queueModel.addElement(flac);
    w.playNext();
    // Space skips to the next song.
    key(KeyEvent.VK_SPACE);
    assertSame(flac, w.currentSong);
    // Backspace goes back to mp3 and puts flac at the head of the queue again.
    key(KeyEvent.VK_BACK_SPACE);
    assertSame(mp3, w.currentSong);
    assertSame(flac, w.queueModel.getElementAt(0));
    assertTrue(w.player.playing);
    key(KeyEvent.VK_ESCAPE);
    assertFalse(w.player.playing);
  }

  /**
   * invokeLater sends the menu action on the event thread, so a modal dialog would not block this
   * thread. The dialog is found by polling up to 5 s, and a typed Enter in the path field confirms
   * the path.
   */
  void openFile(String path) throws Exception {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        w.actionPerformed(new ActionEvent(w.openFileItem, ActionEvent.ACTION_PERFORMED, ""));
      }
    });
    OpenFileDialog dialog = null;
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(50);
      for (Window x : Window.getWindows())
        if (x instanceof OpenFileDialog && x.isShowing()) dialog = (OpenFileDialog) x;
    }
    dialog.pathField.setText(path);
    dialog.keyTyped(new KeyEvent(dialog.pathField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
  }

  @Test
  public void openFilePlaysPathAndQueuesPlaylist() throws Exception {
    openFile(tone("flac").filePath);
    for (int i = 0; i < 100 && (w.currentSong == null || !w.currentSong.title.equals("Flac Tone")); i++) Thread.sleep(50);
    assertEquals("Flac Tone", w.currentSong.title);
    assertTrue(w.player.playing);

    // each playlist plays its first entry and queues the second, in the file's order
    String mp3 = tone("mp3").filePath, ogg = tone("ogg").filePath;
    // Each row holds the extension, the file contents, the title that must play first and the
    // title that must be queued next.
    String[][] lists = {{".m3u", "#EXTM3U\n" + mp3 + "\n" + ogg + "\n", "Mp3 Tone", "Ogg Tone"},
        {".pls", "[playlist]\nFile1=" + ogg + "\nTitle1=Ogg\nFile2=" + mp3 + "\n", "Ogg Tone", "Mp3 Tone"}};
    for (String[] list : lists) {
      w.stopPlayer();
      w.queueModel.setItems(new ArrayList());
      File file = File.createTempFile("list", list[0]);
      FileWriter out = new FileWriter(file);
      out.write(list[1]);
      out.close();
      openFile(file.getPath());
      for (int i = 0; i < 100 && !w.currentSong.title.equals(list[2]); i++) Thread.sleep(50);
      assertEquals(list[2], w.currentSong.title);
      assertEquals(list[3], ((Song) w.queueModel.getElementAt(0)).title);
    }
    w.stopPlayer();
  }

  @Test
  public void finishedSongIsInHistoryAndQueuesAgain() throws Exception {
    Song mp3 = tone("mp3");
    w.queueModel.addElement(mp3);
    w.playNext();
    // The second playNext on an empty queue ends mp3, which puts it in the history menu.
    w.playNext();
    int last = w.historyMenu.getItemCount() - 1;
    assertEquals("Test Artist - Mp3 Tone", w.historyMenu.getItem(last).getText());
    // Choosing the history entry queues the song again and removes the entry, so the menu is one
    // item shorter.
    w.actionPerformed(new ActionEvent(w.historyMenu.getItem(last), ActionEvent.ACTION_PERFORMED, ""));
    assertSame(mp3, w.queueModel.getElementAt(0));
    assertEquals(last, w.historyMenu.getItemCount());
  }

  @Test
  public void corruptFileIsSkipped() throws Exception {
    File bad = File.createTempFile("bad", ".mp3");
    FileWriter out = new FileWriter(bad);
    // 300 copies of a 17-character text make 5100 bytes with no MP3 frame in them.
    for (int i = 0; i < 300; i++) out.write("not an mp3 frame ");
    out.close();
    Song corrupt = new Song();
    corrupt.filePath = bad.getPath();
    Song flac = tone("flac");
    w.queueModel.addElement(corrupt);
    w.queueModel.addElement(flac);
    w.playNext();
    // The unreadable file is skipped and flac starts in its place.
    assertSame(flac, w.currentSong);
    assertTrue(w.player.playing);

    // an mp3 damaged in its eleventh frame plays up to there, then the queue goes on
    byte[] data = Files.readAllBytes(new File(tone("mp3").filePath).toPath());
    // Thirty bytes from offset 4830 are set to 0xFF.
    Arrays.fill(data, 4830, 4860, (byte) -1);
    Files.write(bad.toPath(), data);
    w.queueModel.addElement(corrupt);
    w.queueModel.addElement(flac);
    w.playNext();
    // This time the damaged file starts playing, and waitFor then checks that flac follows.
    assertSame(corrupt, w.currentSong);
    waitFor(flac);
    w.stopPlayer();
  }

  @Test
  public void missingFileIsReportedBeforeTheFailedStart() throws Exception {
    final ArrayList events = new ArrayList();
    PlayerEvents.listener = new ValueCallback() {
      public void onValue(Object value, String type) {
        events.add(type + " " + value);
      }
    };
    int logged = Log.logBuffer.length();
    for (String ext : new String[] {"mp3", "ogg", "flac"}) {
      events.clear();
      Song gone = new Song();
      gone.filePath = new File(pcm.getParent(), "gone." + ext).getPath();
      assertFalse(TrackStarter.getInstance().start(gone));
      // For each format the listener must hear AudioMediaNotFound before AudioStarted with false,
      // and nothing else.
      assertEquals(ext, "[AudioMediaNotFound null, AudioStarted false]", events.toString());
    }
    // The log written since the loop began must hold no NullPointerException.
    assertFalse(Log.logBuffer.substring(logged).contains("NullPointerException"));
  }

  @Test
  public void shortOggDecodesToItsLastSampleWithReplayGain() throws Exception {
    final ArrayList events = new ArrayList();
    PlayerEvents.listener = new ValueCallback() {
      public void onValue(Object value, String type) {
        events.add(type);
      }
    };
    Song ogg = tone("ogg");
    assertTrue(Player.getInstance().play(ogg, false));
    Thread.sleep(500);
    // With the volume at 100, the gain is the Ogg's replay gain alone: −3 dB.
    assertEquals(-3f, gain(), 0.01f);
    for (int i = 0; i < 100 && events.isEmpty(); i++) Thread.sleep(50);
    assertEquals("[AudioEnded]", events.toString());
    // 2 s × 44100 frames × 4 bytes = 352800 bytes exactly, so decoding ends on the last sample
    // with none lost or added.
    assertEquals(2 * 44100 * 4, pcm.length());
    assertEquals(2.0, ogg.duration, 0);
    assertEquals("34 kbps", ogg.bitrate);

    // an Ogg cut off within its headers ends too
    events.clear();
    Song cut = new Song();
    cut.filePath = File.createTempFile("cut", ".ogg").getPath();
    // Only the first 1000 bytes are kept, cutting the file within its headers; playing it must
    // still end with AudioEnded.
    Files.write(new File(cut.filePath).toPath(), Arrays.copyOf(Files.readAllBytes(new File(ogg.filePath).toPath()), 1000));
    assertTrue(Player.getInstance().play(cut, false));
    for (int i = 0; i < 100 && events.isEmpty(); i++) Thread.sleep(50);
    assertEquals("[AudioEnded]", events.toString());
  }
}
