package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.AppConfig;
import dk.cyvatec.JavaTunes.Song;
import dk.cyvatec.common.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Base for playlist readers that collect file paths and tracks.
 */
abstract public class TagReaderBase {

    public ArrayList paths = new ArrayList();
    public ArrayList tracks = new ArrayList();

    /**
     * These pending fields carry artist, title and duration from a tag line to the next URL entry,
     * and are used at most once.
     */
    protected int pendingDuration = 0;
    protected boolean hasPendingTag = false;
    protected String pendingArtist = "";
    protected String pendingTitle = "";

    protected final void clearPending() {
        pendingDuration = 0;
        hasPendingTag = false;
        pendingArtist = "";
        pendingTitle = "";
    }

    /**
     * Reads the given playlist file and fills paths and tracks.
     *
     * @param f the playlist file
     */
    public abstract void readFile(File f);

    /**
     * Adds a track or path entry based on the given path string.
     *
     * @param path     an entry of the playlist
     * @param basePath the directory that relative paths are resolved against
     */
    protected final void addTrack(String path, String basePath) {
        // path must be non-null, and empty entries are skipped.
        if (path.length() <= 0) return;

        // file: URLs are not treated as stream URLs and fall through to the file-type check
        // instead.
        if (Song.isUrl(path) && !Song.isFileUrl(path)) {
            // URL entry
            Song song = new Song();
            song.filePath = path.trim();

            // Only URL entries consume the pending tag. File paths leave it set.
            if (hasPendingTag) {
                song.artist = pendingArtist;
                song.title = pendingTitle;
                song.duration = pendingDuration;
                clearPending();
            } else {
                String base = TagReader.getFileBaseName(song.filePath);
                if (base.length() > 0) {
                    // Only these six percent escapes are decoded, so for example "My%20Song"
                    // becomes "My Song" and others stay as they are. strings[0] is the artist and
                    // strings[1] the title.
                    String[] strings = TagReader.splitArtistTitle(
                            StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(
                                            StringUtils.replaceAll(StringUtils.replaceAll(StringUtils.replaceAll(base, "%20", " "), "%27", "'"), "%2C", ","),
                                            "%28", "("), "%29", ")"), "%26", "&"));
                    song.artist = strings[0];
                    song.title = strings[1];
                } else {
                    song.title = path;
                }
            }

            tracks.add(song);
        } else if (Song.getFileType(path) != 0) {
            // File path
            String fullPath;
            if (Song.isAbsolutePath(path)) {
                fullPath = path.trim();
            } else {
                // Relative entries are joined to basePath with the platform separator.
                fullPath = basePath + AppConfig.fileSeparator + path.trim();
            }
            paths.add(fullPath.trim());
        }
    }

}
