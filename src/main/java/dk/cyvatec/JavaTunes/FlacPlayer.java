/*
 * Decodes a FLAC stream with the jflac decoder and plays it through the line and write methods
 * inherited from DecoderBase. run() drives decodeLoop, which reads the metadata first so the song
 * length is known, then pulls frames one at a time and passes their PCM data to writeBytes. As the
 * registered PCMProcessor, this class receives the stream info with channel count and sample rate,
 * which opens the output line. The paused and running flags are checked before every frame.
 */
package dk.cyvatec.JavaTunes;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;

import org.jflac.FLACDecoder;
import org.jflac.frame.Frame;

import dk.cyvatec.common.Log;

/**
 * The actual FlacDecoder player.
 */
public final class FlacPlayer extends DecoderBase implements org.jflac.PCMProcessor  {

    public FlacPlayer(InputStream flacin, Song song) {
        super(flacin, song);
    }

    /**
     * Sets the song duration in seconds
     */
    private void setDurationFromInfo(org.jflac.metadata.StreamInfo info) {
        int rate = info.getSampleRate();
        long samples = info.getTotalSamples();
        // Duration is total samples over sample rate, truncated to whole seconds: 8820000 samples
        // at 44100 Hz gives 200.
        song.duration = (int)(samples / rate);
    }

    private void decodeLoop() {
        try {
            FLACDecoder decoder =
                    new FLACDecoder(input);
            decoder.addPCMProcessor(this);
            decoder.readMetadata();
            setDurationFromInfo(decoder.getStreamInfo());

            // A stream has no local file to measure, so bitrate is only derived for files.
            if (! song.isStream()) {
                File file=new File(song.filePath);
                // Bitrate comes from file size over duration, e.g. 4000000 bytes over 200 s is
                // 20000 bytes/s, 160 kbps.
                song.bitrate = ((long)(file.length() / song.duration) * 8L / 1000L) + " kbps";
            }

            while (true) {
                // While paused it sleeps 100 ms and checks again without reading a frame, so the
                // decoder keeps its position.
                if (paused == true) {
                    try {
                        sleep(100);
                    } catch (Exception ex2) {}
                    continue;
                } else if (running == false)
                    return; //stopped: no end-of-audio event

                try {
                    Frame frame = decoder.readNextFrame();
                    // A null frame or an EOFException ends the audio normally; any other frame
                    // error is logged and decoding goes on with the next frame.
                    if (frame == null) break;
                    processPCM(decoder.decodeFrame(frame, null));
                } catch (java.io.EOFException e) {
                    break;
                } catch (Exception ex) {
                    Log.log(ex.toString());
                }
            }
        } catch (Exception ex) {
        }
        // Reached after the end of data or an outer exception, but not after a stop, which returns
        // earlier.
        PlayerEvents.fireAudioEnded();
    }

    public final void processStreamInfo(org.jflac.metadata.StreamInfo info) {
        openLine(info.getChannels(),info.getSampleRate());
    }

    public final void processPCM(org.jflac.util.ByteData frame) {
        
        writeBytes(frame.getData(),frame.getLen());
        
    }

    public final void run() {
        try {
            decodeLoop();
            // drainLine runs after decoding so buffered audio finishes playing before the input is
            // closed.
            drainLine();
            if (input != null) input.close();
        } catch (Exception ex) {}
    }

    public final String getFormat() {
        return null;
    }
}
