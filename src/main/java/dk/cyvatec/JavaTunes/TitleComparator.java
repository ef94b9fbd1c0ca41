package dk.cyvatec.JavaTunes;

import java.util.Comparator;

final class TitleComparator implements Comparator {

  /**
   * Constructor
   */
  public TitleComparator() {
  }

  /**
   * Compares the artists of two songs, ignoring case
   */
  public final int compare(Object o1, Object o2) {
    // Orders by artist only, ignoring case. A null artist throws NullPointerException.
    String comp1 = ((Song)o1).artist.toLowerCase();
    String comp2 = ((Song)o2).artist.toLowerCase();
    return comp1.compareTo(comp2);
  }
}
