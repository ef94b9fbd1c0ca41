/*
 * Lets the user tick items in a list: the model's own JCheckBox objects are painted as the cells,
 * and a mouse press flips the state of the box under the pointer.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list of JCheckBox items; a click on an item toggles it.
 */
final class CheckBoxList extends JList {

	public CheckBoxList() {
		setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Every model element must be a JCheckBox, or this cast throws when the list
				// paints.
				return (JCheckBox)value;
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// This is -1 on an empty list.
				int index = locationToIndex(e.getPoint());
				if (index != -1) {
					JCheckBox box = (JCheckBox)getModel().getElementAt(index);
					box.setSelected(!box.isSelected());
					// Repaint is needed because the box only stamps the cell image and so cannot
					// redraw itself.
					repaint();
				}
			}
		});
	}
}
