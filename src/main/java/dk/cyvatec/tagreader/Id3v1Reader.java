package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.Settings;
import dk.cyvatec.common.Log;

public final class Id3v1Reader extends TagParser
{

    boolean fixEncoding;
    String charset;
    private byte genreIndex;

    public Id3v1Reader() {
        fixEncoding = Settings.isFlagSet("FixErrorInTextEncoding");
        charset = Settings.getStringOrDefault("Id3v1DefaultCharset", Settings.defaultCharset);
    }

    public final boolean parseTag(FileTagBuffer buf, byte[] buffer)
    {
        try
        {
            // This overwrites the start of the shared buffer with the file's last 128 bytes and
            // sets bytesRead to 128. The buffer parameter is not used.
            buf.readId3v1Tail();
            byte[] tag = buf.buffer;

            // Verify "TAG" magic header bytes
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
                return false;

            // An empty charset means the platform default charset is used.
            if (charset.length() == 0)
            {
                // These are the fixed ID3v1 fields: title, artist and album take 30 bytes each and
                // year takes 4. The comment field is not read.
                title = new String(tag, 3, 30);
                artist = new String(tag, 33, 30);
                album = new String(tag, 63, 30);
                year = new String(tag, 93, 4);
            }
            else
            {
                title = new String(tag, 3, 30, charset);
                artist = new String(tag, 33, 30, charset);
                album = new String(tag, 63, 30, charset);
                year = new String(tag, 93, 4, charset);
            }
            // Java bytes are signed, so values 128 to 255 show as negative. A zero byte gives "0",
            // which normalization turns into "00". Only ID3v1.1, with a zero byte 125 ending the
            // comment, has a track number; in ID3v1.0 byte 126 is still comment text.
            trackNumber = (tag[125] == 0 ? tag[126] + "" : "").trim();
            genreIndex = tag[127];

            if (fixEncoding)
            {
                title = TextEncodingFixer.fix(title);
                artist = TextEncodingFixer.fix(artist);
                album = TextEncodingFixer.fix(album);
            }

            // A negative index, meaning a raw byte of 128 to 255, gives an empty genre.
            if (genreIndex >= 0 && genreIndex < GenreTable.genres.length)
                genre = GenreTable.genres[genreIndex];
            else
                genre = "";

            return true;
        }
        catch (Exception e)
        {
            Log.logError("TagId3: " + e);
        }

        return false;
    }

}
