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

/** J1 start and second start, J9 statistics, J20 About and Show Log. */
public class StartTest {

  @Test
  public void secondStartHandsItsPathToTheRunningProgram() throws Exception {
    File pcm = File.createTempFile("start", ".raw");
    Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Dsoundstub.out=" + pcm,
        "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9", "dk.cyvatec.JavaTunes.JavaTunes")
        .redirectErrorStream(true).redirectOutput(File.createTempFile("start", ".log")).start();
    try {
      InstanceServer probe = new InstanceServer();
      for (int i = 0; i < 200 && probe.startListening(); i++) {
        probe.serverSocket.close();
        Thread.sleep(50);
      }
      Thread.sleep(500);
      assertTrue("the first start holds the port", first.isAlive());
      String path = new File(ClassLoader.getSystemResource("audio/tone.mp3").toURI()).getPath();
      JavaTunes.main(new String[] {path}); // returns at once: the port is taken
      for (int i = 0; i < 200 && pcm.length() == 0; i++) Thread.sleep(50);
      assertTrue(pcm.length() > 0);
    } finally {
      first.destroy();
      first.waitFor();
    }
  }

  @Test
  public void playCountsAfterHalfItsLengthOr240Seconds() throws Exception {
    MainWindow w = CoverArtTest.window();
    AppConfig.statFile = File.createTempFile("stat", ".txt").getPath();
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
    Object user = props.remove("LastFmUsername");
    try {
      w.currentSong = long240;
      long240.playedSeconds = 241;
      w.refreshState();
      w.currentSong = null;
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
  }

  static Thread menu;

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

    Log.logError("log marker 42");
    LogDialog log = (LogDialog) open(w, w.showLogItem);
    String text = log.logArea.getText();
    log.dispose();
    assertTrue(text.contains("\nlog marker 42\nAC:"));
  }
}
