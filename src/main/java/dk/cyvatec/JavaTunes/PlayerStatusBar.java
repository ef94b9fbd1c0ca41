/*
 * Paints a one-line status row on a BaseCanvas. With a song set, it shows artist, album, title and
 * extra info in four columns. Otherwise it shows an album's name, artist and track count in three.
 * fitText clips each text to the width of its column.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Graphics;

final class PlayerStatusBar extends BaseCanvas {
	public final void paint(Graphics g) {
		int inset = 3;
		int firstPos;
		int secondPos;
		int thirdPos;

		// The text baseline sits 3 px above the bottom edge.
		int baseline = getSize().height - inset;
		drawBackground(g);
		g.setColor(textColor);

		if (song != null) {
			// Columns start at 0, 28%, 55% and 90% of the width; at 500 px that is 0, 140, 275 and
			// 450.
			firstPos = (int)(canvasWidth * 0.28);
			secondPos = (int)(canvasWidth * 0.55);
			thirdPos = (int)(canvasWidth * 0.9);

			// A popular song gets a star at the last column, and that column's text moves 14 px
			// right. At 500 px wide, the extra info then starts at 464 and the title column grows
			// to 189 px.
			if (StatsManager.isPopular(song.plays)) {
				g.drawImage(Images.starImage, thirdPos, 2, null);
				thirdPos += 14;
			}
			// The first column starts at x 6, so its usable width is firstPos minus 6.
			g.drawString(fitText(song.artist, firstPos - 6, g), 6, baseline);
			g.drawString(fitText(song.album, secondPos - firstPos, g), firstPos, baseline);
			g.drawString(fitText(song.title, thirdPos - secondPos, g), secondPos, baseline);
			g.drawString(fitText(song.extraInfo, canvasWidth - thirdPos, g), thirdPos, baseline);
		} else {
			// An album row uses three columns starting at 0, 40% and 80% of the
			// width.
			firstPos = (int)(canvasWidth * 0.4);
			secondPos = (int)(canvasWidth * 0.80);
			g.drawString(fitText(album.albumName, firstPos - 6, g), 6, baseline);
			g.drawString(fitText(album.artistName, secondPos - firstPos, g), firstPos, baseline);
			g.drawString(album.trackCount + "", secondPos, baseline);
		}
	}
}
