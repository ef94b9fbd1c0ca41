package dk.cyvatec.JavaTunes;

public abstract class TrackMetadata
{
   public String artist = "";
   public String album = "";
   public String title = "";
   public String year = "";
   public String trackNumber = "";
   public String genre = "";
   public boolean hasCover = false;
   public boolean selected = false;
   public double duration;
   public double position;
   public double replayGain = 0.0;

   /**
    * Copies all tags plus hasCover, replay gain, position and duration; selected is not copied.
    */
   public final void copyFrom(TrackMetadata ti)
   {
      title = ti.title;
      artist = ti.artist;
      album = ti.album;
      year = ti.year;
      genre = ti.genre;
      trackNumber = ti.trackNumber;
      hasCover = ti.hasCover;
      position = ti.position;
      duration = ti.duration;
      replayGain = ti.replayGain;
   }

   /**
    * Resets the tags, hasCover and replay gain; selected, duration and position keep their values.
    */
   public final void clear()
   {
      title = "";
      artist = "";
      album = "";
      year = "";
      genre = "";
      trackNumber = "";
      hasCover = false;
      replayGain = 0.0;
   }

   /**
    * Compares tags and hasCover only. All string fields must be non-null, or this throws.
    */
   public final boolean sameTagsAs(TrackMetadata ti)
   {
      if (album.equals(ti.album) && artist.equals(ti.artist) && title.equals(ti.title) && year.equals(ti.year)
        && genre.equals(ti.genre) && trackNumber.equals(ti.trackNumber) && hasCover == ti.hasCover)
         return true;
      return false;
   }

   public final boolean isSameTrack(TrackMetadata ti)
   {
      // sameTagsAs checks hasCover too, so the result equals sameTagsAs(ti).
      if (hasCover == ti.hasCover)
         return sameTagsAs(ti);
      return false;
   }

}
