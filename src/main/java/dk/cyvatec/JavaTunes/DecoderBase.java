package dk.cyvatec.JavaTunes;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * A base class for decoder threads that play to an audio line.
 */
public abstract class DecoderBase extends Thread {

  protected boolean running = true;
  protected SourceDataLine line = null;
  protected BufferedInputStream input;
  protected Song song;
  /**
   * Static, so the volume carries over to the next decoder and its line.
   */
  protected static double volume = 1.0D;
  protected boolean paused = false;
  protected double positionOffset = 0.0;

  /**
   * Constructor
   */
  public DecoderBase(InputStream in, Song song) {
    this.setPriority(Thread.MAX_PRIORITY);
    this.song = song;
    input = new BufferedInputStream(in);
  }

  public final void togglePause() {
    this.paused = !this.paused;
    // line is null until openLine succeeds; the decoding loop then pauses on the flag alone.
    if(line == null) {
      return;
    }
    if(this.paused == true) {
        line.stop();
    }
    else {
        line.start();
    }
  }

  /**
   * Sets the volume.
   */
  public final void setVolume(double value) {
    volume = value;

    if(line == null) {
      return;
    }
    FloatControl gainControl = (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN);
    //dB = 20 log(linearvalue)
    float dB = (float)(Math.log(value) / Math.log(10.0D) * 20D);
    if(song.replayGain != 0d) {
      // Replay gain, in dB, is added on top of the volume.
      dB += song.replayGain;
      dk.cyvatec.common.Log.logError("dB: " + dB);
    }
    // Mute (minus infinity) and values beyond the control's range take its nearest limit.
    dB = Math.max(gainControl.getMinimum(), Math.min(dB, gainControl.getMaximum()));
    gainControl.setValue(dB);
  }

  /**
   * Returns current postion in the line
   * ms
   */
  public final int getPosition() {
    if(line != null) {
      // Milliseconds are the line's microseconds divided by 1000, plus positionOffset.
      return (int)(line.getMicrosecondPosition() / 1000L + positionOffset);
    }
    return 0;
  }

  protected final void writeBytes(byte[] buffer, int length) {
      line.write(buffer, 0, length);
  }

  /**
   * Drains the audio line, or flushes it when playback was stopped
   */
  protected final void drainLine() {
    if(line != null) {
      // A normal ending waits 100 ms and then drains, so queued audio finishes. After a stop, the
      // remaining audio is flushed instead.
      if(this.running == true) {
        try {
          this.sleep(100);
          line.drain();
        }
        catch (Exception e) {}
      }
      else {
        line.flush();
      }
    }
  }

  /**
   * Returns the format of this decoder
   */
  public abstract String getFormat();

  /**
   * Stops the audio line/internal decoding
   */
  public final void stopPlayback() {
    running = false;
    if(line != null) {
      line.close();
    }
    dk.cyvatec.common.Log.logError("stopSound");
  }

  protected final void openLine(int channels, int sampleRate) {
    try {
      // 16-bit signed little-endian PCM, matching the bytes the decoders write.
      AudioFormat audioFormat = new AudioFormat(sampleRate, 16, channels, true, false);
      //Mixer
      Mixer mixer = null;
      Mixer.Info mixers[] = AudioSystem.getMixerInfo();

      try {
        for(int k = 0; k < mixers.length; k++) {
          // The last mixer whose name starts with "Java Sound Audio" wins. Without one, the system
          // default line is used.
          if(mixers[k].getName().startsWith("Java Sound Audio")) {
            mixer = AudioSystem.getMixer(mixers[k]);
          }
        }
      }
      catch(Exception e) {
        dk.cyvatec.common.Log.logException(e);
      }
      DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
      // A SoundBuffer setting above 0 sets the line buffer size in bytes; 0 keeps the default.
      int buff = Settings.getInt("SoundBuffer", 0);

      if(mixer != null) {
        line = (SourceDataLine)mixer.getLine(info);
      }
      else {
        line = (SourceDataLine)AudioSystem.getLine(info);
      }
      if(buff > 0) {
        line.open(audioFormat, buff);
      }
      else { //Use default value
        line.open(audioFormat);
      }
      setVolume(this.volume);
      line.start();
    }
    catch(Exception e) {
      // Failures are only logged, so line can stay null.
      dk.cyvatec.common.Log.logError("initAudioLine: " +e);
    }
  }
}
