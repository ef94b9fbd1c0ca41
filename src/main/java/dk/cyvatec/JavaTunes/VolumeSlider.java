/*
 * Progress bar used as a volume control. Pressing or dragging maps the mouse position to a value
 * from 0 to 100, shows it in the bar's text and passes it to the listener tagged "volume".
 * setVolume on its own only updates the display, so the initial 100 is never reported.
 */
package dk.cyvatec.JavaTunes;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JProgressBar;

import dk.cyvatec.common.ValueCallback;

final class VolumeSlider extends JProgressBar implements MouseListener, MouseMotionListener {
	ValueCallback listener;
	private boolean horizontal = true;

	public VolumeSlider(ValueCallback listener) {
		super();
		this.listener = listener;
		addMouseListener(this);
		addMouseMotionListener(this);
		setMinimumSize(getPreferredSize());
	    setVolume(100);
	}

	public final void mouseMoved(MouseEvent arg0) { }

	public final void mouseClicked(MouseEvent arg0) { }

	public final void mouseEntered(MouseEvent arg0) { }

	public final void mouseExited(MouseEvent arg0) { }

	public final void mouseReleased(MouseEvent arg0) { }

	public final void setVertical() {
		horizontal = false;
		setOrientation(VERTICAL);
	}

	/**
	 * Dragging repeats the press handling, so the value follows the pointer.
	 */
	public final void mouseDragged(MouseEvent e) {
		mousePressed(e);
	}

	public final void mousePressed(MouseEvent e) {
		int max = 0, pos = 0;

		if (horizontal) {
			max = getWidth();
			pos = e.getX();
		}
		else {
			max = getHeight();
			// Vertical bars measure from the bottom: height 120 and y 30 give pos 90, which maps
			// to 75.
			pos = max - e.getY();
		}
	    // Example: width 200 and pos 50 give 25. Drags past either end clamp to 0..100.
	    int i = (int)(((double)pos / max) * 100);
	    if (i < 0)
	      i = 0;
	    if (i > 100)
	      i = 100;

	    setVolume(i);
	    listener.onValue(new Integer(i), "volume");
	  }

	  /**
	   * Clamps to 0..100 and updates both the value and the label, without notifying the listener.
	   */
	  public final void setVolume(int value) {
	    if (value < 0)
	      value = 0;
	    if (value > 100)
	      value = 100;
	    setString("Volume (" + value + "%)");
	    setValue(value);
	  }

	  public final int getVolume() {
	    return getValue();
	  }


	}
