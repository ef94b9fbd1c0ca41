package dk.cyvatec.JavaTunes;

import java.awt.Graphics;

final class PlayerStatusBar extends BaseCanvas {
	public final void paint(Graphics g) {
		int h;
		int inset = 3;
		int col1Width;
		int col2Width;
		int col3Width;

		h = getSize().height;

		int baseline = h - inset;
		drawBackground(g);
		g.setColor(textColor);

		if (song != null) {
			// Columns start at 0, 28%, 55% and 90% of the width; at 500 px that is 0, 140, 275 and
			// 450.
			col1Width = (int)(canvasWidth * 0.28);
			col2Width = (int)(canvasWidth * 0.55);
			col3Width = (int)(canvasWidth * 0.9);

			if (StatsManager.isPopular(song.plays)) {
				g.drawImage(Images.starImage, col3Width, 2, null);
				// The star is drawn at the extra info column, so that text moves 14 px right.
				col3Width += 14;
			}
			g.drawString(fitText(song.artist, col1Width - 6, g), 6, baseline);
			g.drawString(fitText(song.album, col2Width - col1Width, g), col1Width, baseline);
			g.drawString(fitText(song.title, col3Width - col2Width, g), col2Width, baseline);
			g.drawString(fitText(song.extraInfo, canvasWidth - col3Width, g), col3Width, baseline);
		} else {
			// An album row uses three columns starting at 0, 40% and 80% of the
			// width.
			col1Width = (int)(canvasWidth * 0.4);
			col2Width = (int)(canvasWidth * 0.80);
			g.drawString(fitText(album.albumName, col1Width - 6, g), 6, baseline);
			g.drawString(fitText(album.artistName, col2Width - col1Width, g), col1Width, baseline);
			g.drawString(album.trackCount + "", col2Width, baseline);
		}
	}
}
