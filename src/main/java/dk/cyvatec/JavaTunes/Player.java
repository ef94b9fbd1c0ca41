package dk.cyvatec.JavaTunes;

import dk.cyvatec.common.Log;
import plugins.karaoke.cdg.CdgPlayer;

import java.io.InputStream;

/**
 * Audio playback manager.
 * 
 * <p>Dispatches playback to the appropriate decoder based on the song's codec,
 * coordinates karaoke CDG display playback,
 * and exposes transport controls (play, pause, stop, volume).
 */
public final class Player {
  /** Current playback pause state. */
  public boolean paused = false;

  /** Whether audio is actively playing. */
  public boolean playing = false;

  /** The song currently loaded for playback. */
  public Song currentTrack;

  /** Active CDG karaoke display player, or null if not applicable. */
  private CdgPlayer karaokePlayer;

  /** Decoder instance (Mp3Player, OggDecoder, or FlacPlayer). */
  private DecoderBase audioOutput;

  /** Current volume factor (1.0 is 100%). */
  private double volume = 1.0;

  /** Singleton instance. */
  private final static Player INSTANCE = new Player();
 
  /** Returns the singleton Player instance. */
  public static Player getInstance()
  {
    return INSTANCE;
  }
      
  /** Creates the Player (singleton, protected constructor). */
  protected Player() {
  }

  /**
   * Starts playback of a song, stopping any current playback first.
   *
   * @param song the song to play
   * @param nextTrack not used
   * @return true if playback started successfully
   */
  public final synchronized boolean play(Song song, boolean nextTrack) {

    Log.logError("Play: " + song.filePath);
    song.reset();
    // stop() clears playing and the decoder, so it must run before currentTrack and playing are
    // set.
    stop();
    currentTrack = song;
    playing = true;
    stopKaraoke();

    // openDecoder writes length and granules into currentTrack, so currentTrack must be assigned
    // first.
    if (openDecoder(song)) {

      // The stored volume is applied before start so playback begins at that level.
      audioOutput.setVolume(volume);
      audioOutput.start();
      startKaraoke(song);

      return true;
    } else {
      playing = false;
      return false;
    }
  }

  /**
   * Returns true if a karaoke (CDG) player is active.
   *
   * @return true if a CDG karaoke player is active
   */
  public final boolean hasKaraoke() {
    return karaokePlayer != null;
  }

  /**
   * Stops the active karaoke playback and clears the reference.
   */
  private void stopKaraoke() {
    if (karaokePlayer != null) karaokePlayer.stop();
    karaokePlayer = null;
  }

  /**
   * Starts CDG karaoke playback if a .cdg file exists alongside the audio file.
   *
   * @param song the song being played
   */
  private void startKaraoke(Song song) {
    try {
      String trackPath = song.filePath;
      // Swaps the extension, so "song.mp3" and "song.flac" give "song.cdg". A path without
      // a dot throws, and the exception is logged.
      String cdgPath = trackPath.substring(0, trackPath.lastIndexOf('.')) + ".cdg";

      if (AppConfig.fileExists(cdgPath)) {

        Log.logError("Karaoke start");

        karaokePlayer = CdgPlayer.create();
        karaokePlayer.cdgPath = cdgPath;
        karaokePlayer.player = this;
        karaokePlayer.start();
      }

    } catch (Exception ex) {
      Log.logException(ex);
    }
  }


  /**
   * Stores the current playback position (in seconds) as the elapsed time
   * of the current track.
   */
  public final void updatePlayedSeconds() {

    // Only positive positions are stored, so a stopped player leaves the last elapsed value in
    // place.
    int pos = syncPosition();

    if (pos > 0 && currentTrack != null) {
      currentTrack.playedSeconds = pos;
    }

  }

  /**
   * Returns the current playback position in milliseconds.
   *
   * @return current position in ms, or 0 if not playing
   */
  public final int getPosition() {

    if (playing && audioOutput != null) {
      return audioOutput.getPosition();
    }

    return 0;
  }

  /**
   * Copies the decoder's format string to currentTrack and reads the position.
   *
   * @return playback position in seconds
   */
  private int syncPosition() {

    // Also overwrites currentTrack.bitrate whenever the decoder reports one. Milliseconds are
    // truncated to seconds: 2999 gives 2.
    if (playing && audioOutput != null) {
      String format = audioOutput.getFormat();
      if (format != null) currentTrack.bitrate = format;

      return audioOutput.getPosition() / 1000;
    }

    return 0;
  }

  /** Stops playback and releases the decoder. */
  public final synchronized void stop() {

    // Can be called with no decoder open. It is synchronized with play so the two never
    // interleave.
    paused = false;
    stopKaraoke();

    if (audioOutput != null) {
      audioOutput.stopPlayback();
      audioOutput = null;
    }

    playing = false;
  }

  /**
   * Opens the appropriate decoder for the given song.
   *
   * @param song the song to open
   * @return true if the decoder opened successfully
   */
  private boolean openDecoder(Song song) {

    InputStream audioInput = null;
    try {
      OggSource oggSource = new OggSource();
      audioInput = oggSource.open(song);
      // A file that cannot be opened fails here, whatever its codec.
      if (audioInput == null) throw new Exception("Cannot open " + song.filePath);
      // OggSource is opened for every codec, and length and granules always come from it.
      currentTrack.fileSize = (int) oggSource.length;
      currentTrack.granules = oggSource.granules;

      byte codec = song.getCodec();

      if (codec == 3) {
        audioOutput = new FlacPlayer(audioInput, song);
      } else if (codec == 2) {
        audioOutput = new OggDecoder(audioInput, song);
      } else if (codec == 1 || codec == 0) {
        // Codec 0 is handled as MP3 and is rewritten to 1 only after open() succeeds.
        audioOutput = new Mp3Player(audioInput, song);
        ((Mp3Player) audioOutput).open();
        song.codec = 1;
      } else {
        // Caught below, logged, and reported as false.
        throw new Exception("Uknown codec");
      }

      return true;

    } catch (Exception ex) {
      Log.logException(ex);
      try {
        if (audioInput != null) audioInput.close();
      } catch (Exception e) {
      }
      return false;
    }
  }

  /** Toggles pause state on the current decoder. */
  public final void togglePause() {
    // The pause flag changes only while a decoder exists, so it cannot drift from the decoder's
    // state.
    if (audioOutput != null) {
      paused = !paused;
      audioOutput.togglePause();
    }
  }

  /**
   * Returns the current volume as a 0-100 integer.
   *
   * @return volume percentage (0-100)
   */
  public final int getVolume() {
    return (int) Math.round(volume * 100);
  }

  /**
   * Sets the playback volume from a 0-100 value.
   *
   * @param val volume percentage (0-100)
   */
  public final void setVolume(int val) {
    // The value is not clamped. It is stored at once and only reaches the decoder while playing.
    volume = val / 100.0;
    if (playing && audioOutput != null)
      audioOutput.setVolume(volume);
  }

}
