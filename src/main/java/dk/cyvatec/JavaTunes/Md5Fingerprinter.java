/*
 * Computes a content fingerprint for MP3 and Ogg files: "1." followed by the lowercase hex MD5 of
 * a chosen byte range. For MP3 the range is up to 65536 bytes after any ID3v2 tag. For Ogg it is
 * 4096 bytes starting at the last Vorbis header marker found in the first 65536 bytes of page
 * data. The result is null for other types or when a step throws, and an empty string when an Ogg
 * page header does not match. Both paths hash through the one MessageDigest held by the instance.
 */
package dk.cyvatec.JavaTunes;

import dk.cyvatec.common.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Fingerprinter {

  /**
   * Stays null if the platform has no MD5; hexDigest then throws and fingerprint returns null.
   */
  private MessageDigest digest;

  public Md5Fingerprinter() {
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (Exception ex) {
    }

  }

  /**
   * digest() resets the MessageDigest after hashing, so each call hashes only its own bytes, and
   * each of the 16 result bytes becomes two hex digits.
   */
  private String hexDigest(byte[] bytes) {

    String result = "";

    digest.update(bytes);
    byte[] digestBytes = digest.digest();
    String s;

    for (int cx = 0; cx < digestBytes.length; cx++) {

      s = Integer.toHexString(digestBytes[cx]);

      // Negative bytes come back sign-extended: -1 gives "ffffffff", which is cut to "ff".
      if (s.length() > 2) {
        s = s.substring(s.length() - 2);
      }

      // A small value such as 10 gives "a", which is padded to "0a".
      if (s.length() == 1) {
        s = "0" + s;
      }

      result += s;
    }

    return result;
  }

  /**
   * Collects only page bodies: readOggPageSize consumes each 27-byte page header and its segment
   * table, and the body bytes are appended until 65536 are held.
   */
  private String fingerprintOgg(String path) throws Exception {

    int offset = 0;
    int bytesRead;

    FileInputStream fis = new FileInputStream(path);
    BufferedInputStream bfs = new BufferedInputStream(fis);
    bytesRead = 0;
    byte[] buffer = new byte[65536];
    int size = 0;

    try {
      while (bytesRead < 65536) {

        // Returns an empty string when a page does not start with 'O'; the finally block still
        // closes the stream.
        if ((size = readOggPageSize(bfs)) == -1) {
          Log.logError("ERROR");
          return "";
        }

        // The last page is truncated so that the buffer is filled exactly.
        if (bytesRead + size > 65536) {
          size = 65536 - bytesRead;
        }

        bfs.read(buffer, bytesRead, size);
        bytesRead += size;

      }
    } finally {
      bfs.close();
    }

    // The scan stops at 65530 so cx + 6 stays inside the buffer. A later match overwrites an
    // earlier one, and with no match the hash starts at 0.
    int l = 65530;

    // Search for vorbis header
    for (int cx = 0; cx < l; cx++) {

      // vorbis
      if (buffer[cx] == 5) {

        if (buffer[cx + 1] == 'v'
            && buffer[cx + 2] == 'o'
            && buffer[cx + 3] == 'r'
            && buffer[cx + 4] == 'b'
            && buffer[cx + 5] == 'i'
            && buffer[cx + 6] == 's') {
          offset = cx;
        }
      }

    }

    Log.logError("offset: " + offset);
    byte[] md5Bytes = new byte[4096];
    // Past an offset of 61440 only the rest of the buffer is copied, and zeros fill the remainder.
    System.arraycopy(buffer, offset, md5Bytes, 0, Math.min(md5Bytes.length, buffer.length - offset));
    return "1." + hexDigest(md5Bytes);

  }

  private static int toUnsigned(byte b) {
    return b & 0xff;
  }

  /**
   * Sums the lacing values of the segment table to give the next page's body length: segments of
   * 255, 255 and 10 give 520.
   */
  private int readOggPageSize(InputStream fis) throws Exception {

    int result = 0;
    byte[] buffer = new byte[27];
    fis.read(buffer, 0, buffer.length);

    if (buffer[0] == 'O') {

      // Byte 26 of the page header holds the segment count, read unsigned as 0 to 255.
      int segments = toUnsigned(buffer[26]);
      byte[] segbuffer = new byte[segments];
      fis.read(segbuffer, 0, segbuffer.length);

      long size = 0;

      for (int cx = 0; cx < segbuffer.length; cx++) {
        size += toUnsigned(segbuffer[cx]);
      }

      result = (int) size;

    } else {
      Log.logError("Ogg Header Error");
      return -1;
    }

    return result;

  }

  private String fingerprintMp3(String path) throws Exception {

    int offset = 0;
    int length = 65536;
    int tagsize;

    FileInputStream fis = new FileInputStream(path);

    try {
      // The 128 subtracted here keeps the last 128 bytes of the file out of the length cap.
      int available = fis.available() - 128;

      byte[] headerbuffer = new byte[10];
      HttpClient.readFully(fis, headerbuffer);

      if (headerbuffer[0] == 'I' && headerbuffer[1] == 'D'
          && headerbuffer[2] == '3') {

        // ID3v2 tag size from header bytes 6-9
        tagsize = (headerbuffer[6] << 21) + (headerbuffer[7] << 14)
            + (headerbuffer[8] << 7) + headerbuffer[9];

        fis.skip(tagsize);
        // offset counts the 10-byte header plus the tag, so a 1000-byte tag puts the audio at
        // 1010.
        offset += tagsize + 10;

      } else {
        // Without a tag, the 10 bytes already read belong to the audio, so the file is reopened at
        // its start.
        fis.close();
        fis = new FileInputStream(path);
      }

      // For a 100000-byte file with a 1000-byte tag, 99872 - 1010 = 98862, so 65536 bytes are
      // hashed. A 20000-byte file without a tag hashes 19872 bytes.
      if (length > (available - offset)) {
        length = (available - offset);
      }

      byte[] buffer = new byte[length];
      HttpClient.readFully(fis, buffer);

      return "1." + hexDigest(buffer);
    } finally {
      fis.close();
    }
  }

  /**
   * Type 1 is hashed as MP3 and type 2 as Ogg; any other type, and any exception, leaves null.
   */
  public final String fingerprint(String trackPath) {

    String fingerprint = null;

    try {

      byte fileType = Song.getFileType(trackPath);

      if (fileType == 1) {
        // MP3
        fingerprint = fingerprintMp3(trackPath);
      } else if (fileType == 2) {
        // Ogg
        fingerprint = fingerprintOgg(trackPath);
      }

    } catch (Exception e) {
    }

    return fingerprint;
  }

}
