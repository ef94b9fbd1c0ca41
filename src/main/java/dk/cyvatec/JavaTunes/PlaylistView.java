/*
 * List view that forwards mouse actions to the owning window. A press reports a selection change,
 * and a double click adds the selected songs to the play queue. activateSelection and
 * onPressAction route to the same two actions.
 */
package dk.cyvatec.JavaTunes;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ListModel;

final class PlaylistView extends BaseSongList {
	public MainWindow owner;

	public PlaylistView(MainWindow owner, ListModel model) {
    	super(model);
    	this.owner = owner;
    	
    	addMouseListener(new MouseAdapter() {
    		public void mousePressed(MouseEvent e) {
    			selectItem();
    		}
    		public void mouseClicked(MouseEvent e) {
    			if (e.getClickCount() > 1)
    				playItem();
    		}
    		});
	}

    public final void selectItem() {
    	owner.onSelectionChanged();
	}

	public final void playItem() {
		owner.addSelectedToQueue(this);
	}

	public final void activateSelection() {
		playItem();
	}
	
	public final void onPressAction() {
		selectItem();
	}	
}
