/*
 * Receives each screen image from a CdgPlayer it observes and paints it as large as possible,
 * centred, keeping the 300 by 216 aspect.
 */
package plugins.karaoke.cdg;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * Shows the latest screen that CdgPlayer hands on.
 */
public final class KaraokeView extends JPanel implements Observer {
	Image image;

	public KaraokeView(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
		setPreferredSize(new Dimension(300, 216));
	}

	public void update(Observable o, Object arg) {
		image = (Image)arg;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			// scaled to fit, keeping the 300 by 216 proportions
			int w = Math.min(getWidth(), getHeight() * 300 / 216);
			// For a 600 by 216 panel, w = min(600, 300) = 300 and h = 216, so the image is drawn
			// at x 150.
			int h = w * 216 / 300;
			g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
		}
	}
}
