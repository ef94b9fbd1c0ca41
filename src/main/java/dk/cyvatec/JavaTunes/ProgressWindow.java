/*
 * A borderless 400 by 40 window, centered by DialogUtils, that shows a progress bar with a text
 * message. As a ValueCallback it takes an Integer percentage and sets finished when the value is
 * exactly 100.
 */
package dk.cyvatec.JavaTunes;

import javax.swing.JProgressBar;
import javax.swing.JWindow;

import dk.cyvatec.common.ValueCallback;

public final class ProgressWindow extends JWindow implements ValueCallback {
	JProgressBar progressBar = new JProgressBar();
	public boolean finished = false;

	public ProgressWindow(String msg) {
		getContentPane().add(progressBar);

		progressBar.setStringPainted(true);
		progressBar.setString(msg);
		setSize(400, 40);
		DialogUtils.center(this);
		if  (AppConfig.javaVersionMajor >= 15) {
			setAlwaysOnTop(true);
		}
	}

	public final void setMessage(String msg) {
		progressBar.setString(msg);
	}

	public final void onValue(Object obj, String msg) {
		// obj must be an Integer, or the cast throws ClassCastException.
		int percent = ((Integer)obj).intValue();

		progressBar.setValue(percent);
		if (percent == 100) {
			finished = true;
		}
	}
}
