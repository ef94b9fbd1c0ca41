package dk.cyvatec.JavaTunes;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Sizing and placing helpers for the windows and dialogs.
 */
final class DialogUtils {

	/**
	 * Centers the window on the screen and returns the screen size.
	 */
	public static Dimension center(Window window) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = window.getSize();
		// A 1920 by 1080 screen and a 700 by 400 window give a location of 610, 340. Call this
		// after the window has its size.
		window.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
		return screen;
	}

	public static void setHeight(JComponent component, int height) {
		// The current preferred width is read before the size is fixed and kept.
		setFixedSize(component, component.getPreferredSize().width, height);
	}

	/**
	 * Preferred, minimum and maximum are all the same, so layouts that honour them neither stretch
	 * nor shrink the component.
	 */
	public static void setFixedSize(JComponent component, int width, int height) {
		Dimension size = new Dimension(width, height);
		component.setPreferredSize(size);
		component.setMinimumSize(size);
		component.setMaximumSize(size);
	}

	/**
	 * A label with the component beside it.
	 */
	public static JPanel labelled(String text, JComponent component) {
		// GridLayout gives the label and the component equal halves, 10 pixels apart.
		JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
		panel.add(new JLabel(text));
		panel.add(component);
		return panel;
	}
}
