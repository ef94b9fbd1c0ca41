/*
 * Plays a FLAC that has a CDG graphics file beside it and watches the frames CdgPlayer sends to
 * its observers. The observer records the player position when the first white tile appears and
 * keeps the latest frame. After playback stops, the test checks that the tile came on time, that a
 * scroll preset turned the bottom row green, and that karaoke mode is off.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;

import plugins.karaoke.cdg.CdgPlayer;

public class KaraokeTest {

	@Test
	public void playingAKaraokeSongDrawsItsTilesInStepWithTheAudio() throws Exception {
		// a FLAC beside the graphics, which end in a partial packet
		File dir = Files.createTempDirectory("karaoke").toFile();
		Song song = new Song();
		song.filePath = LibraryTest.copy("audio/tone.flac", dir, "x.flac").getPath();
		// CDG packets are 24 bytes long; 14410 = 600 × 24 + 10, so the copy ends 10 bytes into a
		// 601st packet.
		Files.write(new File(dir, "x.cdg").toPath(), Arrays.copyOf(Files.readAllBytes(new File("src/test/resources/karaoke/karaoke.cdg").toPath()), 14410));
		assertTrue(song.isKaraokeFile());
		final Player player = Player.getInstance();
		// One-element arrays let the anonymous observer store results that the test reads after
		// playback.
		final int[] firstTileAt = {-1};
		final BufferedImage[] last = new BufferedImage[1];
		Observer view = new Observer() {
			public void update(Observable o, Object arg) {
				BufferedImage image = (BufferedImage)arg;
				// the fixture's first white tile (row 7, column 4) is due at 0.2 s
				if (firstTileAt[0] < 0 && image.getRGB(24, 84) == Color.white.getRGB()) firstTileAt[0] = player.getPosition();
				last[0] = image;
			}
		};
		CdgPlayer.getInstance().addObserver(view);
		try {
			assertTrue(player.play(song, false));
			assertTrue(player.hasKaraoke());
			// Waits up to 5 s, 100 × 50 ms, for green at (150, 215) in the latest frame.
			for (int i = 0; i < 100 && (last[0] == null || last[0].getRGB(150, 215) != Color.green.getRGB()); i++) Thread.sleep(50);
		} finally {
			// Runs in finally so that playback stops and the CdgPlayer singleton drops this
			// observer even when an assertion fails.
			player.stop();
			CdgPlayer.getInstance().deleteObserver(view);
		}
		// The tile is due at 200 ms; up to 800 ms of lag is accepted, but never an early tile.
		assertTrue("first tile at " + firstTileAt[0] + " ms", firstTileAt[0] >= 200 && firstTileAt[0] < 1000);
		// at 1.6 s the scroll preset fills the bottom tile row with green
		assertEquals(Color.green.getRGB(), last[0].getRGB(150, 215));
		assertTrue(!player.hasKaraoke());
	}
}
