/*
 * A context menu for the current song selection that sends each chosen action to MainWindow or to
 * a playlist. The caller fills selectedItems and selectedRows before showing it. Labelling and
 * Play similar use the items, and the other actions use the row indices. Label song is added only
 * when PlaylistStore.debugEnabled is set at construction.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

final class SongPopupMenu extends JPopupMenu implements ActionListener {
	private MainWindow mainWindow;
	JMenuItem labelItem = new JMenuItem("Label song");
	JMenuItem addFrontItem = new JMenuItem("Add in front of playlist");
	JMenuItem playNowItem = new JMenuItem("Play now");
	JMenuItem copyLocationItem = new JMenuItem("Copy media location to clipboard");
	JMenuItem searchArtistItem = new JMenuItem("Search most popular tracks from this artist");
	JMenuItem playSimilarItem = new JMenuItem("Play similar");
	/**
	 * Holds the selected Song objects; Play similar casts the first one.
	 */
	public Object[] selectedItems;
	/**
	 * Row indices handed to MainWindow. Play now and the artist search read only index 0, so both
	 * need at least one row.
	 */
	public int[] selectedRows;

	public SongPopupMenu(MainWindow mainWindow) {
		this.mainWindow = mainWindow;
		if (PlaylistStore.debugEnabled) {
			add(labelItem);
		}
		add(playNowItem);
		add(addFrontItem);
		add(copyLocationItem);
		add(searchArtistItem);
		add(playSimilarItem);

		labelItem.addActionListener(this);
		addFrontItem.addActionListener(this);
		playNowItem.addActionListener(this);
		copyLocationItem.addActionListener(this);
		searchArtistItem.addActionListener(this);
		playSimilarItem.addActionListener(this);
	}

	public final void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == labelItem) {
			// selectedPlaylist is read right after setVisible returns; null leaves every playlist
			// untouched.
			PlaylistDialog dlg = new PlaylistDialog(mainWindow);

			dlg.setVisible(true);
			Playlist list = dlg.selectedPlaylist;
			if (list != null) {
				 // addEntries skips songs the playlist already holds.
				 list.addEntries(selectedItems);
			}
			return;
		}

		if (ev.getSource() == copyLocationItem) {
			StringBuffer data = new StringBuffer();

			for (int loop = 0; loop < selectedRows.length; loop++) {
				// Each path ends with a newline, so the clipboard gets one path per line plus a
				// trailing newline.
				data.append(mainWindow.getSongPath(selectedRows[loop]) + "\n");
			}
			StringSelection sel = new StringSelection(data.toString());
			Toolkit kit = Toolkit.getDefaultToolkit();
			Clipboard clip = kit.getSystemClipboard();
			clip.setContents(sel, null);
			return;
		}

		if (ev.getSource() == addFrontItem) {
			// The whole batch is skipped when checkAccess is false.
			if (LockGuard.checkAccess(mainWindow)) {
				for (int loop = 0; loop < selectedRows.length; loop++) {
					// Rows are queued in selection order, so rows 4 then 7 give two calls, 4
					// first. Each call passes true and false, while Play now passes true and true.
					mainWindow.queueItem(selectedRows[loop], true, false);
				}
			}
			return;
		}

		if (ev.getSource() == playNowItem) {
			if (LockGuard.checkAccess(mainWindow)) {
				// Only the first selected row is played.
				mainWindow.queueItem(selectedRows[0], true, true);
			}
			return;
		}

		if (ev.getSource() == searchArtistItem) {
			// The search runs later on the event thread through invokeLater, and it reads
			// selectedRows at that time rather than at the click.
			Runnable openRun = new Runnable() {
				public final void run() {
					getMainWindow(SongPopupMenu.this).setSearchToTopTracks(selectedRows[0]);
				}
			};
			SwingUtilities.invokeLater(openRun);
			return;
		}

		if (ev.getSource() == playSimilarItem) {
			Runnable openRun = new Runnable() {
				public final void run() {
					getMainWindow(SongPopupMenu.this).showSimilarSongs((Song)selectedItems[0]);
				}
			};
			SwingUtilities.invokeLater(openRun);
			return;
		}
	}

	/**
	 * Returns the menu's MainWindow; the deferred runnables call it with SongPopupMenu.this.
	 */
	static MainWindow getMainWindow(SongPopupMenu menu) {
		return menu.mainWindow;
	}
}
