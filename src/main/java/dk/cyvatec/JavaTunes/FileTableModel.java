/*
 * Shows a list of SongPair objects as a two-column Swing table with one row per pair. Column 0
 * holds the file name of the pair's first song and column 1 the file name of its second.
 */
package dk.cyvatec.JavaTunes;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

final class FileTableModel extends AbstractTableModel {
	private String[] columnNames = { "File 1", "File 2"};
	/**
	 * This is the caller's list itself, not a copy. Only addItem fires a table event; removeItem
	 * and clear fire none.
	 */
	private Vector items;
	
	public FileTableModel(Vector vec) {
		items = vec;
	}
	public final int getColumnCount() { return columnNames.length;}
	public final String getColumnName(int col) {return columnNames[col];}
	public final int getRowCount() { return items.size(); }
	public final SongPair getItem(int index) {
		return (SongPair)items.get(index);
	}
	public final void removeItem(SongPair item) {
		items.remove(item);
	}
	public final void clear() {
		items.clear();
	}
	public final void addItem(SongPair item) {
		items.add(item);
		// The new row is the last index, so with three items after adding, row 2 alone is reported
		// as inserted.
		fireTableRowsInserted(items.size() - 1, items.size() - 1);
	}
	/**
	 * Any column other than 0 returns the second song's file name.
	 */
	public final Object getValueAt(int row, int col) {
		SongPair pair = (SongPair)items.get(row);
		
		if (col == 0) {
			return pair.first.getFileName();
		} else {
			return pair.second.getFileName();
		}
	}
}
