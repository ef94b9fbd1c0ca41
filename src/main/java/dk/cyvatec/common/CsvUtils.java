package dk.cyvatec.common;

import java.util.ArrayList;

/**
 * CSV parsing and joining utilities.
 *
 * <p>Handles quoted string fields correctly, including fields with embedded
 * commas and escaped quotes (double-quote convention).
 */

public final class CsvUtils {

  /**
   * readQuoted sets this to the index just after a field's closing quote. It is one static value
   * shared by every call.
   */
  private static int nextPos = 0;

  /**
   * Parses a CSV string with quoted fields into an array of unquoted
   * string values.  Handles fields containing embedded commas.
   *
   * @param commaSeparatedWithQuotes the CSV line to parse
   * @return array of unquoted field values
   */
  public static String[] parseQuotedFields(String commaSeparatedWithQuotes) {

    ArrayList list = new ArrayList();
    int start = 0;

    // Text before the first quote is ignored, and input without quotes gives an empty array.
    start = commaSeparatedWithQuotes.indexOf('\"');
    
    if (start == -1) {
    	return new String[0];
    } 
    
    String val;

    while (start > -1) {

      // Moves past the opening quote.
      start++;
      val = readQuoted(commaSeparatedWithQuotes, start);
      // The next field starts at the next quote at or after nextPos. Commas between fields are
      // never checked.
      start = commaSeparatedWithQuotes.indexOf('\"', nextPos);
      
      list.add(val);
    }
    
    String[] result = new String[list.size()];

    for(int cx = 0, l = result.length; cx < l; cx++) {
      result[cx] = (String)list.get(cx);
    }

    return result;
  }

  /**
   * Reads an quoted string value from a string beginning at a certain position.
   *
   * @param inString the input string
   * @param fromPosition position to start reading from
   * @return the unquoted value */
  private static String readQuoted(String inString, int fromPosition) {

    // Counts consecutive quotes. Two in a row add one literal quote, and a lone quote followed by
    // another character ends the field. From "a""b", this gives a"b, and nextPos is the index of
    // the comma.
    int quote = 0;
    int len = inString.length();
    char c;

    StringBuffer retValue = new StringBuffer();

    // Without a closing quote the rest of the input is consumed
    nextPos = len;

	  loop:
	  for(int cx = fromPosition; cx < len; cx++) {

	    c = inString.charAt(cx);

	    if (c == '\"') {
	      quote++;

	      if (quote == 2) {
	        quote = 0;
	        retValue.append('\"');
	      }

	    } else {

	      if (quote == 1) {
           nextPos = cx;
	        break loop;
	      }

	      retValue.append(c);
	    }

	  }

    return retValue.toString();
  }

  /**
   * Joins an array of strings with commas and double-quotes as field delimiters.
   *
   * @param strings array of strings to join
   * @return String
   */
  public static String joinQuoted(Object[] strings) {

    int len = strings.length;
    String val;

    StringBuffer retValue = new StringBuffer();

    char c;

    for (int cx = 0; cx < len; cx++) {

      val = (String) strings[cx];
      if (cx > 0) retValue.append(",");
      retValue.append("\"");


      for (int cy = 0; cy < val.length(); cy++) {

        c = val.charAt(cy);

        if (c == '\"') {
          // Doubles embedded quotes, so a"b is written as "a""b".
          retValue.append('\"' + "" + '\"');
        } else {
          retValue.append(c);
        }

      }

      retValue.append("\"");
    }

    return retValue.toString();
  }
  
	

}
