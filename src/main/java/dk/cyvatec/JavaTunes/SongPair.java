/*
 * Holds two songs as public fields; toString prints them as "first = second".
 */
package dk.cyvatec.JavaTunes;

/**
 * A mapping between two songs.
 */
final class SongPair {
    public Song first;
    public Song second;
    
    public SongPair(Song first0, Song second0) {
        first = first0;
        second = second0;
    }

    /**
     * Calls toString on both songs, so both fields must be set.
     */
    public final String toString() {
        return first.toString() + " = " + second.toString();
    }
}
