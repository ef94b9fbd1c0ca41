package dk.cyvatec.JavaTunes;

import java.util.Comparator;

/**
 * Orders songs by play count, most plays first.
 */
final class PlayCountComparator implements Comparator {

	public final int compare(Object o1, Object o2) {
		// o2 minus o1 gives descending order. For 5 and 3 plays the result is -2, so the song with
		// 5 plays sorts first.
		return ((Song)o2).plays - ((Song)o1).plays;
	}
}
