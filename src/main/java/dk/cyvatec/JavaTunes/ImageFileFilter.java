/*
 * Accepts a file name when, ignoring case, it ends in .jpg, .jpeg, .png or .gif; the directory
 * argument is not consulted.
 */
package dk.cyvatec.JavaTunes;

import java.io.File;
import java.io.FilenameFilter;

final class ImageFileFilter implements FilenameFilter {
	public final boolean accept(File dir, String name) {
		if (name.toLowerCase().endsWith(".jpg") ||
			name.toLowerCase().endsWith(".jpeg") ||
			name.toLowerCase().endsWith(".png") ||
			name.toLowerCase().endsWith(".gif")) {
			return true;
		}
		return false;
	}

}
