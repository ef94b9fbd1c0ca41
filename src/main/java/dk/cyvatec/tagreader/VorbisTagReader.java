package dk.cyvatec.tagreader;

import dk.cyvatec.common.Log;

/**
 * Vorbis Comment metadata parser.
 * 
 * <p>Vorbis comments use a delimited field format:
 * {@code 4-byte length} + {@code KEY=VALUE} pairs.
 * This parser scans for known keys using {@link #commentKeys} and
 * decodes the corresponding values from UTF-8 byte buffers.
 * 
 * @see TagParser
 */
public final class VorbisTagReader extends TagParser {
  /** Lower-cased copy of the tag data used to search for keys. */
  String lowerText;

  /** Vorbis tag keys to look for: TITLE, ARTIST, ALBUM, DATE, GENRE, TRACKNUMBER, ReplayGain, and cover art. */
  String[] commentKeys = new String[] { "title", "artist", "album", "date",
                                        "genre", "tracknumber",
                                        "replaygain_track_gain", "replaygain_album_gain", "coverart" };

  /** Text encoding for decoding comment values (default: UTF-8). */
  String textEncoding = "UTF-8";

  /** Album replay gain in dB, read from replaygain_album_gain. */
  double albumGain;

  /**
   * Extracts tag data from a file buffer.  If tagData is null, data is taken from tagBuffer.
   * 
   * @param tagBuffer file buffer read from file.
   * @param tagData buffer to read tag data from directly; if null then data is derived from tagBuffer
   * @return true if tag data was found and read
   */
  public final boolean parseTag(FileTagBuffer tagBuffer, byte[] tagData) {

    // Each field's 4-byte little-endian length sits just before "key=" and covers the whole
    // "key=value". For "title=Song" the length is 10, so the value is 10 - 6 = 4 bytes.
    boolean result = false;
    
    byte[] buffer;
    int bufferEnd;
    
    // Case when tag data is to be set directly.
    if (tagData == null) {
    	buffer = tagBuffer.buffer;   	
        bufferEnd = tagBuffer.bytesRead;
    } else {
    	buffer = tagData;
    	bufferEnd = buffer.length;
    }
    		

    int fieldLength;
    int position;

    clear();

    try {

      // Positions found in this decoded copy are used directly as byte offsets into buffer.
      lowerText = new String(buffer, "ISO-8859-1").toLowerCase(java.util.Locale.ENGLISH);

      for (int cx = 0; cx < commentKeys.length; cx++) {

        // Only the first occurrence of each key is read.
        position = lowerText.indexOf(commentKeys[cx] + '=');

        if (position > 0) { // Field found

          fieldLength = (int) toUnsignedLong(readLeInt(buffer,
              (position - 4)));
          position += commentKeys[cx].length() + 1;
          fieldLength -= commentKeys[cx].length() + 1;

          // A value that would reach bufferEnd is skipped.
          if (position + fieldLength < bufferEnd) {
        	  
            if (cx == 0) {
              title = new String(buffer, position, fieldLength, textEncoding);
            } else if (cx == 1) {
              artist = new String(buffer, position, fieldLength, textEncoding);
            } else if (cx == 2) {
              album = new String(buffer, position, fieldLength, textEncoding);
            } else if (cx == 3) {
              year = new String(buffer, position, fieldLength, textEncoding);
            } else if (cx == 4) {
              genre = new String(buffer, position, fieldLength, textEncoding);
            } else if (cx == 5) {
              trackNumber = new String(buffer, position, fieldLength, textEncoding);
            } else if (cx == 6) {
            	String trackGain = new String(buffer, position, fieldLength, textEncoding);
            	// The last two characters are dropped, and parseDouble ignores the leftover space:
            	// "-6.50 dB" gives -6.5.
            	replayGain = Double.parseDouble(trackGain.substring(0,trackGain.length()-2));
            } else if (cx == 7) {
                String albumGainValue = new String(buffer, position, fieldLength, textEncoding);
                albumGain = Double.parseDouble(albumGainValue.substring(0,albumGainValue.length()-2));
            } else if (cx == 8) {    
            	// Cover art is only logged, yet it still makes the result true.
            	Log.logError("Cover art detected!");
            }

            result = true;
          }
        }
      }

    } catch (Exception ex) {
        // Fields decoded before the failure stay set, and the result reflects only those.
        Log.logError("e:" + ex);
    }
    
    return result;
  }

  private int readLeInt(byte[] data, int offset) {
    int result = 0;

    // Bytes 0A 00 00 00 give 10.
    result = (toUnsigned(data[offset]) & 0x000000ff);
    result |= (toUnsigned(data[offset + 1]) << 8) & 0x0000ff00;
    result |= (toUnsigned(data[offset + 2]) << 16) & 0x00ff0000;
    result |= (toUnsigned(data[offset + 3]) << 24) & 0xff000000;

    return result;
  }
  
  private static int toUnsigned(byte b) {
      // The first term is always 0, so this returns b & 0xff, in the range 0 to 255.
      return ((b & 0xff00) >> 24) | (b & 0x00ff);
  }

  private static long toUnsignedLong(int num) {
      return num & 0xffffffffL;
  }
}
