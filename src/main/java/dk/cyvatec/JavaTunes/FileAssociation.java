/*
 * Builds a javaw command line from the running JVM's home and class path, then sets it as one file
 * type and maps each extension to that type, stopping at the first command that exits non-zero.
 */
package dk.cyvatec.JavaTunes;

import dk.cyvatec.common.Log;

/**
 * Windows only: registers the player for its file types with the system's assoc and ftype
 * commands.
 */
final class FileAssociation {
	private static final String[] extensions = {".mp3", ".ogg", ".flac", ".fla", ".m3u", ".pls"};

	public static boolean associate() {
		String command = "\"" + System.getProperty("java.home") + "\\bin\\javaw.exe\" -cp \"" + System.getProperty("java.class.path")
			+ "\" " + JavaTunes.class.getName() + " \"%1\"";
		try {
			// The type must exist before any extension is mapped to it.
			if (!run("ftype JavaTunes.File=" + command)) return false;
			for (int i = 0; i < extensions.length; i++) {
				// Earlier mappings stay in place when a later one fails.
				if (!run("assoc " + extensions[i] + "=JavaTunes.File")) return false;
			}
			return true;
		} catch (Exception e) {
			Log.logException(e);
			return false;
		}
	}

	private static boolean run(String command) throws Exception {
		Process process = Runtime.getRuntime().exec("cmd /c " + command);
		return process.waitFor() == 0;
	}
}
