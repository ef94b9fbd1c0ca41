/*
 * Groups songs that share an album name and an artist name, in the order they were added, and
 * decides whether the group is a complete album. hasMoreTracks and nextTrack share the cursor
 * field to walk the tracks.
 */
package dk.cyvatec.JavaTunes;

import java.util.ArrayList;

import dk.cyvatec.common.Log;

final class AlbumGroup
{
   ArrayList tracks = new ArrayList();
   public String albumName = "";
   public String artistName = "";
   public String path = "";
   public int trackCount = 0;
   public int cursor = -1;
   private static int minimumTracks = Settings.getInt("AlbumMinimumTracks",3);
   private static boolean sequentialTracks = Settings.getBoolean("AlbumSequentialTracks",true);


   public AlbumGroup(String albumName,String artistName,String path)
   {
      this.albumName = albumName;
      this.artistName = artistName;
      this.path = path;
   }

   public final String toString()
   {
      return albumName + ", " + artistName + ", " + path;
   }

   /**
    * The path is ignored, so groups from different folders with equal album and artist names count
    * as the same album.
    */
   public final boolean sameAlbum(AlbumGroup ag)
   {
      if (albumName.equals(ag.albumName) && artistName.equals(ag.artistName) ) return true;
      return false;
   }

   public final boolean isCompleteAlbum()
   {
     if (trackCount<minimumTracks) return false;
     // With sequential checking, the tracks in insertion order must be numbered 1 to trackCount.
     // Three tracks numbered 1, 2, 3 pass; numbers 1, 3, 4 fail because the last number, 4,
     // differs from the count, 3. A non-numeric number is logged and the method returns true.
     if (sequentialTracks)
     {
       try
       {
         Song lastTrack = (Song)tracks.get(tracks.size()-1);
         int last = Integer.parseInt(lastTrack.trackNumber);

         if (trackCount!=last) return false;
         for (int i=1;i<=last;i++)
         {
           Song t = (Song)tracks.get(i-1);
           int trackno = Integer.parseInt(t.trackNumber);
           if (i!=trackno) return false;
         }
       }
       catch (Exception e) { Log.logException(e);}
     }
     return true;
   }

   public final void addTrack(Song track)
   {
      tracks.add(track);
      trackCount++;
   }

   public final Song firstTrack()
   {
      return (Song)tracks.get(0);
   }

   public final Song nextTrack()
   {
      cursor++;
      if (cursor<tracks.size()) return (Song)tracks.get(cursor);
      else
        return null;
   }

   public final boolean hasMoreTracks()
   {
     // With two tracks, calls at cursor -1 and 0 return true. At cursor 1 the call returns false
     // and resets the cursor to -1, so the next loop starts again at the first track.
     boolean hasMore = (cursor<tracks.size()-1);
     if (!hasMore) cursor = -1;
     return hasMore;
   }

}
