/*
 * Appends every message to an in-memory buffer and also writes it either to a file or to standard
 * output; error variants start the message on a new line.
 */
package dk.cyvatec.common;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Simple logging utilities.
 *
 */
public final class Log {

  /**
   * Keeps all the text ever written, with the same newline prefixes as the output.
   */
  public static StringBuffer logBuffer = new StringBuffer();

  /**
   * When true, each write opens logPath in append mode and closes it again. A failing write is
   * dropped silently, and the text then remains only in logBuffer.
   */
  public static boolean toFile = false;
  public static String logPath;

    public static void log(String s) {
        write(s, false);
    }

    public static void logError(String s) {
        write(s, true);
    }

    public static void logWithException(String s, Exception x) {
        write(s, true);
        logException(x);
    }
  
	public static void logException(Exception x) {
		StringWriter sw = new StringWriter();

		x.printStackTrace(new PrintWriter(sw));
		write(sw.toString(), true);
	}
    
    private static void write(String s, boolean err) {
        // add to log buffer
        if (err) {
            logBuffer.append("\n" + s);
        } else {
            logBuffer.append(s);
        }

        if (toFile) {
            // append to log file
            try {
                BufferedWriter out = new BufferedWriter(new FileWriter(logPath, true),8192);
                if (err) {
                    out.write("\n");
                }
                out.write(s);
            
				out.flush();
                out.close();
            } catch (Exception e) {}
        } else {
			if (err) {
				System.out.print("\n" + s);
			} else {
				System.out.print(s);
			}

			System.out.flush();
        }
    }

}
