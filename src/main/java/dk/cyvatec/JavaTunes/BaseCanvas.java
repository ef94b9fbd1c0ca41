package dk.cyvatec.JavaTunes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list row that paints itself: a song row, or an album row when song is null.
 */
abstract class BaseCanvas extends JComponent implements ListCellRenderer {
	/** The row height. */
	public static int labelSpacing = 16;
	public Song song;
	public AlbumGroup album;
	public boolean selected = false;
	public boolean showGenre = false;
	public int canvasWidth = 0;
	public Color textColor = Color.black;
	private Color backColor = Color.white;

	/**
	 * The one component is reused for every row, so each call overwrites the row, selection, width
	 * and colours; painting must read only these fields.
	 */
	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof AlbumGroup) {
			album = (AlbumGroup)value;
			// Exactly one of song and album is set, and album rows are told apart by song being
			// null.
			song = null;
		} else {
			song = (Song)value;
			album = null;
		}
		selected = isSelected;
		canvasWidth = list.getWidth();
		textColor = isSelected ? list.getSelectionForeground() : list.getForeground();
		backColor = isSelected ? list.getSelectionBackground() : list.getBackground();
		return this;
	}

	public final Dimension getPreferredSize() {
		// Only the height counts here: every row is labelSpacing pixels high.
		return new Dimension(1, labelSpacing);
	}

	/** Fills the row, highlighted when selected. */
	public final void drawBackground(Graphics g) {
		g.setColor(backColor);
		g.fillRect(0, 0, getSize().width, getSize().height);
	}

	/** The text cut to fit width pixels, ending in ".." when cut. */
	public static String fitText(String text, int width, Graphics g) {
		if (text == null) return "";
		if (g.getFontMetrics().stringWidth(text) <= width) return text;
		int len = text.length();
		while (len > 0 && g.getFontMetrics().stringWidth(text.substring(0, len) + "..") > width) len--;
		return text.substring(0, len) + "..";
	}
}
