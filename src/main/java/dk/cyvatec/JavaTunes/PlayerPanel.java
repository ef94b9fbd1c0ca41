package dk.cyvatec.JavaTunes;

import java.awt.Color;
import java.awt.Graphics;

/**
 * The panel showing the now playing line.
 */
final class PlayerPanel extends BaseCanvas {

    /**
     * Overwrite paint method with custom drawing
     */
    public final void paint(Graphics g) { //paints nowplaying line
        // Text is drawn at 3 pixels above the bottom of the panel.
        int baseline = getSize().height - 3;
        drawBackground(g);

        g.setColor(textColor);

        if (song != null) {
            int k=0;
            // Columns start at 30% and 60% of the width; on a 500 pixel panel the title gets 130
            // pixels from x=20, the middle column 150 and the artist column the last 200.
            int p1 = (int) (canvasWidth * 0.3);
            int p2 = (int) (canvasWidth * 0.6);

            if (selected == true) {
                g.drawImage(Images.activeImage, k, 0, null);
            } else { //background image
                g.drawImage(Images.normalImage, k, 0, null);
            }

            k = 20;
            
            String buf = song.title;
            g.drawString(fitText(buf, p1 - 20, g), k, baseline);

            // Genre mode leaves the artist column empty.
            if (showGenre) {
                buf = song.genre;
                g.drawString(fitText(buf, p2 - p1, g), p1, baseline);
            }
            else {
                buf = song.album;
                g.drawString(fitText(buf, p2 - p1, g), p1, baseline);
                buf = song.artist;
                g.drawString(fitText(buf, canvasWidth - p2, g), p2, baseline);
            }
        } else { //an album row: names and the track progress dots

            int p1 = (int) (canvasWidth * 0.3);
            int p2 = (int) (canvasWidth * 0.6);
            g.drawImage(Images.backgroundImage, 0, 0, null);

            int k = 20;
            g.drawString(fitText(album.albumName, p1 - k, g), k, baseline);

            g.drawString(fitText(album.artistName, p2 - p1, g),
                    p1, baseline);


            // A cursor of -1 (no track taken yet) hides the dots.
            if (album.cursor != -1)
                drawTrackDots(g, p2, album.trackCount, album.cursor);
        }
    }

    /**
     * Draws a 3x10 grid with a dot per track of the album
     *
     * @param g drawingcontext
     * @param startX originx
     * @param size number of dots to show (should be between 0 and 30)
     * @param current index of the track playing, drawn in black; the others are grey
     */
    private static void drawTrackDots(Graphics g, int startX, int size, int current) {
        for (int y=0; y < 3; y++) {
            for (int x=0; x < 10; x++) {
                // Dots stop at size, so at most 30 are drawn on a 5 pixel pitch over 3 rows.
                if (x + 10 * y > (size - 1)) return;
                if (x + 10 * y == current)
                    g.setColor(new Color(0, 0, 0));
                else
                    g.setColor(new Color(180, 180, 180));
                g.drawRect(startX + x * 5, 2 + y * 5, 3, 3);
            }
        }

    }
}
