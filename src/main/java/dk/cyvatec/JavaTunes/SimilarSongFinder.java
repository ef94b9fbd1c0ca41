package dk.cyvatec.JavaTunes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import dk.cyvatec.common.Log;
import dk.cyvatec.common.ValueCallback;
import dk.cyvatec.common.StringUtils;

/**
 * Finds songs similar to a seed song using Last.fm data and queues them.
 */
final class SimilarSongFinder extends Thread {
    public Song seedSong;
    private int threadId;
    /**
     * Each run bumps this counter; a running search whose id no longer matches stops, so only the
     * newest search fills the queue.
     */
    private static volatile int threadGeneration = 0;
    private static int maxSongs = 1000;
    private static int maxPerArtist = 5;

    /**
     * Shared by all finder threads; null until the first reset or finished search.
     */
    private static ArrayList similarQueue = null;
    private static ValueCallback statusListener;
    private static Song currentSong;

    /**
     * @param listener used to send status messages
     */
    public SimilarSongFinder(ValueCallback listener) {
        statusListener = listener;
    }

    public static void resetQueue() {
        similarQueue = new ArrayList();
    }

    private static void reportCount(int count) {
        if (currentSong != null)
            statusListener.onValue(currentSong.title + " (" + count + ")", "similar");
    }

    /**
     * Pick a random song when using autodj. Should not return the seed-song or a
     * song with an used tag. Returns null when no such song is found.
     *
     * @param seedSong the song that songs are examined from, never returns the seed-song
     * @param tagsUsed songs with these tags should not chosen
     */
    public static Song pickRandomSong(Song seedSong, Hashtable tagsUsed) {
        Song song;

        // Queued similar songs take priority over random picks.
        if ( (song=takeQueuedSong()) != null)
            return song;

        int size = SongLibrary.songs.size();

        //Pick random, try 1000 times before giving up and giving null
        if (size > 0 ) {
            // Gives up after 1000 random draws, so null is possible even when a valid song exists.
            for (int i=0;i<1000;i++) {
                int item=(int) (Math.random() * size);
                song = (Song) SongLibrary.songs.get(item);
                // Songs without a genre are matched against the tag "not taged", so exclusion
                // lists must use that spelling.
                String tag = song.genre.toLowerCase();
                if (tag.equals("")) tag = "not taged";
                if (song != seedSong && !tagsUsed.containsKey(tag))
                    return song;
            }
        }

        return null;
    }

    /**
     * Pick the next queued song
     */
    public static Song takeQueuedSong() {
        Object ret;
        // Taken songs are set to null instead of removed, so the reported count is the number of
        // slots after the taken one.
        if (similarQueue != null && similarQueue.size() > 0) {
            for (int i=0; i < similarQueue.size(); i++) {
                if ( (ret = similarQueue.get(i)) != null) {
                    similarQueue.set(i, null);
                    reportCount(similarQueue.size() - (i + 1));
                    return (Song) ret;
                }
            }
        }
        return null;
    }

    /**
     * Search for similar songs
     */
    public final void run() {
        String xmlString;
        currentSong = seedSong;

        //Generate successive thread ids, so that we kill threads from before
        synchronized (SimilarSongFinder.class) { threadId = ++threadGeneration; }
        
        // Only the seed artist is looked up; nothing is queued if no cached or fetched XML comes
        // back.
        if ( (xmlString = LastFmCache.getSimilarXml(seedSong.artist)) != null)
            findSimilarSongs(xmlString, seedSong);
    }


    private void findSimilarSongs(String xmlString, Song seedSong) {
        if (xmlString == null)
            return;
        int i,j;

        ArrayList retList = new ArrayList();

        ArrayList names;
        if ( (names = extractXmlValues(xmlString, "name")).size() > 0) {
            // The seed artist is only added when Last.fm returned at least one name.
            names.add(seedSong.artist); //make sure we also find songs by the same artist
        }
        int num = names.size();
        //Make sure not to load forever
        if (num > maxSongs)
            num = maxSongs;

        // Each similar artist's name gives at most maxPerArtist songs, with no artist repeated
        // inside that name.
        for (i=0; i < num; i++) {
            Hashtable artistsUsed = new Hashtable();
            String artistName = (String) names.get(i);
            int songsForArtistCount = 0;
            if (songsForArtistCount < maxPerArtist) {

                ArrayList list = SongLibrary.songsByArtist(artistName);
                shuffle(list);

                for (j=0; j < list.size() && songsForArtistCount < maxPerArtist; j++) {
                    Song song = (Song) list.get(j);
                    //avoid the seed song and all songs with that has allready been added
                    if (song != seedSong && !artistsUsed.containsKey(song.artist)) {
                        artistsUsed.put(song.artist, "");
                        retList.add(song);
                        songsForArtistCount++;
                    }
                }
            }
            // The short sleep between names gives newer searches a point at which this one notices
            // it is outdated.
            try {
                sleep(10);
                if (this.threadId != threadGeneration) {
                    Log.log("Kill : " + threadId);
                    return;
                }
            } catch (Exception ex) {
                Log.log("ex: " + ex);
            }

        }
        reportCount(retList.size());
        shuffle(retList);
        Log.log("SUM " + retList.size());
        // The whole queue is replaced at once, dropping any songs still waiting from an older
        // search.
        similarQueue = retList;
        return;
    }

    /**
     * Collects the text before each closing tag named name, turning only &amp; back into &;
     * attributes make the tag name differ and are not matched.
     */
    private static ArrayList extractXmlValues(String xmlString, String name) {
        ArrayList retParts = new ArrayList();
        boolean inTag = false;
        boolean slash = false;
        String tag = "";
        String buffer = "";
        if (xmlString == null) return retParts;
        int length = xmlString.length();

        // The last character is never examined because the next one is read after each '<'.
        for (int i=0; i < length - 1; i++) {
            if (xmlString.charAt(i) == '<') {
                inTag = true;
                slash = xmlString.charAt(i + 1) == '/';

                //If close tag matches name tag, add its content to list
                if (slash && tag.equals(name)) {
                    buffer = StringUtils.replaceAll(buffer, "&amp;", "&");
                    retParts.add(buffer);
                }
                //reset tag name
                tag = "";
                continue;
            }
            if (xmlString.charAt(i) == '>') {
                inTag = false;
                buffer = "";

            }
            else if (inTag)
                tag += xmlString.charAt(i);
            else if (! inTag && !slash)
                buffer += xmlString.charAt(i);
        }
        return retParts;
    }


    /**
     * Shuffles the list in place.
     *
     * @param list the arraylist to shuffle
     */
    private static void shuffle(ArrayList list) {
        Random ran = new Random();
        for (int i=0; i < list.size(); i++) {
            int swap = ran.nextInt(list.size());
            Object tmp = list.get(i);
            list.set(i, list.get(swap));
            list.set(swap, tmp);
        }
    }
}
