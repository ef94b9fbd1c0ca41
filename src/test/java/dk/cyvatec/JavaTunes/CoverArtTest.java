/*
 * Checks where the cover panel takes its picture from: cover.png in the song's folder, a picture
 * embedded in an MP3, or an image found through a proxied image search. Each fixture PNG has its
 * own width, so the width of the shown image tells which source won. The dir helper builds a
 * temporary folder holding the two fixture MP3s and, if asked, such a PNG. shownWidth then polls
 * the panel's static image until that width appears. window() runs the config, settings and image
 * constructors before it fetches the main window singleton that every test shares.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Test;

import dk.cyvatec.tagreader.TagReader;

/** Covers from the song's folder, from an MP3's APIC picture and from the image search. */
public class CoverArtTest {

  /**
   * The three constructors are called only for what they set up; the window singleton is fetched
   * after them.
   */
  static MainWindow window() {
    new AppConfig();
    new Settings();
    new Images();
    return MainWindow.getInstance();
  }

  /**
   * Copies tone.mp3 and embedded.mp3 into a fresh temporary folder, replacing files of the same
   * name. With coverWidth above 0 it also writes a coverWidth×20 PNG named cover.png, whose width
   * marks it; with 0 the folder has no cover.png.
   */
  static File dir(String name, int coverWidth) throws Exception {
    File d = Files.createTempDirectory(name).toFile();
    for (String f : new String[] {"audio/tone.mp3", "covers/embedded.mp3"})
      Files.copy(new File(ClassLoader.getSystemResource(f).toURI()).toPath(),
          new File(d, new File(f).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    if (coverWidth > 0) ImageIO.write(new BufferedImage(coverWidth, 20, BufferedImage.TYPE_INT_RGB), "png", new File(d, "cover.png"));
    return d;
  }

  /**
   * Reads CoverArtPanel.image up to 100 times, 50 ms apart (about 5 s), and stops early once its
   * width equals expected. It returns the last width seen, or -1 if no image was ever set, so a
   * failing assertion shows the width actually on screen.
   */
  static int shownWidth(int expected) throws Exception {
    Image image = null;
    for (int i = 0; i < 100; i++) {
      image = CoverArtPanel.image;
      if (image != null && image.getWidth(null) == expected) break;
      Thread.sleep(50);
    }
    return image == null ? -1 : image.getWidth(null);
  }

  @Test
  public void selectedAndPlayingSongsShowTheirCovers() throws Exception {
    File d = dir("covers", 30);
    TagReader reader = new TagReader();
    Song plain = reader.readTags(new File(d, "tone.mp3"));
    Song embedded = reader.readTags(new File(d, "embedded.mp3"));
    assertFalse(plain.hasCover);
    assertTrue(embedded.hasCover);
    Settings.setBoolean("ShowAlbumCover", true);
    MainWindow window = window();
    window.albumCoverView.setSong(plain);
    // tone.mp3 carries no picture, so the 30-pixel cover.png from its folder must be shown.
    assertEquals(30, shownWidth(30));
    // nothing selected for 10 s: the playing song's cover comes back, the embedded picture
    // winning over cover.png beside it
    window.player.currentTrack = embedded;
    window.refreshState();
    // 48 is not the 30 of cover.png, so the image shown must be the picture embedded in
    // embedded.mp3.
    assertEquals(48, shownWidth(48));
    assertTrue(CoverArtPanel.isCoverVisible());
    // Clears the playing track so that later tests using the same window start with nothing
    // playing.
    window.player.currentTrack = null;
  }

  @Test
  public void coverShownIsKeptAndNoCoverClears() throws Exception {
    CoverArtPanel panel = new CoverArtPanel(window(), false);
    Settings.setBoolean("CoverFromGoogle", false);
    File d = dir("same", 25);
    panel.setSong(new TagReader().readTags(new File(d, "tone.mp3")));
    assertEquals(25, shownWidth(25));
    BufferedImage marker = new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB);
    // A marker image replaces the folder cover. other.mp3 does not exist but sits in the same
    // folder, and after 300 ms the marker must still be shown, so a song from that folder must not
    // reload its cover.
    panel.setImage(marker);
    Song other = new Song();
    other.filePath = new File(d, "other.mp3").getPath();
    panel.setSong(other);
    Thread.sleep(300);
    assertSame(marker, CoverArtPanel.image);
    // A folder with no cover.png and a song with no picture must clear the image at once, without
    // any wait.
    panel.setSong(new TagReader().readTags(new File(dir("none", 0), "tone.mp3")));
    assertNull(CoverArtPanel.image);
  }

  @Test
  public void songWithoutImageAsksGoogle() throws Exception {
    ProxyServer proxy = new ProxyServer();
    // The search page lists one imgurl, and that URL serves the PNG written 33 pixels wide, so a
    // width of 33 proves the searched image was shown.
    proxy.page("images.google.dk/images?", "imgurl=http://img.test/c.png&imgurl=");
    proxy.page("img.test/c.png", Files.readAllBytes(new File(dir("g", 33), "cover.png").toPath()));
    CoverArtPanel panel = new CoverArtPanel(window(), false);
    Settings.setBoolean("CoverFromGoogle", true);
    panel.setSong(new TagReader().readTags(new File(dir("none", 0), "tone.mp3")));
    assertEquals(33, shownWidth(33));
    // Switches the search back off so that later tests do not reach for the network.
    Settings.setBoolean("CoverFromGoogle", false);
    proxy.stop();
  }
}
