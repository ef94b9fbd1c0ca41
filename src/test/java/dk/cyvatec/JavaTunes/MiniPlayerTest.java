/*
 * Sends the main window's Minimize action, then finds the mini player window and checks that it
 * replaced the main window. From the strip it plays the queued tone, hovers to open a detail popup
 * with cover and song label, and double-clicks to bring the main window back. The end stops the
 * player and hides the window again, because MainWindow is a singleton that later tests reuse.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

import dk.cyvatec.tagreader.TagReader;

/** Functions > Minimize, play from the strip, hover for details, restore. */
public class MiniPlayerTest {

  @Test
  public void stripPlaysShowsDetailsAndRestores() throws Exception {
    MainWindow window = CoverArtTest.window();
    Settings.setBoolean("CoverFromGoogle", false);
    Song song = new TagReader().readTags(new File(ClassLoader.getSystemResource("audio/tone.mp3").toURI()));
    window.queueModel.addElement(song);
    window.setVisible(true);
    window.actionPerformed(new ActionEvent(window.minimizeItem, ActionEvent.ACTION_PERFORMED, ""));
    MiniPlayerWindow mini = null;
    // Only a displayable MiniPlayerWindow counts; strips disposed by earlier runs are not
    // displayable.
    for (Window w : Window.getWindows())
      if (w instanceof MiniPlayerWindow && w.isDisplayable()) mini = (MiniPlayerWindow) w;
    assertTrue(mini.isVisible());
    assertFalse(window.isVisible());

    mini.playButton.doClick();
    // Waits up to 5 s for playback to start.
    for (int i = 0; i < 100 && !window.player.playing; i++) Thread.sleep(50);
    assertTrue(window.player.playing);
    assertSame(song, window.currentSong);

    // Gives the cover view an image, which the popup's cover panel must show at 142 pixels wide,
    // not at the image's own 9.
    window.albumCoverView.setImage(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB));
    mini.mouseEntered(null);
    assertTrue(mini.detailPopup.isVisible());
    assertEquals(142, mini.detailPopup.coverPanel.getWidth());
    assertEquals("Song: Mp3 Tone", mini.detailPopup.detailPanel.songLabel.getText());
    mini.mouseExited(null);
    assertFalse(mini.detailPopup.isVisible());

    // The click count is 2; the double-click must show the main window again and dispose of the
    // strip.
    mini.mouseClicked(new MouseEvent(mini, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
    assertTrue(window.isVisible());
    assertFalse(mini.isDisplayable());
    mini.mouseExited(null);
    window.stopPlayer();
    window.player.currentTrack = null;
    window.setVisible(false);
  }
}
