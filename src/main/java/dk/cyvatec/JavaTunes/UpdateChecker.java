package dk.cyvatec.JavaTunes;

import java.io.InputStream;

import javax.swing.JOptionPane;

import dk.cyvatec.common.Log;

/**
 * Reads the newest published version from the project's website and tells the user when it is
 * newer than this one. Runs once; a failure is only logged.
 */
final class UpdateChecker extends Thread {
	private static UpdateChecker instance;
	public static String website = "http://www.tunesdev.example/projects/javatunes";

	/**
	 * The thread is created once, and a Thread can be started only once, so a second start throws.
	 */
	public static UpdateChecker getInstance() {
		if (instance == null) {
			instance = new UpdateChecker();
		}
		return instance;
	}

	public final void run() {
		try {
			HttpClient client = new HttpClient(10);
			InputStream in = client.openStream(website + "/version.txt");
			if (in == null) {
				Log.log("Update check: " + client.error);
				return;
			}
			String[] lines = HttpClient.readLines(in, "UTF-8");
			in.close();
			// Only the first line is read. An empty reply throws, and the catch logs it.
			String latest = lines[0].trim();
			// Versions compare as decimals, so "1.10" reads as 1.1 and counts as below "1.9".
			if (Double.parseDouble(latest) > Double.parseDouble(AppConfig.version)) {
				JOptionPane.showMessageDialog(null, "A new version of " + AppConfig.appName + " (" + latest
						+ ") is available at\n" + website, AppConfig.appName, JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			Log.log("Update check: " + e);
		}
	}
}
