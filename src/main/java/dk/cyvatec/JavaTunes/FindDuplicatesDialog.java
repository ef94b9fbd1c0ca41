/*
 * Starts a background thread that runs a SongLibrary scan in MD5 mode behind a progress window and
 * waits for it to finish. It then groups songs by the mediaInfo text and pairs them. Rows are
 * added to the table on the Swing thread. Moving a file removes its song from the library and
 * every row naming it, and closing the dialog refreshes the main window's filters only after a
 * move.
 */
package dk.cyvatec.JavaTunes;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import dk.cyvatec.common.Log;

/**
 * Lists the songs whose audio fingerprints are equal, in pairs, and moves a chosen file of a pair
 * into the deleted folder.
 */
final class FindDuplicatesDialog extends DialogBase implements ActionListener, Runnable {
	/**
	 * Filled only through invokeLater, so the table model is changed on the Swing thread alone.
	 */
	FileTableModel model = new FileTableModel(new Vector());
	JTable table = new JTable(model);
	JButton moveFirstButton = new JButton("Move File 1");
	JButton moveSecondButton = new JButton("Move File 2");
	JButton closeButton = new JButton("Close");
	/**
	 * Set on the Swing thread once the last row has been queued and the title shows the count.
	 */
	public boolean done = false;
	/**
	 * Tells close whether the main window's lists need refreshing.
	 */
	private boolean moved = false;

	public FindDuplicatesDialog(Frame frame) {
		super(frame, true);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(moveFirstButton);
		buttonPanel.add(moveSecondButton);
		buttonPanel.add(closeButton);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		moveFirstButton.addActionListener(this);
		moveSecondButton.addActionListener(this);
		closeButton.addActionListener(this);
		setSize(700, 400);
		DialogUtils.center(this);
		setTitle("Find Duplicates");
		// The scan runs off the Swing thread, so the dialog can open and paint while it works.
		new Thread(this).start();
	}

	/**
	 * Fingerprints the library with a progress window, then lists each pair of equal fingerprints.
	 */
	public final void run() {
		ProgressWindow progressWindow = new ProgressWindow("Calculating MD5...");
		progressWindow.setVisible(true);
		SongLibrary songLibrary = new SongLibrary();
		songLibrary.setPriority(Thread.MIN_PRIORITY);
		songLibrary.listener = progressWindow;
		songLibrary.mode = "MD5";
		songLibrary.start();
		// Polls every 100 ms until the scan flags done.
		while (!songLibrary.done) {
			try { Thread.sleep(100); } catch (Exception ignored) {}
		}
		progressWindow.dispose();

		HashMap firstByFingerprint = new HashMap();
		// These shared static lists are replaced here, so anything else reading SongList sees the
		// freshly scanned library afterwards.
		SongList.songs = SongLibrary.songs;
		SongList.otherSongs = SongLibrary.karaokeSongs;
		for (int i = 0, len = SongList.size(); i < len; ++i) {
			Song song = SongList.getSong(i);
			// Songs with no fingerprint are never paired.
			if (song.mediaInfo == null || song.mediaInfo.equals("")) continue;
			// Each later match is paired with the first song that had the fingerprint. For three
			// equal songs A, B and C, this gives the pairs (A,B) and (A,C), but not (B,C).
			Song first = (Song)firstByFingerprint.get(song.mediaInfo);
			if (first == null) {
				firstByFingerprint.put(song.mediaInfo, song);
			} else {
				final SongPair pair = new SongPair(first, song);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						model.addItem(pair);
					}
				});
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setTitle("Find Duplicates - " + model.getRowCount() + " pairs");
				done = true;
			}
		});
	}

	/**
	 * Moves the first or second file of the selected pair into the deleted folder and drops its
	 * song from the library and its rows from the table.
	 */
	final void moveSelected(boolean first) {
		int row = table.getSelectedRow();
		// Nothing happens when no row is selected.
		if (row < 0) return;
		SongPair pair = model.getItem(row);
		Song song = first ? pair.first : pair.second;
		File file = new File(song.filePath);
		try {
			new File(AppConfig.deletedDir).mkdirs();
			// Without a replace option, Files.move throws if a file of that name is already in the
			// deleted folder. It then goes to the catch, and the library and table stay as they
			// were.
			Files.move(file.toPath(), new File(AppConfig.deletedDir, file.getName()).toPath());
		} catch (Exception e) {
			Log.logException(e);
			JOptionPane.showMessageDialog(this, "Could not move " + song.filePath + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		SongLibrary.removeSong(song);
		// The loop walks backwards so that removing a row does not shift the rows still to be
		// checked.
		for (int i = model.getRowCount() - 1; i >= 0; --i) {
			SongPair p = model.getItem(i);
			if (p.first == song || p.second == song) model.removeItem(p);
		}
		model.fireTableDataChanged();
		moved = true;
	}

	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == moveFirstButton) {
			moveSelected(true);
		} else if (e.getSource() == moveSecondButton) {
			moveSelected(false);
		} else if (e.getSource() == closeButton) {
			close();
		}
	}

	protected final void close() {
		dispose();
		// The owner is cast to MainWindow, so this dialog must be created with that window as its
		// frame.
		if (moved) ((MainWindow)getOwner()).refreshFilters(null, null);
	}
}
