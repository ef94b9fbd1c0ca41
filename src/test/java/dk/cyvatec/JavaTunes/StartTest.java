/*
 * Tests the program in two ways: in child JVMs launched by start(), and inside this JVM through
 * the shared MainWindow from CoverArtTest.window(). A child gets this JVM's classpath, a
 * soundstub.out file that collects its sound output, and proxy properties, and its output goes to
 * a temp log. The second-start test waits until a child holds the single-instance port and then
 * checks that an in-process main() makes that child play. The static main is the child entry point
 * for the play/pause test and reports its result through the exit code. Dialog tests run the menu
 * action on the menu thread and then search the open windows for the dialog.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

import dk.cyvatec.common.Log;

/** Start and second start, statistics, About and Show Log. */
public class StartTest {

  /**
   * Uses the same java binary and classpath as the test, and appends args after the main class
   * name so they reach that class's main.
   */
  static Process start(File pcm, String main, String... args) throws Exception {
    java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Dsoundstub.out=" + pcm,
        "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9", main));
    cmd.addAll(java.util.Arrays.asList(args));
    // Merging stderr into stdout and sending both to a temp file means the test never has to read
    // the child's pipes.
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(File.createTempFile("start", ".log")).start();
  }

  /**
   * Resolves a classpath resource such as audio/tone.mp3 to a file path; a missing resource fails
   * here with a NullPointerException.
   */
  static String tone(String ext) throws Exception {
    return new File(ClassLoader.getSystemResource("audio/tone." + ext).toURI()).getPath();
  }

  @Test
  public void secondStartHandsItsPathToTheRunningProgram() throws Exception {
    File pcm = File.createTempFile("start", ".raw");
    Process first = start(pcm, "dk.cyvatec.JavaTunes.JavaTunes");
    try {
      InstanceServer probe = new InstanceServer();
      // startListening succeeding means the port is still free, so the probe closes its socket and
      // retries; the loop stops once the child holds the port, or after 200 × 50 ms = 10 s.
      for (int i = 0; i < 200 && probe.startListening(); i++) {
        probe.serverSocket.close();
        Thread.sleep(50);
      }
      Thread.sleep(500);
      assertTrue("the first start holds the port", first.isAlive());
      JavaTunes.main(new String[] {tone("mp3")}); // returns at once: the port is taken
      // Waits up to 200 × 50 ms = 10 s for the first process to write sound bytes for the
      // handed-over song.
      for (int i = 0; i < 200 && pcm.length() == 0; i++) Thread.sleep(50);
      assertTrue(pcm.length() > 0);
    } finally {
      // Destroys the child and waits for it, so the port and the sound file are released before
      // the next test.
      first.destroy();
      first.waitFor();
    }
  }

  /** In its own JVM: starts the program with a song, presses the play button while it plays, exits 0 when that paused it. */
  public static void main(String[] args) throws Exception {
    JavaTunes.main(args);
    MainWindow w = MainWindow.getInstance();
    // playPauseButton is private, so it is read by reflection.
    java.lang.reflect.Field f = MainWindow.class.getDeclaredField("playPauseButton");
    f.setAccessible(true);
    javax.swing.JButton button = (javax.swing.JButton) f.get(w);
    // Polls for up to 30 × 50 ms = 1.5 s until the player is playing and the button shows the
    // pause label "| |".
    for (int i = 0; i < 30 && !(w.player.playing && button.getText().equals("| |")); i++) Thread.sleep(50);
    button.doClick();
    System.exit(w.player.paused ? 0 : 1);
  }

  @Test
  public void songGivenAtStartShowsPauseAndThePlayButtonPausesIt() throws Exception {
    Process p = start(File.createTempFile("start", ".raw"), StartTest.class.getName(), tone("flac"));
    // waitFor returns false on the 60 s timeout, so a hung child fails the test here.
    assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
  }

  @Test
  public void playCountsAfterHalfItsLengthOr240Seconds() throws Exception {
    // Expected thresholds: for the 20 s song, 10 s does not count and 11 s does, being more than
    // half; for the 1000 s song, 241 s counts because it passes 240 s long before the 500 s half.
    MainWindow w = CoverArtTest.window();
    // Points the statistics at a temp file so save() never writes the real one.
    AppConfig.statFile = File.createTempFile("stat", ".txt").getPath();
    StatsManager.playedSongs.clear();
    Song half = new Song();
    half.filePath = "/music/half.mp3";
    half.duration = 20;
    Song long240 = new Song();
    long240.filePath = "/music/long.mp3";
    long240.duration = 1000;
    w.currentSong = half;
    half.playedSeconds = 10;
    w.refreshState();
    assertEquals(0, half.plays);
    half.playedSeconds = 11;
    w.refreshState();
    // no Last.fm user while the long song counts, so it queues no scrobble for later tests
    java.lang.reflect.Field f = Settings.class.getDeclaredField("props");
    f.setAccessible(true);
    java.util.Properties props = (java.util.Properties) f.get(null);
    // remove returns the old user, or null when there was none; the finally block puts a non-null
    // value back.
    Object user = props.remove("LastFmUsername");
    try {
      w.currentSong = long240;
      long240.playedSeconds = 241;
      w.refreshState();
      w.currentSong = null;
      // Joins every running LastFmScrobbler thread so none is still working when the assertions
      // run.
      for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof LastFmScrobbler) t.join();
    } finally {
      if (user != null) props.put("LastFmUsername", user);
    }
    assertEquals(1, half.plays);
    assertEquals(1, long240.plays);
    assertTrue(StatsManager.playedSongs.contains(long240));

    new StatsManager().save();
    String stat = new String(Files.readAllBytes(new File(AppConfig.statFile).toPath()), "UTF-8");
    assertTrue(stat, stat.contains("\"/music/half.mp3\",") && stat.contains("\"/music/long.mp3\","));

    // then the Statistic tab loads a file where long.mp3 has 50 plays: the median is 1, and both
    // plays counted before are saved on close
    Files.write(new File(AppConfig.statFile).toPath(), "\"/music/long.mp3\",\"\",\"50\"\n".getBytes("UTF-8"));
    // The song is in the library only while load() runs. The test expects the loaded 50 plays plus
    // the one counted above, saved as "51".
    SongLibrary.addSong(long240);
    new StatsManager().load();
    SongLibrary.removeSong(long240);
    assertTrue(StatsManager.isPopular(long240.plays));
    new StatsManager().save();
    stat = new String(Files.readAllBytes(new File(AppConfig.statFile).toPath()), "UTF-8");
    assertTrue(stat, stat.startsWith("[JavaTunes statistic]\n\"/music/long.mp3\",") && stat.contains(",\"51\"\n") && stat.contains("\"/music/half.mp3\","));
  }

  /**
   * The thread of the most recent open() call; the next call joins it for up to 5 s first.
   */
  static Thread menu;

  /**
   * Fires the action on its own thread because a modal dialog blocks its caller. It then polls up
   * to 100 × 50 ms = 5 s for any showing JDialog and returns null if none appears.
   */
  static JDialog open(final MainWindow w, final Object item) throws Exception {
    if (menu != null) menu.join(5000);
    menu = new Thread() {
      public void run() {
        w.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
      }
    };
    menu.start();
    for (int i = 0; i < 100; i++) {
      for (Window win : Window.getWindows())
        if (win instanceof JDialog && win.isShowing()) return (JDialog) win;
      Thread.sleep(50);
    }
    return null;
  }

  /**
   * Depth-first search of the component tree for the first JOptionPane; returns null when there is
   * none.
   */
  static JOptionPane pane(Container c) {
    for (java.awt.Component child : c.getComponents()) {
      if (child instanceof JOptionPane) return (JOptionPane) child;
      if (child instanceof Container && pane((Container) child) != null) return pane((Container) child);
    }
    return null;
  }

  @Test
  public void aboutShowsVersionAndShowLogTheBuffer() throws Exception {
    MainWindow w = CoverArtTest.window();
    JDialog about = open(w, w.aboutItem);
    String msg = (String) pane(about).getMessage();
    about.dispose();
    assertTrue(msg, msg.startsWith("JavaTunes version " + AppConfig.version));
    assertTrue(msg, msg.contains("Charset : "));

    // The Show Log text is expected to contain this marker on its own line, followed by a line
    // starting "AC:".
    Log.logError("log marker 42");
    LogDialog log = (LogDialog) open(w, w.showLogItem);
    String text = log.logArea.getText();
    log.dispose();
    assertTrue(text.contains("\nlog marker 42\nAC:"));
  }
}
