/*
 * Keeps only the directory entries a folder scan can use: names Song recognises as an audio file
 * type, CDG files, and subdirectories so scanning can recurse.
 */
package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.Song;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts audio files, CDG files and directories.
 */
final class AudioFileFilter implements FilenameFilter {

    public final boolean accept(File dir, String name) {
        // The name checks run first, so the disk is only asked whether an entry is a directory
        // when its name is neither an audio type nor ".cdg".
        return Song.getFileType(name) != 0
                || name.toLowerCase().endsWith(".cdg")
                || new File(dir, name).isDirectory();
    }

}
