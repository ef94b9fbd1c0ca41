package dk.cyvatec.JavaTunes;

/**
 * Holds minimal information about a song.
 */
public final class TagInfo {
    /**
     * Plain public fields; any may be null.
     */
    public String artist;
    public String title;
    public String album;

    public TagInfo() {   }
}
