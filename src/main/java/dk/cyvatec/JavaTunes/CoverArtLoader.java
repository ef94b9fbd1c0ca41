/*
 * A low-priority thread loads one cover image and hands it to a CoverArtPanel. The image comes
 * from one of three places: a download for googleSong, the picture embedded in the file at path,
 * or the bytes of an image file at path. AWT decodes it. Each loader takes the next serial from a
 * shared static counter. At delivery only the loader whose serial still equals the counter updates
 * the panel, so a newer loader replaces older ones that are still running. Callers set path or
 * googleSong before calling start().
 */
package dk.cyvatec.JavaTunes;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import dk.cyvatec.common.Log;

final class CoverArtLoader extends Thread
{
  /**
   * Counter of created loaders; only the loader holding the latest number delivers its image.
   */
  private static int instanceCounter = 0;
  /**
   * Unique number for this specific instance number.
   */
  private int serial;
  CoverArtPanel target;
  public String path = null;
  public Song googleSong = null;

  /**
   * Advancing the counter without creating a loader makes every running loader drop its result.
   */
  public static void incrementCounter()
  {
    instanceCounter++;
  }

  public CoverArtLoader(CoverArtPanel target)
  {
    this.serial = ++instanceCounter;
    this.target = target;
    this.setPriority(MIN_PRIORITY);
  }

  public final void run()
  {
    loadArt();
  }

  private void loadArt()
  {
    Image cover = null;
    String type = "external";
    if (googleSong != null)
    {
      type = "google";
    }
    // A path of file type 1 wins over googleSong, so a song with both set loads the embedded
    // picture.
    if (path != null && Song.getFileType(path) == 1)
    {
      type = "embedded";
    }
    cover = (type.equals("google") ? loadFromGoogle() : (type.equals("embedded") ? loadEmbedded(path) : loadFromFile(path)));
    deliver(type, cover);
  }

  /**
   * An older serial means a later loader replaced this one, so nothing is delivered. A null cover
   * still clears the panel image but leaves coverPath and coverSong unchanged.
   */
  private synchronized void deliver(String type, Image cover)
  {
    if (serial == instanceCounter)
    {
      Log.logError("type: " + type + " , " + path);
      target.setImage(cover);
      if (cover != null)
      {
        if (type.equals("google"))
        {
          // The panel gets its own Song object, and displayName is assigned on its own after
          // copyFrom.
          Song songCopy = new Song();
          songCopy.copyFrom(googleSong);
          songCopy.displayName = googleSong.displayName;
          target.coverSong = songCopy;
          target.coverPath = null;
        } else if (type.equals("external") || type.equals("embedded"))
        {
          target.coverPath = path;
          target.coverSong = null;
        }
      }
    }
  }

  private Image loadFromGoogle()
  {
    Image cover = null;
    byte[] coverImage = CoverFetcher.downloadCover(googleSong.artist, googleSong.album, googleSong.displayName);
    try
    {
      if (coverImage != null && coverImage.length > 0)
      {
        cover = decodeImage(coverImage);
      }
    } catch (Exception e)
    {
      Log.logError("Load From Google: " + e);
    }
    return cover;
  }

  private Image loadEmbedded(String path)
  {
    Log.logError("Embeded Picture");
    File f;
    FileInputStream fis = null;
    byte[] buffer = new byte[2048];
    int imageOffset = -1;
    Image image = null;
    try
    {
      f = new File(path);
      fis = new FileInputStream(f);
      int read = fis.read(buffer, 0, buffer.length);
      // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets within the
      // first 2048 bytes read.
      String header = new String(buffer, 0, read, "ISO-8859-1");
      int apic = header.indexOf("APIC");
      String[] fileTypeNames =
      {
        "image/jpg",  "image/jpeg",  "image/png",  "image/gif"
      };
      // The loop has no break, so when several MIME names occur the last one in this list wins;
      // image/jpeg overrides image/jpg. The image data starts three bytes past the end of the
      // matched name.
      for (int i = 0; i < fileTypeNames.length; i++)
      {
        if (header.indexOf(fileTypeNames[i]) > -1)
        {
          imageOffset = header.indexOf(fileTypeNames[i]) + fileTypeNames[i].length() + 3;
        }
      }
      // The four bytes right after the APIC id, read big-endian, give the size. Only sizes between
      // 512 bytes and 1 MiB are loaded.
      long length = readBigEndian(buffer, apic - 1 + 5, 4);
      Log.logError("length: " + length);
      if (apic > -1 && imageOffset > -1 && length > 512d && length < 1024 * 1024)
      {
        fis.close();
        fis = new FileInputStream(f);
        byte[] imgbuffer = new byte[(int) length];
        fis.skip(imageOffset);
        fis.read(imgbuffer, 0, imgbuffer.length);
        image = decodeImage(imgbuffer);
      }
    } catch (Exception e)
    {
      System.out.println(e);
    } finally
    {
      try { fis.close(); } catch (Exception ex) {} //ignore exceptions

    }
    return image;
  }

  private static long readBigEndian(byte[] a, int offs, int len)
  {
    long total = 0;
    for (int i = offs; i < offs + len; i++)
    {
      int byteAsInt = a[i] & 0xFF;
      // The first byte gets the highest shift: the bytes 00 00 02 00 give 2 << 8 = 512.
      int shift = (len - i + offs - 1) * 8;
      total += byteAsInt << shift;
    }
    return total;
  }

  private Image loadFromFile(String path)
  {
    Image image = null;
    int bytesRead = 0;
    InputStream is = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[16000];
    try
    {
      is = new FileInputStream(path);
      while ((bytesRead = is.read(buffer)) > 0)
      {
        bos.write(buffer, 0, bytesRead);
        // The thread sleeps 5 ms after each chunk of up to 16000 bytes.
        this.sleep(5);
      }
      is.close();
      bos.close();
      image = decodeImage(bos.toByteArray());
    } catch (Exception e)
    {
      Log.logException(e);
      try { is.close(); } catch (Exception ex) {} //ignore exceptions
    }
    return image;
  }

  private synchronized Image decodeImage(byte[] coverImage) throws Exception
  {
    Image outgoingImage = Toolkit.getDefaultToolkit().createImage(coverImage);
    MediaTracker tracker = new MediaTracker(target.parentWindow);
    tracker.addImage(outgoingImage, 0);
    int timeout = 1;
    // checkAll(true) starts loading. It is polled every 10 ms, and null is returned once about 100
    // polls, roughly one second, have passed without completion.
    while (!tracker.checkAll(true))
    {
      Log.log(".");
      this.sleep(10);
      timeout++;
      if (timeout > 100)
      {
        tracker.removeImage(outgoingImage);
        return null;
      }
    }
    tracker.removeImage(outgoingImage);
    this.sleep(150);
    return outgoingImage;
  }

}
