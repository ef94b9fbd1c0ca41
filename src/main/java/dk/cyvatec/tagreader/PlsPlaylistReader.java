package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.TextFile;

import java.io.File;
import java.util.ArrayList;

/**
 * PLS playlist file parser.
 * 
 * <p>Reads tracks referenced in a .pls file. PLS is an INI-like format
 * with {@code File1}, {@code File2}, etc. keys and optional {@code Title1},
 * {@code Title2}, etc. keys.
 * 
 */
public final class PlsPlaylistReader extends TagReaderBase
{
   public PlsPlaylistReader()
   {
   }

   /**
    * Check if the file is a .pls playlist.
    * 
    * @param playlist the playlist file to check
    * @return true if the file is a .pls playlist 
    */
   public static boolean isPls(File playlist)
   {
      // The extension check ignores case.
      return playlist.getName().toLowerCase().endsWith(".pls");
   }

   /**
    * Read the playlist file and add each track in the playlist.
    * <code><pre>
    *[playlist]
    *NumberOfEntries=3 # Has 3 entries.
    *File1=http://server.example/example.mp3
    *File2=/path_to_file/filename.ogg
    *File3=Streams/droste
    *
    *Title1=Example Title
    *Length1=50     # 50 seconds.
    *Title2=Songfilen ogg # Can be any title.
    *Length2=154
    *Title3=Drosteloop
    *Length3=-1 # -1 means unknown length.
    *Version=2 # The playlist version.
    * </pre></code>
    *
    * @param playlist the playlist file to read
    */
   public final void readFile(File playlist)
   {

      TextFile playlistTF = new TextFile();
      playlistTF.load(playlist, "ISO-8859-1");

      ArrayList lines = new ArrayList();

      // Read all lines first; they are processed from last to first.
      String line;

      while ((line = playlistTF.readLine()) != null)
      {
         lines.add(line);
      }

      int i;

      int items = lines.size();

      // Lines are handled from last to first, so TitleN, which follows FileN, is pending before
      // FileN is added. The lists are reversed at the end to keep the file order.
      while (items > 0)
      {
         line = (String) lines.get(items - 1);

         // Gives 0 when the line has no '=', so the whole line is then used.
         i = line.indexOf("=") + 1;
         // Keys must start the line and match case. Length, Version and all other keys are
         // ignored.
         if (line.indexOf("File") == 0)
         {
            // File values are trimmed, and Title values are not.
            addTrack(line.substring(i).trim(), playlist.getParent());
         }
         else if (line.indexOf("Title") == 0)
         {
            pendingTitle = line.substring(i);
            hasPendingTag = true;
         }
         items -= 1;
      }
      java.util.Collections.reverse(paths);
      java.util.Collections.reverse(tracks);
   }
}
