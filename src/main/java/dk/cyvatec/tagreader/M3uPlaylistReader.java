package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.TextFile;

import java.io.File;

/**
 * M3U and extended M3U (#EXTM3U) playlist file parser.
 * 
 * <P>Reads tracks referenced in a .m3u file. Also supports the extended 
 * M3U format which includes #EXTINF directives with duration, artist and 
 * title metadata.
 * 
 */
public final class M3uPlaylistReader extends TagReaderBase
{
   public M3uPlaylistReader()
   {
   }

   /**
    * Check if the file is an .m3u playlist.
    * 
    * @param playlist the playlist file to check
    * @return true if the file is a .m3u playlist 
    */
   public static boolean isM3u(File playlist)
   {
      // The extension check ignores case.
      return playlist.getName().toLowerCase().endsWith(".m3u");
   }

   /**
    * Read the playlist file and add each track in the playlist.
    * Supports the extended M3U format (#EXTM3U) which includes #EXTINF
    * directives with duration, artist and title metadata.
    *   
    * <p>Extended M3U format example:
    * <pre>
    * #EXTM3U
    * #EXTINF:305,Artist Name - Track Title   # 305s duration, "Artist - Title"
    * /path/to/track1.mp3                      # file path
    * #EXTINF:240,Another Artist - Song Title
    * /path/to/track2.flac
    * </pre>
    * 
    * @param playlist the playlist file to read
    */
   public final void readFile(File playlist)
   {

      TextFile playlistTF = new TextFile();
      playlistTF.load(playlist, "ISO-8859-1");

      String line;

      while ((line = playlistTF.readLine()) != null)
      {

         // Extended M3U header
         if (line.indexOf("#EXTM3U") == 0)
         {
            continue;
         }
         else if (line.indexOf("#EXTINF") == 0) // Additional properties
         {
            int comma;
            int duration = 0;
            // Skips "#EXTINF:".
            String data = line.substring(8);
            String title;

            comma = data.indexOf(',');

            if (comma > -1)
            {
               try
               {
                  // A duration that is not a number leaves 0.
                  duration = Integer.parseInt(data.substring(0, comma));
               }
               catch (Exception ignore)
               {
               }

               title = data.substring(comma + 1);
            }
            else
            {
               title = data;
            }

            // Splits at the first " - ": "A - B - C" gives artist "A" and title "B - C". Without a
            // dash the pending artist is left as it was.
            int dash = title.indexOf(" - ");
            if (dash > -1)
            {
               pendingArtist = title.substring(0, dash);
               title = title.substring(dash + 3);
            }

            pendingTitle = title;
            pendingDuration = duration;
            hasPendingTag = true;
         }
         else
         {
            // Every other line, including blank lines and other '#' lines, is passed as a track
            // relative to the playlist's folder.
            addTrack(line, playlist.getParent());
         }
      }
   }
}
