package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.AppConfig;
import dk.cyvatec.JavaTunes.ProgressWindow;
import dk.cyvatec.JavaTunes.Song;
import dk.cyvatec.JavaTunes.SongLibrary;
import dk.cyvatec.common.Log;
import dk.cyvatec.common.ValueCallback;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Scans the music folders in the background, then removes deleted songs,
 * calculates MD5 sums, saves the songs and rebuilds the albums as requested.
 * Reports progress via a ValueCallback with an array of 12 string values.
 */
public final class SongScanner extends Thread {

    private File[] folders;
    private ValueCallback listener;
    private int cdgMatches = 0;

    /**
     * Set to false to stop the scanner.
     */
    public volatile boolean running = true;
    /**
     * If true, music folders will be scanned for new songs.
     */
    public boolean scanFolders;
    /**
     * If true, songs in the list that are missing on the hard disk will be removed.
     */
    public boolean removeDeleted;
    /**
     * If true, MD5 sums will be calculated.
     */
    public boolean calcMd5;
    /**
     * If true, songs already in the library will be read again.
     */
    public boolean forceRetag;

    private int added = 0;
    private int scanned = 0;
    private int updated = 0;
    private long startTime;
    Hashtable cdgNames = new Hashtable();
    TagReader stats = new TagReader();

    public SongScanner(ValueCallback listener, File[] folders) {
        this.listener = listener;
        this.folders = folders;
        running = true;
    }

    public final void run() {
        startTime = System.currentTimeMillis();
        scanLibrary();
    }

    private void reportProgress(String folder) {
        long currentTime = System.currentTimeMillis();
        // This is songs per second. For example, 300 scanned in 60000 ms gives 5.0. With zero
        // elapsed milliseconds the double division yields Infinity or NaN, not an exception.
        double speed = scanned / ((currentTime - startTime) / 1000.0);
        // The listener reads these by index, so the slot order must stay fixed.
        String[] dataArray = new String[12];
        dataArray[0] = "" + stats.id3v1Count;
        dataArray[1] = "" + (stats.id3v2Count + stats.otherCount);
        dataArray[2] = "" + stats.flacCount;
        dataArray[3] = "" + stats.vorbisCount;
        dataArray[4] = "" + stats.unreadCount;
        dataArray[5] = folder;
        dataArray[6] = "" + added;
        dataArray[7] = "" + updated;
        dataArray[8] = "" + stats.coverArtCount;
        dataArray[9] = "" + scanned;
        dataArray[10] = "" + speed;
        dataArray[11] = "" + cdgMatches;
        listener.onValue(dataArray, null);
    }

    private void scanLibrary() {
        // First: add new songs
        if (scanFolders) {
            for (int i = 0; i < folders.length; i++) {
                scanFolder(folders[i].getPath());
                if (!running) break;
            }
        }
        // Report that we're done
        reportProgress("-");

        // Progress window for the remaining jobs
        ProgressWindow progressWindow = new ProgressWindow("Searching deleted songs...");
        progressWindow.setVisible(true);

        // Second: remove deleted songs
        if (removeDeleted) {
            SongLibrary songLibrary = new SongLibrary();
            songLibrary.setPriority(MIN_PRIORITY);
            songLibrary.listener = progressWindow;
            songLibrary.mode = "remove";
            songLibrary.start();
            // Each job is polled every 100 ms until done. This keeps removal, MD5 and save
            // strictly one after another.
            while (!songLibrary.done) {
                try { sleep(100); } catch (Exception ignored) {}
            }
        }

        // Third: calculate MD5 sums
        if (calcMd5) {
            SongLibrary songLibrary = new SongLibrary();
            songLibrary.setPriority(MIN_PRIORITY);
            progressWindow.setMessage("Calculating MD5...");
            progressWindow.onValue(new Integer(0), null);
            songLibrary.listener = progressWindow;
            songLibrary.mode = "MD5";
            songLibrary.start();
            while (!songLibrary.done) {
                try { sleep(100); } catch (Exception ignored) {}
            }
        }

        // Save if needed
        if (SongLibrary.dirty) {
            SongLibrary songLibrary = new SongLibrary();
            songLibrary.setPriority(MIN_PRIORITY);
            progressWindow.setMessage("Saving songs...");
            progressWindow.onValue(new Integer(0), null);
            songLibrary.listener = progressWindow;
            songLibrary.mode = "save";
            songLibrary.start();
            while (!songLibrary.done) {
                try { sleep(100); } catch (Exception ignored) {}
            }
        }

        progressWindow.setVisible(false);

        // Last: create album list
        new SongLibrary().rebuildAlbums();

        // The "end" marker separates this final call, which carries the removed count, from
        // progress calls, which pass null.
        listener.onValue(SongLibrary.removedCount + "", "end");
    }

    private void scanFolder(String folderPath) {
        try {
            // Scan for new songs in this folder
            File folder = new File(folderPath);
            String[] names = folder.list(new AudioFileFilter());
            if (names == null) return;
            // CDG names are collected as the loop goes, so a match is only found when the .cdg
            // entry sorts before its audio file. For example, song.cdg precedes song.mp3.
            Arrays.sort(names);

            for (int i = 0; i < names.length; i++) {
                if (!running) return;
                String s = folderPath + AppConfig.fileSeparator + names[i];
                // Remember CDG file names (without extension)
                if (s.toLowerCase().endsWith(".cdg")) {
                    cdgNames.put(s.substring(0, s.lastIndexOf('.')), "");
                }
                File f = new File(s);
                if (f.isDirectory()) {
                    // Recurse into subfolder
                    scanFolder(s);
                } else {
                    // Report progress
                    if (i % 20 == 0) reportProgress(folderPath);

                    if (Song.getFileType(s) != 0) {
                        // Found one
                        scanned++;
                        Song songInLibrary = SongLibrary.findByPath(s);
                        // With forceRetag, songs already in the library are read again.
                        if (songInLibrary == null || forceRetag) {

                            // Parse tags
                            Song songFromFile = stats.readTags(f);
                            // Check if it has a matching CDG file
                            if (cdgNames.get(s.substring(0, s.lastIndexOf('.'))) != null) {
                                cdgMatches++;
                                songFromFile.karaoke = true;
                            }
                            if (songInLibrary == null) {
                                // Add
                                SongLibrary.addSong(songFromFile);
                                added++;
                            } else {
                                // Update
                                songInLibrary.seen = true;    // Mark as seen
                                // A song is replaced only when its tags differ, so updated counts
                                // real changes only.
                                if (!songInLibrary.sameTagsAs(songFromFile)) {
                                    SongLibrary.removeSong(songInLibrary);
                                    SongLibrary.addSong(songFromFile);
                                    updated++;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Recursive calls catch their own exceptions, so a failing subfolder stops only that
            // subfolder.
            Log.logException(e);
        }
    }

}
