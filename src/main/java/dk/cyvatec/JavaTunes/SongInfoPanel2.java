/*
 * Shows a song's artist, album, title, genre and year as five labelled lines, stacked top to
 * bottom inside a grey line border. getInsets supplies fixed padding.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class SongInfoPanel2 extends JPanel
{
   JLabel titleLabel = new JLabel();
   JLabel artistLabel = new JLabel();
   JLabel albumLabel = new JLabel();
   JLabel yearLabel = new JLabel();
   JLabel genreLabel = new JLabel();

   public SongInfoPanel2()
   {
      setBorder(BorderFactory.createLineBorder(new Color(180,180,180)));
      setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

      add(artistLabel);
      add(albumLabel);
      add(titleLabel);
      add(genreLabel);
      add(yearLabel);
      setSong(null);
   }

   public final Insets getInsets()
   {
      return new Insets(7,10,7,10);
   }

   public final void setSong(Song song)
   {
     // A null song is replaced by a new Song, so each label still shows its prefix followed by
     // that Song's values. The constructor relies on this to fill the labels at start.
     if (song == null) song = new Song();

     titleLabel.setText("Song: " + song.title);
     artistLabel.setText("Artist: " + song.artist);
     albumLabel.setText("Album: " + song.album);
     yearLabel.setText("Year: " + song.year);
     genreLabel.setText("Genre: " + song.genre);
   }

}
