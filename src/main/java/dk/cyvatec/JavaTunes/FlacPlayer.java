package dk.cyvatec.JavaTunes;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;

import org.kc7bfi.jflac.FLACDecoder;

import dk.cyvatec.common.Log;

/**
 * The actual FlacDecoder player.
 */
public final class FlacPlayer extends DecoderBase implements org.kc7bfi.jflac.PCMProcessor  {

    public FlacPlayer(InputStream flacin, Song song0) {
        super(flacin, song0);
    }

    /**
     * Sets the song duration in seconds
     */
    private void setDurationFromInfo(org.kc7bfi.jflac.metadata.StreamInfo info) {
        // The duration is whole seconds by integer division, so 441000 samples at 44100 Hz gives
        // 10; a zero rate would throw and end the decode loop.
        int rate = info.c;
        long samples = info.a_3;
        song.durationSeconds = (int)(samples / rate);
    }

    private void decodeLoop() {
        try {
            FLACDecoder decoder =
                    new FLACDecoder(stream);
            decoder.addPCMProcessor(this);
            decoder.a();
            setDurationFromInfo(decoder.a_6);

            if (! song.isRemote()) {
                File file=new File(song.filePath);
                // Bitrate comes from file size over duration, e.g. 4000000 bytes over 200 s is
                // 20000 bytes/s, 160 kbps; a duration of 0 throws here and skips playback.
                song.bitrate = ((file.length() / song.durationSeconds) * 8L / 1000L) + " kbps";
            }

            while (true) {
                // Pausing sleeps in 100 ms steps rather than decoding, and the paused check comes
                // before the running check.
                if (paused == true) {
                    try {
                        sleep(100);
                    } catch (Exception ex2) {}
                    continue;
                } else if (running == false)
                    return; //stopped: no end-of-audio event

                decoder.a_3();
                try {
                    decoder.b();
                    decoder.a(decoder.a_7);
                } catch (java.io.EOFException e) {
                    break;
                } catch (Exception ex) {
                    Log.debug(ex.toString());
                }
            }
        } catch (Exception ex) {
        }
        // Reached after end of stream or any setup failure, but not after a stop.
        PlayerEvents.fireAudioEnded();
    }

    public final void processStreamInfo(org.kc7bfi.jflac.metadata.StreamInfo info) {
        initAudio(info.d,info.c);
    }

    public final void processPCM(org.kc7bfi.jflac.util.ByteData frame) {
        
        writeAudio(frame.a,frame.a_2);
        
    }

    public final void run() {
        try {
            decodeLoop();
            finishPlayback();
            if (stream != null) stream.close();
        } catch (Exception ex) {}
    }

    public final String getTitle() {
        return null;
    }
}
