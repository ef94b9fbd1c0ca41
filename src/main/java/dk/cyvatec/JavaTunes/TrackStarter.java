package dk.cyvatec.JavaTunes;

import java.io.File;

/**
 * Starts a song with the Player and tells the listener of PlayerEvents whether it started.
 */
public final class TrackStarter {
  private final static TrackStarter INSTANCE = new TrackStarter();

  public static TrackStarter getInstance() {
    return INSTANCE;
  }

  /**
   * A local file that is gone is reported first; the Player then fails to open it.
   */
  public final boolean start(Song song) {
    // Streams are not checked. Play is still attempted after a missing-file report.
    if (!song.isStream() && !new File(song.filePath).exists()) {
      PlayerEvents.fireAudioMediaNotFound();
    }
    boolean result = Player.getInstance().play(song, false);
    // Started is fired whether play succeeded or not, carrying the result.
    PlayerEvents.fireAudioStarted(result);
    return result;
  }
}
