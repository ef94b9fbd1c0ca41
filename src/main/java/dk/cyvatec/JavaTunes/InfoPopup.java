/*
 * Shows the current song's details in a borderless dialog centred near the top of the screen, with
 * the cover beside them when covers are visible. A Swing Timer calls refresh every second, so the
 * layout follows changes of CoverArtPanel.isCoverVisible(). setSong therefore only has to store
 * the song and refresh once.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class InfoPopup extends JDialog
{
   int         width         = 400;
   int         height        = 140 + 6;
   SongInfoPanel     detailPanel = new SongInfoPanel(false,false);
   CoverArtPanel   coverPanel = new CoverArtPanel(this, false);
   private ActionListener refreshListener;
   private Song currentSong;

   public InfoPopup(int topOffset)
   {
      JPanel   contentPanel  = new JPanel();

      setSize(width,height);
      contentPanel.setBorder(BorderFactory.createLineBorder(new Color(180,180,180)));
      contentPanel.setLayout(null);
      contentPanel.add(detailPanel);
      contentPanel.add(coverPanel);
      getContentPane().add(contentPanel);

      coverPanel.margin = 5;

      // refresh runs before any setSong, so the details panel first receives a null song.
      refresh();

      Dimension screenSize   = Toolkit.getDefaultToolkit().getScreenSize();
      // The dialog sits 18 px below topOffset, the height of the mini player strip that passes
      // this offset in.
      setLocation((screenSize.width-getWidth())/2,topOffset+18);
      if (AppConfig.javaVersionMajor > 13) this.setUndecorated(true);
      if (AppConfig.javaVersionMajor > 14) this.setAlwaysOnTop(true);

      refreshListener = new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          InfoPopup.refreshPopup(InfoPopup.this);
        }
      };
      Timer t = new Timer(1000,refreshListener);
      t.start();
   }

   public final void setSong(Song song)
   {
     currentSong = song;
     refresh();
   }

   private void layoutPanels(boolean showCover)
   {
      if (showCover)
      {
         // With 400 x 146 the details are 254 px wide from x 2, and the cover is a 142 px square
         // at x 254. Without a cover the details span 396 px.
         detailPanel.setBounds(2, 2, width-height, height-4);
         coverPanel.setBounds(width-height, 2, height-4, height-4);
      }
      else
      {
         detailPanel.setBounds(2, 2, width-4, height-4);
         coverPanel.setBounds(0, 0, 0, 0);
      }
   }

   private synchronized void refresh()
   {
     layoutPanels(CoverArtPanel.isCoverVisible());
     detailPanel.setTrack(currentSong);
     repaint();
   }

   static void refreshPopup(final InfoPopup popup)
   {
      popup.refresh();
   }
}
