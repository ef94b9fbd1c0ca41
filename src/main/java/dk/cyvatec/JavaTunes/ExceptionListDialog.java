package dk.cyvatec.JavaTunes;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import dk.cyvatec.common.CsvUtils;

/**
 * Select exeptions from any autodj queue selection (up until now only a random option),
 * so that songs from those genres are never chosen
 */
public final class ExceptionListDialog extends DialogBase implements ActionListener {
    CheckBoxList genreList = new CheckBoxList(); //Used for displaying a list with checkboxes
    JScrollPane listScroll;
    private boolean allSelected;

    JButton saveButton = new JButton("Save");
    JButton selectAllButton = new JButton("Select All");
    JButton cancelButton = new JButton("Cancel");
    int dialogWidth, dialogHeight;

    /**
     * Create dialog and fill with genres from library
     *
     * @param frame owner frame
     * @param modal if the dialog should be modal
     * @param genres all distinct genres from library
     */
    public ExceptionListDialog(Frame frame, boolean modal, Object[] genres) {
        super(frame, modal);

        AppConfig appConfig = new AppConfig();
        
        allSelected = true;

        //Set window
        dialogWidth = 400;
        dialogHeight = 500;
        // Without a layout manager all components use the absolute bounds below, sized for the
        // fixed 400 by 500 dialog.
        getContentPane().setLayout(null);//do not use any layout manager
        this.setSize(dialogWidth, dialogHeight);

        //Set list and buttons
        listScroll = new JScrollPane(genreList);
        listScroll.setBounds(20, 20, dialogWidth - 40, dialogHeight - 120);
        saveButton.setBounds(30, dialogHeight - 80, 110, 22);
        selectAllButton.setBounds(30 + 115, dialogHeight - 80, 110, 22);
        cancelButton.setBounds(260, dialogHeight - 80, 110, 22);

        //Add components
        getContentPane().add(saveButton);
        getContentPane().add(selectAllButton);
        getContentPane().add(cancelButton);
        getContentPane().add(listScroll);
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);
        selectAllButton.addActionListener(this);
        DialogUtils.center(this);

        this.setTitle("Playing Random - Exception List");
        this.setResizable(false);

        //Select tags that are saved in settings
        String genreProperty = Settings.getString("ExceptGenres");
        if (genreProperty == null) genreProperty = "";

        Vector data = new Vector();

        String[] exceptionGenres = CsvUtils.parseQuotedFields(genreProperty);

        // Index 0 of genres is expected to be the empty genre and is never listed.
        for (int i=1; i < genres.length; i++) { //skip "" at index 0
            boolean selected = false;
            for (int j=0; j < exceptionGenres.length; j++) {
                // Saved exceptions match genres ignoring case.
                if (exceptionGenres[j].compareToIgnoreCase((String) genres[i]) == 0)
                    selected = true;
            }

            JCheckBox checkBox = new JCheckBox((String) genres[i]);
            checkBox.setSelected(selected);
            data.add(checkBox);
        }
        genreList.setListData(data.toArray());
    }

    protected final void close() {
        dispose();
    }

    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == saveButton) { //build and save exception list to settings
            ListModel model = genreList.getModel();
            ArrayList exceptionGenres = new ArrayList();
            for (int i=0; i < model.getSize(); i++) {
                JCheckBox box = (JCheckBox) model.getElementAt(i);
                if (box.isSelected())
                    exceptionGenres.add(box.getText());
            }
            // Only checked genres are saved, in list order, replacing the earlier list.
            Settings.setString("ExceptGenres", CsvUtils.joinQuoted(exceptionGenres.toArray()));
            close();
        }
        else if (e.getSource() == selectAllButton) { //all on or off
            // The label shows the next action after this click, and allSelected flips in step.
            selectAllButton.setText(allSelected ? "Deselect All" : "Select All");

            ListModel model = genreList.getModel();
            for (int i=0; i < model.getSize(); i++) {
                JCheckBox box = (JCheckBox) model.getElementAt(i);
                box.setSelected(allSelected);
            }
            allSelected = !allSelected;
            genreList.repaint();
        }
        else if (e.getSource() == cancelButton) {
            close();
        }
    }
}
