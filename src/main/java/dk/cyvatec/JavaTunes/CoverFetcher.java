package dk.cyvatec.JavaTunes;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

import dk.cyvatec.common.Log;
import dk.cyvatec.common.StringUtils;

final class CoverFetcher {

    private static String charset = "ISO-8859-1";

    /**
     * Searches Google Images for a cover and returns the first image that could be downloaded.
     *
     * @param artist nice artist name
     * @param album nice album name
     * @param query extra search query
     */
    public static byte[] downloadCover(String artist, String album, String query) {

        InputStream in = null;
        try {
            //nice string for search
            String qAlbum = SongLibrary.normalizeName(album, false);
            String qArtist = SongLibrary.normalizeName(artist, false);
            String qQuery = SongLibrary.normalizeName(query, false);


            // Artist and album are quoted so the search matches them as phrases.
            String search = "filetype:jpg cover \"" + qArtist + "\" \"" + qAlbum + "\"";
            search = URLEncoder.encode(search, charset);

            //Always use the query if it was specified
            if (qQuery.length() > 0)
                search = URLEncoder.encode("filetype:jpg cover " + qQuery + "", charset);

            Log.log("Search:" + search);
            String url = "http://images.google.dk/images?" +
                    "q=" + search + "&svnum=10&hl=da&lr=&sa=N" + "&imgsz=medium%7Clarge%7Cxlarge%7Cxxlarge&nojs=1";

            HttpClient http  = new HttpClient();
            in = http.openStream(url);
            if (in != null) {
                byte[] webBuf = HttpClient.readAll(in);
                in.close();
                in = null;
                // The page is decoded as ISO-8859-1, so every byte maps to one char and the split
                // cannot fail on bad encodings.
                String response = new String(webBuf, charset);
                String[] imgArray = StringUtils.split(response, "imgurl=");
                if (imgArray.length > 1) {
                    int j = 1;

                    //Download the first linked image that can be opened
                    while ( in == null && j < imgArray.length) {
                        String after = imgArray[j];
                        // Each image url ends at the next '&'; if there is none, substring throws
                        // and the whole fetch gives up with null.
                        int k = after.indexOf("&");
                        url = after.substring(0, k);
                        url = URLDecoder.decode(url, charset);
                        in = http.openStream(url);    // throws IOException
                        // The first image that opens is returned; later candidates are not tried.
                        if (in != null) {
                            byte[] imgbuffer = HttpClient.readAll(in);
                            in.close();
                            return imgbuffer;
                        }
                        j++;
                    }
                }
            }
        } catch (Exception ex) {
            Log.log("getCover: " + ex);
            try { in.close(); } catch (Exception e) {}
        }
        Log.log("Google says: no cover!");
        return null; //We give up
    }
}
