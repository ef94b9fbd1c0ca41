package dk.cyvatec.JavaTunes;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListModel;

final class PlaylistList2 extends BaseSongList { 
    
	public MainWindow controller;
	final SongPopupMenu popupMenu;
	
	/**
	 * constructor
	 * @param controller
	 * @param model
	 */
	public PlaylistList2(MainWindow controller, ListModel model) {
		super(model);
	
		this.controller = controller;
		popupMenu = new SongPopupMenu(controller);
		
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) { handlePress(); }
			public void mouseClicked(MouseEvent evt) {
				// Right button: build and show the context menu.
				if ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
					PlaylistList2 list = (PlaylistList2)evt.getComponent();
					int[] selection = list.getSelectedIndices();
					
					// check if selected if right-clicked
					int pos = list.locationToIndex(evt.getPoint());
					boolean selected = false;
					for (int j=0; j < selection.length; j++) {
						if (selection[j] == pos) { 
							selected = true;
						}
					}
					
					// set values for popup, when item right-clicked is not present
					Object[] objects = list.getSelectedValues();
					// With zero or one selected item, the popup acts on the clicked row. A
					// multi-selection is kept as is.
					if (objects.length == 1 || objects.length == 0) {
						if (pos > -1) {
							objects = new Object[] {  list.getModel().getElementAt(pos) };
						}
					}
					popupMenu.selectedItems = objects;
					// reset selection when right click on non-selection and
					// set selected row the same as selection
					if (!selected) {
						list.setSelectedIndex(pos);
						popupMenu.selectedRows = new int[] { pos };
					} else {
						popupMenu.selectedRows = selection;
					}
					popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
				// A double-click with any button queues the selection.
				if (evt.getClickCount() > 1) {
					playSelection();
				}
			}});
	}
	
	/**
	 * mouse is pressed
	 */
	public final void handlePress() {
		controller.onSelectionChanged();
	}
	
	/**
	 * ENTER was pressed, or mouse double-click
	 *
	 */
	public final void playSelection() {
		controller.addSelectedToQueue(this);
	}

	/**
	 * Remove the seleced item
	 */
	public final void removeSelection() {
		// Read before removal. If the last row went, index equals the new size and steps back,
		// e.g. 5 rows, last removed: size 4, index 4 → 3.
		int index = getMinSelectionIndex();
		controller.removeSelectedSongs();
		
		setSelectedIndex(index);
		int sz = model.getSize();
		if (sz > 0) {
			if (index == sz) { index--; }
			this.setSelectedIndex(index);
			this.ensureIndexIsVisible(index);
		}
	}

	/**
	 * Press ENTER
	 *
	 */
	public final void activateSelection() {
		playSelection();	
	}
	
	/**
	 * press mouse button
	 *
	 */
	public final void onPressAction() {
		handlePress();
	}
}
