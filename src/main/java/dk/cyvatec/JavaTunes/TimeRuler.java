/*
 * Draws one song's track number, artist, album and title on a single line, in columns starting at
 * 0, 10, 30 and 50 percent of the canvas width. Each text is cut by fitText to its column width,
 * and the track column starts 6 pixels in.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Graphics;

final class TimeRuler extends BaseCanvas {

  public TimeRuler() {
  }

  public final void paint(Graphics g) {
    int lineY = getSize().height - 3;
    drawBackground(g);
    g.setColor(textColor);

    int firstPos = (int)(canvasWidth * 0.1);
    int secondPos = (int)(canvasWidth * 0.3);
    int thirdPos = (int)(canvasWidth * 0.5);

    String trackStr = fitText(""+ song.trackNumber, firstPos - 6, g);
    g.drawString(trackStr, 6, lineY);
    g.drawString(fitText(song.artist, secondPos - firstPos, g), firstPos, lineY);
    g.drawString(fitText(song.album, thirdPos - secondPos, g), secondPos, lineY);
    g.drawString(fitText(song.title, canvasWidth - thirdPos, g ), thirdPos, lineY);
  }
}
