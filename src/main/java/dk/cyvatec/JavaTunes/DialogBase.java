/*
 * Gives every dialog subclass one way to close: the title bar close button and the Escape key both
 * call the abstract close(), which each subclass supplies. JDialog builds its root pane through
 * createRootPane while its own constructor runs, so this setup is in place before any subclass
 * constructor body runs.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Basic dialog functionality used by all dialogs.
 * - Escape to close
 * - Default title bar buttons behavior setup
 */
public abstract class DialogBase extends JDialog {
    public DialogBase() {
        this(null, false);
    }

    public DialogBase(Frame frame, boolean modal) {
        this(frame, null, modal);
    }

    public DialogBase(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
    }

    /**
     * With the default close turned off, the window stays open until close() handles it, so each
     * subclass decides what closing means.
     */
    protected JRootPane createRootPane() {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        };

        JRootPane rootPane = new JRootPane();
        // The stroke fires on key release, and WHEN_IN_FOCUSED_WINDOW makes Escape work whichever
        // child component has focus.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0 , true);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
    
    protected abstract void close();
}
