/*
 * Stacks labels vertically to describe one song, and setTrack fills them all. Streams use a radio
 * layout that shows the station, genre and current stream title, while files show artist, album,
 * title, genre, year and track. A null song leaves every label with only its caption. The
 * constructor calls setTrack(null) before measuring, so the preferred size taken as the minimum
 * already includes each label's caption.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that displays song info.
 */
final class SongInfoPanel extends JPanel {

  JLabel songLabel = new JLabel();
  JLabel artistLabel = new JLabel();
  JLabel albumLabel = new JLabel();
  JLabel yearLabel = new JLabel();
  JLabel genreLabel = new JLabel();
  JLabel timeLabel = new JLabel();
  JLabel formatLabel = new JLabel();
  JLabel trackLabel = new JLabel();
  JLabel fileLabel = new JLabel();

  /**
   * Constructor.
   */
  public SongInfoPanel(boolean showFile,boolean showBorder) {
    if(showBorder) {
      this.setBorder(BorderFactory.createLineBorder(new Color(180, 180, 180)));
    }
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setTrack(null);
    this.add(artistLabel);
    this.add(albumLabel);
    this.add(songLabel);
    this.add(genreLabel);
    this.add(yearLabel);
    this.add(trackLabel);
    this.add(timeLabel);
    this.add(formatLabel);
    // The file label is updated by setTrack in every case but only shown when showFile is set.
    if(showFile) {
      this.add(fileLabel);
    }
    this.setMinimumSize(this.getPreferredSize());
  }

  /**
   * Fixed margins of 7 and 10 pixels are returned in place of whatever insets the line border
   * would report.
   */
  public final Insets getInsets() {
    return new Insets(7, 10, 7, 10);
  }

  /**
   * Returns a string for the specified seconds
   */
  private static String formatTime(int inSeconds) {
    // Whole seconds become minutes and zero-padded seconds: 125 gives "2:05", 600 gives "10:00";
    // minutes are never padded.
    int minutes = inSeconds / 60;
    int seconds = inSeconds - minutes * 60;
    String secondString = "" + seconds;
    if(secondString.length() == 1) {
      secondString = "0" + secondString;
    }
    return "" + minutes + ":" + secondString;
  }

  /**
   * Updates time related labels/
   */
  private void updateTimeAndFormat(Song song) {
    String time = "";
    String format = "";
    if(song != null) {
      time = formatTime(song.playedSeconds);
      if(song.duration > 0) {
        // The cast drops any fractional seconds, and a duration of zero or less shows only the
        // played time.
        time = time + " of " + formatTime((int)song.duration);
      }
      // Codec values other than 1, 2 and 3 leave the format empty, so the text then begins with "
      // - ".
      if(song.getCodec() == 2) {
        format = "Ogg Vorbis";
      }
      else if(song.getCodec() == 1) {
        format = "MP3";
      }
      else if(song.getCodec() == 3) {
        format = "FLAC";
      }
      if(song.bitrate.length() > 0) {
        format = format + " - " + song.bitrate;
      }
      // The sample rate is shown only when it differs from 44100, in kHz with a "khz"
      // suffix.
      if(song.sampleRate != 44100) {
        // The rate is divided as a float, so 48000 shows "48.0 khz" and 22050 shows "22.05 khz".
        format = format + " - " + song.sampleRate / 1000f + " khz";
      }
    }
    timeLabel.setText("Time: " + time);
    formatLabel.setText("Format: " + format);
  }

  /**
   * Updates artist, album and song labels
   */
  public final void setTrack(Song song) {
    String songName = "";
    String artistName = "";
    String albumName = "";
    String genre = "";
    String year = "";
    String trackNo = "";
    String fileName = "";
    String nowPlaying = "";
    if(song != null) {
      songName = song.title;
      artistName = song.artist;
      albumName = song.album;
      genre = song.genre;
      year = song.year;
      trackNo  = song.trackNumber;
      fileName  = song.filePath;
      nowPlaying = song.streamTitle;
    }
    if(song != null && song.isStream()) {
      artistLabel.setText("Radio: " + artistName);
      albumLabel.setText("Genre: " + genre);
      songLabel.setText("Now Playing: " + nowPlaying);
      // Rows that streams do not use are blanked to a single space.
      yearLabel.setText(" ");
      genreLabel.setText(" ");
      trackLabel.setText(" ");
      fileLabel.setText("File: " + fileName);
    }
    else {
      artistLabel.setText("Artist: " + artistName);
      albumLabel.setText("Album: " + albumName);
      songLabel.setText("Song: " + songName);
      genreLabel.setText("Genre: " + genre);
      yearLabel.setText("Year: " + year);
      trackLabel.setText("Track: " + trackNo);
      fileLabel.setText("File: " + fileName);
    }
    // Time and format are refreshed here as well, so a null song clears them too.
    updateTimeAndFormat(song);
  }
}
