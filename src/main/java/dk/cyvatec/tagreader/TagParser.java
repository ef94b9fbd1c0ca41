package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.TrackMetadata;

public abstract class TagParser extends TrackMetadata
{

    protected abstract boolean parseTag(FileTagBuffer tagBuffer, byte[] tagData);

    /**
     * Reads audio tags from the given buffer and normalizes the result.
     * @param tagBuffer shared file buffer with the tag bytes
     * @return true if tags were found and successfully read
     */
    final public boolean parseAndNormalize(FileTagBuffer tagBuffer, byte[] tagData)
    {
        // Fields are normalized only on success. After a failed parse they stay raw.
        boolean result = parseTag(tagBuffer, tagData);
        if (result)
            normalize();
        return result;
    }

    final public boolean readTag(FileTagBuffer tagBuffer)
    {
        return parseAndNormalize(tagBuffer, null);
    }

    public String toString()
    {
        return (title + " " + artist + " " + album + " " + year + " " + genre
                + " " + trackNumber);
    }

    final public void normalize()
    {
        // All six fields must be non-null, because trim and equals are called on them.
        title = title.trim();
        artist = artist.trim();
        album = album.trim();
        normalizeYear();
        normalizeTrack();
        normalizeGenre();
    }

    private void normalizeYear()
    {
        // Validate year - must be 4 digits
        year = validateYear(year).trim();
    }

    private void normalizeTrack()
    {
        trackNumber = parseTrackNumber(trackNumber).trim();
    }

    private void normalizeGenre()
    {
        genre = capitalizeGenre(genre).trim();
    }

    // Returns year string if valid, empty string otherwise
    private static String validateYear(String yearStr) {
        // For example, " 1999 " gives "1999", while "99" and "199x" give "".
        String y = yearStr.trim();

        // Check length - must be exactly 4
        if (y.length() != 4) {
            return "";
        }

        // Check all characters are digits
        for (int i = 0; i < y.length(); i++) {
            char c = y.charAt(i);
            // isDigit also accepts non-ASCII Unicode digits.
            if (!Character.isDigit(c)) {
                return "";
            }
        }

        return y;
    }

    private static String capitalizeGenre(String genreStr) {
        String result = genreStr;

        if (genreStr.length() > 0) {
            String g = genreStr.trim().toLowerCase();

            // Aliases are matched after trimming and lowercasing.
            if (g.equals("alternrock") || g.equals("alt.rock") || g.equals("alt rock")) {
                g = "Alternative Rock";
            }

            // Capitalize first letter and each letter after a space
            char[] chars = g.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Everything else stays lowercase, so "hip hop" becomes "Hip Hop" and "R&B"
                // becomes "R&b".
                if (i == 0 || chars[i - 1] == ' ') {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
            }
            result = new String(chars);
        }

        return result;
    }

    private static String parseTrackNumber(String trackStr) {
        if (trackStr.equals("")) {
            return trackStr;
        }

        // Get leading digits from string (e.g., "1/12" returns "1")
        String digits = "";
        // Non-digits before the first digit are skipped. For example, "Track 7" gives "7" and then
        // "07", and a string without digits gives "".
        for (int i = 0; i < trackStr.length(); i++) {
            char c = trackStr.charAt(i);
            if (Character.isDigit(c)) {
                digits = digits + c;
            } else if (digits.length() > 0) {
                // Stop at a non-digit if we already have digits
                break;
            }
        }

        // More than 2 digits becomes "99"
        if (digits.length() > 2) {
            // For example, "123" becomes "99", while two digits such as "12" stay as they are.
            digits = "99";
        }

        // Zero-pad (e.g., "1" becomes "01")
        if (digits.length() == 1) {
            digits = "0" + digits;
        }

        return digits;
    }

}
