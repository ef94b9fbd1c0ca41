/*
 * Tests Find Duplicates and the MD5 fingerprint it compares. The first test fills the library with
 * two duplicate MP3 fixtures and one unrelated file. It waits for the dialog's background scan,
 * then moves the second file of the pair into the deleted folder and checks the library and the
 * table. The other two tests write synthetic MP3 and Ogg files and compare Md5Fingerprinter's
 * result with a digest computed here over the byte range the fingerprint must cover.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

import dk.cyvatec.tagreader.TagReader;

/** Find Duplicates and the fingerprint rules it rests on. */
public class DuplicatesTest {

  @Test
  public void listsThePairAndMovesOneFileAside() throws Exception {
    new AppConfig();
    LibraryTest.clearLibrary();
    File dir = java.nio.file.Files.createTempDirectory("dups").toFile();
    // The trailing separator is part of the value; the moved file is expected at deleted/dupB.mp3
    // inside the temporary folder.
    AppConfig.deletedDir = new File(dir, "deleted").getPath() + File.separator;
    TagReader reader = new TagReader();
    for (String name : new String[] {"dupA.mp3", "dupB.mp3", "id3v1.mp3"})
      SongLibrary.addSong(reader.readTags(LibraryTest.copy("library/" + name, dir, name)));

    FindDuplicatesDialog dlg = new FindDuplicatesDialog(null);
    // Waits up to 10 s, 200 × 50 ms, for the dialog to set its done flag before the table is read.
    for (int i = 0; i < 200 && !dlg.done; i++) Thread.sleep(50);
    assertEquals(1, dlg.model.getRowCount());
    assertEquals(new File(dir, "dupA.mp3").getPath(), dlg.model.getValueAt(0, 0));
    assertEquals(new File(dir, "dupB.mp3").getPath(), dlg.model.getValueAt(0, 1));
    // The scan must leave the library marked as changed.
    assertTrue(SongLibrary.dirty);

    dlg.table.setRowSelectionInterval(0, 0);
    // With the single row selected, this button moves the row's second file, dupB, and leaves dupA
    // in place.
    dlg.moveSecondButton.doClick();
    assertTrue(new File(dir, "deleted/dupB.mp3").exists());
    assertFalse(new File(dir, "dupB.mp3").exists());
    assertNull(SongLibrary.findByPath(new File(dir, "dupB.mp3").getPath()));
    assertEquals(2, SongLibrary.songs.size());
    assertEquals(0, dlg.model.getRowCount());
    dlg.dispose();
    LibraryTest.clearLibrary();
  }

  /**
   * Builds the string in the fingerprint's format: "1." followed by 32 lowercase hex digits.
   * BigInteger with signum 1 reads the digest as unsigned, and %032x puts back any leading zero
   * digits.
   */
  static String md5(byte[] data, int from, int length) throws Exception {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(data, from, length);
    return "1." + String.format("%032x", new java.math.BigInteger(1, md.digest()));
  }

  @Test
  public void mp3FingerprintSkipsTheId3v2Tag() throws Exception {
    byte[] audio = new byte[3000];
    new Random(1).nextBytes(audio);
    audio[0] = 0;
    File plain = File.createTempFile("plain", ".mp3");
    File tagged = File.createTempFile("tagged", ".mp3");
    FileOutputStream out = new FileOutputStream(plain);
    out.write(audio);
    out.close();
    out = new FileOutputStream(tagged);
    // After "ID3" come version bytes 3 and 0, a flags byte of 0, and four syncsafe size bytes 0,
    // 0, 1, 4, which give 1 × 128 + 4 = 132.
    out.write("ID3\3\0\0\0\0\1\4".getBytes()); // 132 tag bytes follow
    out.write(new byte[132]);
    out.write(audio);
    out.close();
    Md5Fingerprinter fingerprinter = new Md5Fingerprinter();
    // The expected digest covers all but the last 128 bytes, the size of an ID3v1 tag block, even
    // though this file has no such tag.
    assertEquals(md5(audio, 0, 3000 - 128), fingerprinter.fingerprint(plain.getPath()));
    // The 10 header bytes and 132 tag bytes of the tagged file must be skipped, so both files give
    // the same fingerprint.
    assertEquals(fingerprinter.fingerprint(plain.getPath()), fingerprinter.fingerprint(tagged.getPath()));
  }

  @Test
  public void oggFingerprintStartsAtTheLastVorbisHeaderOfThePageBodies() throws Exception {
    // 65025 = 255 × 255, the largest body one Ogg page can hold with 255 lacing values of 255
    // each.
    byte[] body = new byte[65025];
    new Random(2).nextBytes(body);
    // Replacing every byte 5 leaves the two "\5vorbis" markers written below as the only ones in
    // the body.
    for (int i = 0; i < body.length; i++) if (body[i] == 5) body[i] = 6;
    System.arraycopy("\5vorbis".getBytes(), 0, body, 100, 7);
    System.arraycopy("\5vorbis".getBytes(), 0, body, 9000, 7);
    // The page header has 27 fixed bytes with the segment count, 255, in byte 26, followed by 255
    // lacing values of 255. Only the first byte of the capture pattern is filled in.
    byte[] header = new byte[27 + 255];
    header[0] = 'O';
    header[26] = (byte) 255;
    java.util.Arrays.fill(header, 27, header.length, (byte) 255);
    File ogg = File.createTempFile("page", ".ogg");
    FileOutputStream out = new FileOutputStream(ogg);
    out.write(header); // two pages of 65025 body bytes each
    out.write(body);
    out.write(header);
    out.write(new byte[65025]);
    out.close();
    // The marker at 9000 comes after the one at 100, and the fingerprint must be the hash of the
    // 4096 bytes that start at the later one.
    assertEquals(md5(body, 9000, 4096), new Md5Fingerprinter().fingerprint(ogg.getPath()));
    // a header after byte 61440 (large comments): the 4096 bytes run past the buffer, zeros fill them
    java.io.RandomAccessFile raf = new java.io.RandomAccessFile(ogg, "rw");
    // Adding header.length turns body offset 62000 into its offset in the file.
    raf.seek(header.length + 62000);
    raf.write("\5vorbis".getBytes());
    raf.close();
    // The same marker goes into the in-memory body so that the expected digest is built from
    // matching bytes.
    System.arraycopy("\5vorbis".getBytes(), 0, body, 62000, 7);
    // copyOfRange pads past the end of the body. 62000 + 4096 = 66096, which is 1071 bytes beyond
    // the body's 65025, so the expected digest ends in 1071 zero bytes and not in the second
    // page's header stored there in the file.
    assertEquals(md5(java.util.Arrays.copyOfRange(body, 62000, 62000 + 4096), 0, 4096), new Md5Fingerprinter().fingerprint(ogg.getPath()));
  }
}
