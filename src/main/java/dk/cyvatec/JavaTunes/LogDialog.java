/*
 * A modal dialog showing a read-only copy of the log buffer as it stood when the dialog was built;
 * later log lines do not appear.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class LogDialog extends DialogBase {

  JTextArea logArea = new JTextArea(30, 50);

  public LogDialog(Frame frame) {
    super(frame, true);
    logArea.setEditable(false);
    //Copy current log from buffer
    logArea.setText(dk.cyvatec.common.Log.logBuffer.toString());
    JScrollPane scrollPane = new JScrollPane(logArea);
    this.getContentPane().add(scrollPane, "First");
    this.pack();
    setTitle("Log");
    DialogUtils.center(this);
  }

  protected final void close() { this.dispose(); }
}
