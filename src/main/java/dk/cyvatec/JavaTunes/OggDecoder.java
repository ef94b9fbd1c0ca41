package dk.cyvatec.JavaTunes;

import com.jcraft.jorbis.DspState;

import java.io.InputStream;

/**
 * A Ogg decoder.
 */
public final class OggDecoder extends DecoderBase {

  // buffer for the decoded 16 bit PCM data
  static int bufferSize = 4096 * 16;
  /**
   * Static, so every decoder instance shares this one 65536-byte buffer.
   */
  static byte[] pcmBuffer = new byte[bufferSize];

  com.jcraft.jogg.SyncState syncState;
  com.jcraft.jogg.StreamState streamState;
  com.jcraft.jogg.Page page;
  com.jcraft.jogg.Packet packet;

  com.jcraft.jorbis.Info vorbisInfo;
  com.jcraft.jorbis.Comment comment;
  DspState dspState;
  com.jcraft.jorbis.Block block;
  /** Nominal bitrate that the identification header declares (bytes 20-23, little-endian). */
  int nominalBitrate = 0;

  byte[] readBuffer = null;
  int bytesRead = 0;

  /**
   * Constructor.
   */
  public OggDecoder(InputStream in, Song song) {
    super(in, song);
  }

  /**
   * Init decoders
   */
  private void initDecoders() {
    syncState = new com.jcraft.jogg.SyncState();
    streamState = new com.jcraft.jogg.StreamState();
    page = new com.jcraft.jogg.Page();
    packet = new com.jcraft.jogg.Packet();

    vorbisInfo = new com.jcraft.jorbis.Info();
    comment = new com.jcraft.jorbis.Comment();
    dspState = new DspState();
    block = new com.jcraft.jorbis.Block(dspState);

    readBuffer = null;
    bytesRead = 0;
  }

  /**
   * Main thread that decodes
   */
  public final void run() {
    // Any decoding exception is printed and ends decoding as the end of the stream does (after a
    // stop, without the ended event), and the input is always closed afterwards.
    try {
      decodeLoop();
    }
    catch (Exception e) {
      System.err.println("decode: " + e);
      finishStream();
      if (running) PlayerEvents.fireAudioEnded();
    }
    finally {
      try {
        if (input != null)
          input.close();
      }
      catch (Exception e) {}
    }
  }

  /**
   * Decodes the ogg vorbis stream/
   */
  private void decodeLoop() {
    initDecoders();
mainloop:
    while (true) { // main loop
      boolean eos = false; //End of stream?
      //Read from the input stream
      int index = syncState.buffer(4096 * 8);
      readBuffer = syncState.data;
      try {
        bytesRead = input.read(readBuffer, index, (4096 * 8));
      }
      catch (Exception e) {
        PlayerEvents.fireAudioEnded();
        return;
      }
      //Tell the sync state how much was read
      syncState.wrote(bytesRead);
      int status = syncState.pageout(page);
      // With no page and a short read, including -1 at end of input, decoding ends normally
      // through the cleanup below. A full read with no page is treated as an invalid stream and
      // returns without firing the ended event.
      if (status != 1) // no page?
      {
        if (bytesRead < (4096 * 8))
          break mainloop;
        System.err.println("Invalid Ogg bitstream.");
        return;
      }

      // Get the single vorbis stream
      streamState.init(page.serialno());
      streamState.reset();
      vorbisInfo.init();
      comment.init();

      if (streamState.pagein(page) < 0) {
        System.err.println("Err reading first page.");
        return;
      }

      if (streamState.packetout(packet) != 1) {
        System.err.println("Err reading initial header packet.");
        break;
      }

      // extracts the vorbisInfo header
      if (vorbisInfo.synthesis_headerin(comment, packet) < 0) {
        System.err.println("No Vorbis data.");
        return;
      }
      int p = packet.packet + 20;
      nominalBitrate = (packet.packet_base[p] & 0xFF) | (packet.packet_base[p + 1] & 0xFF) << 8
        | (packet.packet_base[p + 2] & 0xFF) << 16 | (packet.packet_base[p + 3] & 0xFF) << 24;

      // Counts the two further header packets; decoding starts only after both are read.
      int i = 0;

      // read the two remaining header packets
      while (i < 2) {

        int result = 0;

        while (i < 2 && (result = syncState.pageout(page)) != 0) {

          if (result == 1) { //A page was returned
            streamState.pagein(page); // submit the page to the stream
            //Stream with packets
            while (i < 2&& (result = streamState.packetout(packet)) != 0) {

              if (result == -1) {
                System.err.println("Corrupt secondary header.");
                syncState.clear();
                finishStream();
                PlayerEvents.fireAudioEnded();
                return;
              }
              vorbisInfo.synthesis_headerin(comment, packet);
              i++;
            }
          }
        }

        index = syncState.buffer(4096 * 8);
        readBuffer = syncState.data;
        try {
          bytesRead = input.read(readBuffer, index, (4096 * 8));
        }
        catch (Exception e) {
          System.err.println("b: " + e);
          return;
        }

        // The end of input before both headers have arrived ends decoding through the cleanup
        // below; a zero-byte read abandons the stream.
        if (bytesRead == -1 && i < 2)
          break mainloop;
        if (bytesRead == 0 && i < 2) {
          System.err.println("End of file!");
          return;
        }
        // wrote(-1) would take the last byte of a file that fitted in the first read
        if (bytesRead > 0)
          syncState.wrote(bytesRead);
      }

      // samples per channel that fit into the PCM buffer
      bufferSize = (4096 * 8) / vorbisInfo.channels;
      dspState.synthesis_init(vorbisInfo);
      block.init(dspState);

      float pcm[][][] = new float[1][][];
      int[] pcmIndex = new int[vorbisInfo.channels];
      song.sampleRate = vorbisInfo.rate;
      if(song.granules > 0) {
        song.duration = song.granules / vorbisInfo.rate;
      }
      else if(song.fileSize > 0) {
        song.duration = (song.fileSize * 8) / nominalBitrate;
      }
      if(song.fileSize > 0 && song.duration > 0) {
        // Average bitrate from file size and duration; e.g. 4,000,000 bytes over 200 s gives 160
        // kbps.
        song.bitrate = (int)((song.fileSize * 8) / (song.duration)) / 1000 + " kbps";
      }
      else {
        song.bitrate = nominalBitrate / 1000 + " kbps";
      }

      openLine(vorbisInfo.channels, vorbisInfo.rate);
      while (eos == false) {
        while (eos == false) {

          // While paused, the loop sleeps in 100 ms steps and consumes nothing, so playback
          // resumes where it stopped.
          if(paused == true) {
            try {
              Thread.currentThread().sleep(100);
            }
            catch(Exception e) {}
            continue;
          }
          index = syncState.pageout(page);

          if (index == 0) {
            break; // if packet-out is not ready, read more
          }
          else if (index == -1) {   //if a synch error, continue
            continue;
          }

          streamState.pagein(page); // submit the page to the stream

          while ((index = streamState.packetout(packet)) != 0) {

            if (index == -1) {   //error
              continue;
            }
            if (block.synthesis(packet) == 0) { // test for success!
              dspState.synthesis_blockin(block);
            }

            while ((index = dspState.synthesis_pcmout(pcm, pcmIndex)) > 0) {

              float[][] pcmf = pcm[0];
              int byteCount = 0;
              int bout = (index < bufferSize ? index : bufferSize);
              // convert floats to 16 bit signed ints (little endian) and
              // interleave
              for (int c = 0; c < vorbisInfo.channels; c++) {

                // Each channel starts at its own 2-byte slot and steps by 2 × channels bytes. With
                // 2 channels, the first channel lands at 0, 4, 8… and the second at 2, 6, 10….
                int ptr = c * 2;
                int mono = pcmIndex[c];

                for (int j = 0; j < bout; j++) {

                  // Scales floats to 16 bit and clamps to -32768..32767; e.g. 0.5 becomes 16383.
                  int x = (int) (pcmf[c][mono + j] * 32767.);
                  if (x > 32767) {
                    x = 32767;
                  }
                  if (x < -32768) {
                    x = -32768;
                  }
                  // Bytes are stored low byte first, matching the signed little-endian format
                  // opened in openLine.
                  if (x < 0) {
                    x = x | 0x8000;
                  }
                  pcmBuffer[ptr] = (byte) x;
                  pcmBuffer[ptr + 1] = (byte) (x >>> 8);
                  ptr += 2 * (vorbisInfo.channels);
                }
              }
              //Valid data. Play it.
              byteCount =  (2 * vorbisInfo.channels * bout);
              writeBytes(pcmBuffer, byteCount);
              dspState.synthesis_read(bout);
              // Checked after every write, so stopPlayback ends decoding within one block.
              // finishStream then flushes instead of draining.
              if (running == false) {
                finishStream();
                return;
              }
            }
          }

          if (page.eos() != 0) {
            eos = true;
          }
        }

        if(!eos) {

          index = syncState.buffer(4096 * 8);
          readBuffer = syncState.data;
          try {
            bytesRead = input.read(readBuffer, index, (4096 * 8));
          }
          catch (Exception e) {
            running = false;
            finishStream();
            PlayerEvents.fireAudioEnded();
            return;
          }
          // End of input leaves for the per-stream cleanup without setting eos. The next pass of
          // the main loop then reads -1, finds no page and finishes.
          if (bytesRead == -1) //Reach the end
          {
            break; //stop reading this stream
          }
          syncState.wrote(bytesRead);
          // A read of zero bytes is treated as end of stream.
          if (bytesRead == 0) {
            eos = true;
          }
        }
      }

      // clean up this stream
      streamState.clear();
      block.clear();
      vorbisInfo.clear();
    }
    // OK, clean up the framework
    syncState.clear();
    finishStream();
    PlayerEvents.fireAudioEnded();
  }

  /**
   * Tell the container the decoding is finished.
   */
  private void finishStream() {
    System.out.println("stop_sound OGG");
    try {
      drainLine();
      if (input != null) {
        input.close();
      }
    }
    catch (Exception e) {
      return;
    }
  }

  /**
   * Returns format of this decoder
   */
  public final String getFormat() {
    // Returns null rather than a format name.
    return null;
  }
}
