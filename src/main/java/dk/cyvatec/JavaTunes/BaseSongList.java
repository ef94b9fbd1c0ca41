package dk.cyvatec.JavaTunes;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A song list: Enter activates the selection like a double click, Delete removes it where the
 * list supports that, keys moving the selection report it like a mouse press.
 */
abstract class BaseSongList extends JList implements KeyListener {
	public ListModel model;

	public BaseSongList(ListModel model) {
		super(model);
		this.model = model;
		addKeyListener(this);
	}

	public abstract void activateSelection();

	public abstract void onPressAction();

	/**
	 * This does nothing unless a subclass supports deleting.
	 */
	public void removeSelection() {}

	public final void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) activateSelection();
		else if (e.getKeyCode() == KeyEvent.VK_DELETE) removeSelection();
	}

	/**
	 * Navigation keys act on release, after the list's own key handling has moved the selection
	 * that onPressAction reads.
	 */
	public final void keyReleased(KeyEvent e) {
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_PAGE_UP || code == KeyEvent.VK_PAGE_DOWN
			|| code == KeyEvent.VK_HOME || code == KeyEvent.VK_END) onPressAction();
	}

	public final void keyTyped(KeyEvent e) {}
}
