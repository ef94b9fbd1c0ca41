package dk.cyvatec.JavaTunes;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.io.File;

import javax.swing.JPanel;

/**
 * Cover of the selected or playing song, scaled into the panel. The image is shared by all cover
 * panels, so the mini player's popup shows the cover of the main window.
 */
final class CoverArtPanel extends JPanel
{
   /**
    * This is static, so setImage on any panel changes what every panel draws.
    */
   static Image image = null;
   Window parentWindow;
   String coverPath = null;
   Song coverSong = null;
   Song displayedSong = null;
   int margin = 0;
   /** When set, the cover is drawn as a square centred in the panel. */
   boolean square;

   public CoverArtPanel(Window parentWindow, boolean square)
   {
      this.parentWindow = parentWindow;
      this.square = square;
   }

   public static boolean isCoverVisible()
   {
      return image != null;
   }

   /**
    * Picks the source: the picture embedded in the MP3, else an image file in the song's folder,
    * else Google when "CoverFromGoogle" is set. The cover already shown is not loaded again.
    */
   public final void setSong(Song song)
   {
      if (song == null || song == displayedSong) return;
      displayedSong = song;
      String path = null;
      if (song.hasCover) path = song.filePath;
      else
      {
         // It takes the first image file in whatever order list returns, and the result is null
         // when the folder cannot be read.
         String[] images = new File(song.filePath).getAbsoluteFile().getParentFile().list(new ImageFileFilter());
         if (images != null && images.length > 0) path = new File(song.filePath).getAbsoluteFile().getParent() + File.separator + images[0];
      }
      boolean google = path == null && Settings.getBoolean("CoverFromGoogle", false);
      // An unchanged cover path needs no new load.
      if (path != null && path.equals(coverPath)) return;
      // A song with the same tags and display name would fetch the same picture from Google.
      if (google && coverSong != null && coverSong.sameTagsAs(song) && coverSong.displayName.equals(song.displayName)) return;
      if (path == null && !google)
      {
         // No cover: loaders still running become stale.
         CoverArtLoader.incrementCounter();
         coverPath = null;
         coverSong = null;
         // This clears the shared image, so every cover panel goes blank.
         setImage(null);
         return;
      }
      // The cover loads on the loader's thread, and the loader is given this panel.
      CoverArtLoader loader = new CoverArtLoader(this);
      loader.path = path;
      if (google) loader.googleSong = song;
      loader.start();
   }

   public final void setImage(Image cover)
   {
      image = cover;
      repaint();
   }

   protected final void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      int w = getWidth() - 2 * margin;
      int h = getHeight() - 2 * margin;
      int x = margin;
      int y = margin;
      if (square)
      {
         // For a 200 by 120 panel with margin 0, the side is 120, x moves by 40 and y by 0.
         x += (w - Math.min(w, h)) / 2;
         y += (h - Math.min(w, h)) / 2;
         w = h = Math.min(w, h);
      }
      // With the panel as observer, it repaints as the image finishes loading.
      if (image != null) g.drawImage(image, x, y, w, h, this);
   }
}
