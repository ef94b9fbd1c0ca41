/*
 * Holds the playlists in one shared instance. saveAll writes the names and file names to the
 * Labels setting only while the static modified flag is true. It then calls save on every playlist
 * whether or not the flag is set.
 */
package dk.cyvatec.JavaTunes;

import java.util.ArrayList;

import dk.cyvatec.common.CsvUtils;
import dk.cyvatec.common.Log;

final class PlaylistStore
{
   public ArrayList   labels         = new ArrayList();
   private static final PlaylistStore instance      = new PlaylistStore();
   public static boolean    debugEnabled = false;
   public static boolean    modified     = false;

   public static PlaylistStore getInstance()
   {
      return instance;
   }

   protected PlaylistStore()
   {}

   private void saveLabels()
   {
     Log.logError("public void save() : " + modified);
     if(modified)
     {
         // Names and file names alternate. Playlists A (file fa) and B (file fb) give [A, fa, B,
         // fb], which CsvUtils.joinQuoted then joins.
         String[] array = new String[labels.size()*2];
         for (int i=0;i<labels.size();i++)
         {
            Playlist l = (Playlist)labels.get(i);
            array[i*2] = l.name;
            array[i*2+1] = l.fileName;
         }
         Settings.setString("Labels",CsvUtils.joinQuoted(array));
      }
   }

   public final void saveAll()
   {
      saveLabels();
      for(int i=0;i<labels.size();i++)
      {
         Playlist l = (Playlist)labels.get(i);
         l.save();
      }
   }

   public final void removeLabel(Playlist pl)
   {
      // Playlists are matched by fileName.
      for (int i=0;i<labels.size();i++)
      {
         Playlist l = (Playlist)labels.get(i);
         if (l.fileName.equals(pl.fileName)) labels.remove(i);
      }
   }

   public final void addLabel(Playlist pl)
   {
      // There is no duplicate check, so the same playlist can be added twice.
      labels.add(pl);
   }

}
