package dk.cyvatec.JavaTunes;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The progress table of the Load Songs dialog: one row per report of the scanner, in its order,
 * and a status line.
 */
final class SongTable extends JPanel {
	/**
	 * There are twelve columns in the order addRow takes its arguments, and no rows at first.
	 */
	DefaultTableModel model = new DefaultTableModel(new Object[] { "ID3v1", "ID3v2", "FLAC",
			"Ogg", "Unread", "Folder", "Added", "Updated", "Covers", "Scanned", "Songs/s", "CDG" }, 0);
	JTable table = new JTable(model);
	JLabel statusLabel = new JLabel(" ");

	public SongTable() {
		super(new BorderLayout());
		// The table is disabled, so rows can be neither selected nor edited.
		table.setEnabled(false);
		// Column 5 is Folder, the widest.
		table.getColumnModel().getColumn(5).setPreferredWidth(250);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(760, 160));
		add(scrollPane, BorderLayout.CENTER);
		add(statusLabel, BorderLayout.SOUTH);
	}

	public final void addRow(String id3v1, String id3v2, String flac, String ogg, String unread,
			String folder, String added, String updated, String covers, String scanned,
			String speed, String cdg) {
		final Object[] row = { id3v1, id3v2, flac, ogg, unread, folder, added, updated, covers,
				scanned, speed, cdg };
		// This may be called from the scanning thread. Rows are added on the event thread in call
		// order, since invokeLater runs tasks in order.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				model.addRow(row);
				// This keeps the newest row in view.
				table.scrollRectToVisible(table.getCellRect(model.getRowCount() - 1, 0, true));
			}
		});
	}

	/**
	 * Shown when the scan is over, with the number of songs removed from the library.
	 */
	public final void setStatus(final String removed) {
		// This is safe to call off the event thread, for the same reason as addRow.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusLabel.setText("Done. Removed songs: " + removed);
			}
		});
	}
}
