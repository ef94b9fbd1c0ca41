package dk.cyvatec.JavaTunes;

public abstract class TrackMetadata
{
   public String artist = "";
   public String album = "";
   public String title = "";
   public String year = "";
   public String trackNumber = "";
   public String genre = "";
   public boolean enabled = false;
   public boolean selected = false;
   public double duration;
   public double position;
   public double replayGain = 0.0;

   /**
    * Copies all tags plus enabled, replay gain, position and duration; selected is not copied.
    */
   public final void copyFrom(TrackMetadata ti)
   {
      title = ti.title;
      artist = ti.artist;
      album = ti.album;
      year = ti.year;
      genre = ti.genre;
      trackNumber = ti.trackNumber;
      enabled = ti.enabled;
      position = ti.position;
      duration = ti.duration;
      replayGain = ti.replayGain;
   }

   /**
    * Resets the tags, enabled and replay gain; selected, duration and position keep their values.
    */
   public final void clear()
   {
      title = "";
      artist = "";
      album = "";
      year = "";
      genre = "";
      trackNumber = "";
      enabled = false;
      replayGain = 0.0;
   }

   /**
    * Compares tags and enabled only. All string fields must be non-null, or this throws.
    */
   public final boolean sameTagsAs(TrackMetadata ti)
   {
      if (album.equals(ti.album) && artist.equals(ti.artist) && title.equals(ti.title) && year.equals(ti.year)
        && genre.equals(ti.genre) && trackNumber.equals(ti.trackNumber) && enabled == ti.enabled)
         return true;
      return false;
   }

   public final boolean isSameTrack(TrackMetadata ti)
   {
      // sameTagsAs checks enabled too, so the result equals sameTagsAs(ti).
      if (enabled == ti.enabled)
         return sameTagsAs(ti);
      return false;
   }

}
