/*
 * A list over a playlist model that removes the selected rows when Delete is typed and then keeps
 * a nearby row selected.
 */
package dk.cyvatec.JavaTunes;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.text.Position;

final class PlaylistList extends JList implements KeyListener {

  /**
   * Constructor.
   * Listens to its own key events.
   */
  public PlaylistList(dk.cyvatec.common.ValueCallback listener, ListModel listModel) {
    super(listModel);
    addKeyListener(this);
  }

  public final void keyTyped(KeyEvent e) {
    char typedChar = e.getKeyChar();
    typedChar = Character.toLowerCase(typedChar);
    // The Delete key arrives in keyTyped as the DEL character, which lower-casing leaves
    // unchanged.
    if(typedChar == '\u007F') { //Remove selected
      removeSelected();
    }
  }

  public final void keyPressed(KeyEvent e) {}
  public final void keyReleased(KeyEvent e) {}

  public final int getNextMatch(String prefix,
                                             int startIndex, Position.Bias bias) {
    // Returning -1 turns off JList's jump to a row whose text starts with the typed characters.
    return -1;
  }

  /**
   * Remove selected songs
   */
  public final void removeSelected() {
    // The model must be an ItemListModel, or this cast throws.
    ItemListModel listModel = (ItemListModel)this.getModel();

    if(listModel.getSize() > 0) {
      int[] selected = this.getSelectedIndices();
      int firstSelected = this.getSelectedIndex();
      if(selected.length > 0) {
        listModel.removeIndices(selected);

        // The selection stays at the old first index, clamped to the new last row: with 5 rows,
        // removing rows 3 and 4 leaves 3 rows, so index 3 becomes 2.
        if(firstSelected > listModel.getSize() - 1) {
          firstSelected = listModel.getSize() - 1;
        }
        if(firstSelected >= 0) {
          this.setSelectedIndex(firstSelected);
          this.ensureIndexIsVisible(firstSelected);
        }
      }
    }
    if(listModel.getSize() == 0) { //Clear selection on remove last
      this.clearSelection();
    }
  }
}
