package dk.cyvatec.common;

import java.util.ArrayList;

/**
 * String replacement (replaceAll) and split utilities.
 */

public final class StringUtils {
        
  /**
   * Splits a string into an array of strings delimited by the specified string
   * value. Text after the last separator is the last piece.
   * 
   * @param value
   *            The value to split.
   * @param separator
   *            The string value to split by.
   * @return The value split by a string.
   */
  public static String[] split(String value, String separator) {
    // "a,b,c" split on "," gives {"a","b","c"}, and a value with no separator gives {value}.
    int length = separator.length();
    ArrayList splits = new ArrayList();
    int start = 0;
    int position = 0;

    while ((position = value.indexOf(separator, start)) != -1) {
      splits.add(value.substring(start, position));
      start = position + length;
    }
    splits.add(value.substring(start));

    return (String[]) splits.toArray(new String[0]);
  }
  
  /**
   * Replaces all occurrences of a string within another string.
   *
   * <p>The pattern is matched literally, not as a regular expression.
   *
   * @param inString The string to work with.
   * @param oldPattern The substring to replace.
   * @param newPattern The new value.
   */
  public static String replaceAll(String inString, String oldPattern,
                                  String newPattern) {

    StringBuffer str = new StringBuffer(inString);
    int pos = inString.indexOf(oldPattern);

    while (pos != -1) {
      str.replace(pos, pos + oldPattern.length(), newPattern);
      // Searching resumes after the inserted text, so a newPattern that contains oldPattern is not
      // replaced again: "a" with "a"→"aa" gives "aa".
      pos = str.toString().indexOf(oldPattern, pos + newPattern.length());
    }

    return str.toString();
  }

}
