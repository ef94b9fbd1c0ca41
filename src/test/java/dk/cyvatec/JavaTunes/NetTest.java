/*
 * Runs the network features against ProxyServer, a local server that answers registered pages
 * matched by URL fragment and records each request line. setUp loads the tone MP3 bytes and starts
 * a new server; tearDown stops the player and the server. The tests cover an ICY radio stream with
 * changing titles, an RSS feed whose enclosure is played, Last.fm lookups and their disk cache,
 * scrobbling after a handshake, the Google cover search and the update check. They also cover HTTP
 * failure handling and the XML parser that reads the feed.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** The network jobs (radio streams, Last.fm look-ups and scrobbling, Google covers, RSS feeds, update check) against a local proxy server. */
public class NetTest {
    /**
     * Static so that the static radio handler can read it.
     */
    static byte[] mp3;
    ProxyServer server;

    @Before
    public void setUp() throws Exception {
        new AppConfig();
        mp3 = Files.readAllBytes(new File("src/test/resources/audio/tone.mp3").toPath());
        server = new ProxyServer();
    }

    @After
    public void tearDown() {
        Player.getInstance().stop();
        server.stop();
    }

    /** A radio: the tone's frames, ICY metadata every 4096 bytes with titles "Title 1", "Title 2", ...,
     *  each sent in two pieces. */
    static HttpHandler radio(final int blocks) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // icy-metaint tells the client that a metadata block follows every 4096 audio
                // bytes.
                ex.getResponseHeaders().add("icy-metaint", "4096");
                ex.getResponseHeaders().add("icy-name", "Test Radio");
                // A length of 0 makes HttpServer send a chunked body of open length, as a live
                // stream has.
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                byte[] audio = Arrays.copyOfRange(mp3, 230, mp3.length);
                try {
                    for (int k = 1, pos = 0; k <= blocks; k++) {
                        // pos wraps modulo the audio length, so the tone repeats for as many
                        // blocks as asked for.
                        for (int i = 0; i < 4096; i++) out.write(audio[pos++ % audio.length]);
                        // ICY gives the metadata length in units of 16 bytes: 2 means 32 bytes
                        // follow, padded with zeros by the copyOf above.
                        out.write(2);
                        byte[] meta = Arrays.copyOf(("StreamTitle='Title " + k + "';").getBytes(), 32);
                        out.write(meta, 0, 16);
                        out.flush();
                        // The flush and the 100 ms pause split each metadata block between reads,
                        // so the client must join the two halves.
                        Thread.sleep(100);
                        out.write(meta, 16, 16);
                    }
                    out.close();
                } catch (Exception e) {
                }
            }
        };
    }

    @Test
    public void radioStreamShowsStationAndChangingTitles() throws Exception {
        server.page("radio.example/live", radio(8));
        final Song song = new Song();
        final ArrayList titles = new ArrayList();
        PlayerEvents.listener = new dk.cyvatec.common.ValueCallback() {
            public void onValue(Object value, String type) {
                // Keeps each stream title once, in the order the player reported it.
                if (type.equals("MetaDataChanged") && !titles.contains(song.streamTitle)) titles.add(song.streamTitle);
            }
        };
        song.filePath = "http://radio.example/live";
        assertTrue(Player.getInstance().play(song, false));
        assertEquals("Test Radio", song.artist);
        for (int i = 0; i < 100 && !titles.contains("Title 3"); i++) Thread.sleep(100);
        PlayerEvents.listener = null;
        // The first title is empty, as it was before any metadata arrived.
        assertEquals(Arrays.asList("", "Title 1", "Title 2", "Title 3"), titles.subList(0, 4));
        // The request line holds the full URL, showing that the stream was fetched through the
        // proxy.
        assertTrue(server.requests.get(0).startsWith("GET http://radio.example/live"));
    }

    /**
     * The timeout makes the test fail rather than hang if a read blocks on the ended header.
     */
    @Test(timeout = 5000)
    public void radioClosingWithinItsIcyHeaderEnds() throws Exception {
        Song song = new Song();
        IcyInputStream in = new IcyInputStream(new ByteArrayInputStream("ICY 200 OK\r\nicy-name: Gone Radio\r\n".getBytes()), song);
        // The stream ends before the header's closing blank line, so the first read returns 0
        // bytes and the next -1, and the icy-name already read is still kept as the artist.
        assertEquals(0, in.read(new byte[64]));
        assertEquals(-1, in.read(new byte[64]));
        assertEquals("Gone Radio", song.artist);
    }

    @Test
    public void feedItemsAreListedAndPlay() throws Exception {
        // page() returns the server, so registrations chain; "ep1.mp3" serves the raw tone bytes.
        server.page("feed.example/rss", "<rss><channel><title>Cast</title><item><title>Episode &amp; One</title>"
                + "<author>Host</author><enclosure url=\"http://feed.example/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>").page("ep1.mp3", mp3);
        HttpClient client = new HttpClient();
        InputStream in = client.openStream("http://feed.example/rss");
        FeedParser fp = new FeedParser();
        rennodex.XmlParser.parse(fp, new StringReader(new String(HttpClient.readAll(in), "UTF-8")));
        assertEquals(1, fp.entries.size());
        TagInfo item = (TagInfo) fp.entries.get(0);
        // The item's title lands in artist, the author in title and the enclosure URL in album,
        // and the & entity comes out decoded.
        assertEquals("Episode & One|Host|http://feed.example/ep1.mp3", item.artist + "|" + item.title + "|" + item.album);
        Song song = new Song();
        song.filePath = item.album;
        assertTrue(Player.getInstance().play(song, false));
        // The size recorded for the played song equals the number of bytes the server sent.
        assertEquals(mp3.length, song.fileSize);
    }

    /**
     * Adds a song to the shared library; the test using it removes it again in finally.
     */
    static Song song(String artist, String title) {
        Song s = new Song();
        s.artist = artist;
        s.title = title;
        s.filePath = "/music/" + artist + " - " + title + ".mp3";
        SongLibrary.addSong(s);
        return s;
    }

    @Test
    public void lastFmLookupsFindLibrarySongsAndAreCached() throws Exception {
        server.page("/1.0/artist/Seed+Artist/similar.xml", "<similarartists><artist><name>Friend Artist</name></artist></similarartists>")
                .page("/1.0/artist/Seed+Artist/toptracks.xml", "<mostknowntracks><track><name>Hit</name><url>u</url></track>"
                        + "<track><name>Missing</name></track></mostknowntracks>")
                .page("/1.0/tag/rock/toptracks.xml", "<toptracks><track name=\"Other Song\"><artist name=\"friend artist\"/></track></toptracks>");
        File cache = new File(AppConfig.lastFmCacheDir);
        Song seed = song("Seed Artist", "Seed Song"), hit = song("Seed Artist", "Hit"), other = song("Friend Artist", "Other Song");
        try {
            // Deletes the cached answers first, so these look-ups must reach the server; the
            // trailing space in "rock " is part of the tag as it is used.
            for (String dir : new String[] {"similar/Seed Artist", "toptracks/Seed Artist", "toptracks/seed artist", "topTracksByTag/rock "})
                new File(cache, dir + ".xml").delete();
            // Empties the static queue so that only songs found by this run are drained below.
            SimilarSongFinder.resetQueue();
            SimilarSongFinder finder = new SimilarSongFinder(new dk.cyvatec.common.ValueCallback() {
                public void onValue(Object value, String type) {
                }
            });
            finder.seedSong = seed;
            finder.run();
            ArrayList queued = new ArrayList();
            // Drains the static queue until takeQueuedSong returns null.
            for (Song s; (s = SimilarSongFinder.takeQueuedSong()) != null; ) queued.add(s);
            assertTrue(queued.contains(other) && queued.contains(hit) && !queued.contains(seed));
            // "Missing" is not in the library, so only "Hit" is returned.
            assertEquals(Arrays.asList(hit), LastFmCache.getTopTracks("Seed Artist"));
            // The lower-case "friend artist" in the tag answer must still match the library's
            // "Friend Artist".
            assertEquals(Arrays.asList(other), LastFmCache.getTracksByTag("rock "));
            // Three requests: similar artists, top tracks for Seed Artist, and top tracks for the
            // tag.
            assertEquals(3, server.requests.size());
            // the library spells it "Seed Artist": the answer is cached under the name asked for
            LastFmCache.getTopTracks("seed artist");
            LastFmCache.getTopTracks("seed artist");
            // The second lower-case call is answered from the cache, so the two calls add one
            // request: 3 + 1 = 4.
            assertEquals(4, server.requests.size());
            server.stop();
            // With the server stopped, the answer must come from the cache files on disk.
            assertEquals(Arrays.asList(hit), LastFmCache.getTopTracks("Seed Artist"));
            assertTrue(new File(cache, "similar/Seed Artist.xml").exists());
        } finally {
            SongLibrary.removeSong(seed);
            SongLibrary.removeSong(hit);
            SongLibrary.removeSong(other);
        }
    }

    @Test
    public void countedPlayIsScrobbledAfterAHandshake() throws Exception {
        // The handshake answer gives UPTODATE, the challenge "chal", the submit URL and an
        // interval of 1.
        server.page("post.audioscrobbler.com/?hs=true", "UPTODATE\nchal\nhttp://post.audioscrobbler.com/sub\nINTERVAL 1\n")
                .page("/sub", "OK\n");
        MainWindow w = CoverArtTest.window();
        // The credentials are stored through Settings.encrypt, as the settings hold them.
        Settings.setString("LastFmUsername", Settings.encrypt("joe"));
        Settings.setString("LastFmPassword", Settings.encrypt("secret"));
        Song song = new Song();
        song.artist = "Test Artist";
        song.title = "Mp3 Tone";
        song.album = "Test Album";
        song.filePath = "http://radio.example/tone.mp3";
        song.duration = 200;
        // 101 of 200 seconds played is just over half the song, which makes this a play that is
        // submitted.
        song.playedSeconds = 101;
        w.currentSong = song;
        w.refreshState();
        w.currentSong = null;
        // Waits up to 5 s for the submission's POST to appear among the recorded requests.
        for (int i = 0; i < 50 && !server.requests.toString().contains("POST"); i++) Thread.sleep(100);
        String all = server.requests.toString();
        assertTrue(all, all.contains("GET http://post.audioscrobbler.com/?hs=true&p=1.1&c=jtu&v=0.1&u=joe "));
        // The session key is md5(md5(password) + challenge) as lowercase hex, and spaces in the
        // fields are sent as +.
        assertTrue(all, all.contains("POST http://post.audioscrobbler.com/sub u=joe&s=" + md5(md5("secret") + "chal")
                + "&a[0]=Test+Artist&t[0]=Mp3+Tone&b[0]=Test+Album&m[0]=&l[0]=200&i[0]="));
    }

    /**
     * Hex MD5 of the string's default-charset bytes; %032x keeps leading zeros, giving 32 digits.
     */
    static String md5(String s) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    @Test
    public void googleCoverDownloadsTheLinkedImage() throws Exception {
        // The registered query is filetype:jpg cover "Test Artist" "Test Album" in URL encoding.
        // The lookup below passes "Test Album (CD1)", so the disc suffix must be dropped before
        // searching.
        server.page("images.google.dk/images?q=filetype%3Ajpg+cover+%22Test+Artist%22+%22Test+Album%22",
                "<a href=\"/imgres?imgurl=http://img.example/c.jpg&amp;r=1\">").page("img.example/c.jpg", "JPEGDATA");
        assertEquals("JPEGDATA", new String(CoverFetcher.downloadCover("Test Artist", "Test Album (CD1)", ""), "UTF-8"));
        server.stop();
        // With the server gone, the download returns null.
        assertNull(CoverFetcher.downloadCover("Test Artist", "Test Album", ""));
    }

    @Test
    public void updateCheckTellsOfANewerVersionOnly() throws Exception {
        String version = "www.tunesdev.example/projects/javatunes/version.txt";
        server.page(version, "99.0\n");
        // Started as a thread, so the dialog it shows does not block this test.
        Thread checker = new UpdateChecker();
        checker.start();
        JDialog dialog = null;
        // Polls up to 10 s for a showing JDialog titled with the application name.
        for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().equals(AppConfig.appName)) dialog = (JDialog) w;
        assertNotNull(dialog);
        // The dialog's first component is the JOptionPane, whose message must name the newer
        // version.
        String text = (String) ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
        assertTrue(text, text.contains("99.0"));
        dialog.dispose();
        checker.join(5000);
        server.page(version, "1.0\n");
        new UpdateChecker().run();
        server.stop();
        new UpdateChecker().run();
        // Only two requests are recorded: 99.0, which showed the dialog, and 1.0, which showed
        // none. The run after the stop reached no server.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void failedRequestsLeaveTheErrorAndNotifyOnce() throws Exception {
        HttpClient client = new HttpClient();
        // No page is registered for this URL, so the client returns null and keeps a
        // FileNotFoundException as its error.
        assertNull(client.openStream("http://ws.audioscrobbler.com/none"));
        assertTrue(client.error instanceof java.io.FileNotFoundException);
        server.page("slow.example", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                ex.close();
            }
        });
        // With a client built with 1, the handler's 3-second delay gives a null stream and an
        // error whose message is "Time out".
        HttpClient slow = new HttpClient(1);
        assertNull(slow.openStream("http://slow.example/"));
        assertEquals("Time out", slow.error.getMessage());
        server.stop();
        assertNull(client.openStream("http://ws.audioscrobbler.com/none"));
        // With the server stopped, the same request fails with ConnectException.
        assertTrue(client.error instanceof java.net.ConnectException);
        client.shouldNotify();
        // Once one client has been asked, a new client answers false, so this notify state is
        // shared between instances.
        assertFalse(new HttpClient().shouldNotify());
        // A failed look-up gives an empty list.
        assertEquals(0, LastFmCache.getTopTracks("Nobody At All").size());
    }

    @Test
    public void xmlParserDeliversOneDecodedRunPerTextAndAttributes() throws Exception {
        final StringBuilder sb = new StringBuilder();
        rennodex.XmlParser.parse(new rennodex.ElementHandler() {
            public void startElement(String name, Hashtable attributes) {
                sb.append("<" + name + attributes);
            }

            public void endElement(String name) {
                sb.append("/" + name);
            }

            public void characters(String data) {
                sb.append("[" + data + "]");
            }
        }, new StringReader("<a x=\"1 &lt; 2\">\n  <b>Tom &amp; <![CDATA[Jerry]]>&#233;</b>\n</a>"));
        // Whitespace-only text between tags gives no characters call. The entities, the CDATA
        // section and &#233; (é) come in one decoded run, and the attribute Hashtable prints as
        // {x=1 < 2}.
        assertEquals("<a{x=1 < 2}<b{}[Tom & Jerry\u00e9]/b/a", sb.toString());
    }
}
