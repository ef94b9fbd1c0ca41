/*
 * Shows one text field for a local path or URL; pressing Enter disposes the dialog, and the caller
 * then reads the value through getPath. The static lastPath keeps the last non-blank entry across
 * instances, so the next dialog opens with it filled in and fully selected, and typing replaces
 * it.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Asks the user for a local path or remote url to open.
 */
public final class OpenFileDialog extends DialogBase implements KeyListener {
    /**
     * Shared by all instances; getPath sets it to null when the field holds only blanks.
     */
    private static String lastPath;
    JTextField pathField = new JTextField(50); //path/url

    public OpenFileDialog(Frame frame, boolean modal) {
        super(frame, modal);
        JLabel label = new JLabel("Opens any local or remote file");
        setTitle("Open file");

        pathField.addKeyListener(this);
        if (lastPath != null) { //last remembered path
            pathField.setText(lastPath);
            pathField.setSelectionStart(0);
            pathField.setSelectionEnd(lastPath.length());
        }
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(label);
        getContentPane().add(pathField);

        this.pack();
        DialogUtils.center(this);
    }

    /**
     * @return path specified by user
     */
    public final String getPath() {
        lastPath = null;
        // The text is trimmed, so "  /music/a.mp3 " gives "/music/a.mp3" and an all-blank field
        // gives null.
        if (pathField.getText().trim().length() > 0) {
            lastPath = pathField.getText().trim();
        }
        return lastPath;
    }

    protected final void close() {
        dispose();
    }

    public final void keyPressed(KeyEvent e) {    }

    public final void keyReleased(KeyEvent e) {    }

    /**
     * Enter arrives in keyTyped as '\n'; disposing leaves the field's text in place, so getPath
     * can still read it afterwards.
     */
    public final void keyTyped(KeyEvent e) { //Close when user hits enter
        char c = Character.toLowerCase(e.getKeyChar());
        if (c == '\n')
            this.dispose();
    }
}
