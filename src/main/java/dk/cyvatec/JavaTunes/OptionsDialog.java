/*
 * Edits the stored application settings in one modal dialog. The constructor builds the layout,
 * then loadSettings copies each Settings key into its check box or text field; Save writes every
 * field back under the same keys through saveSettings and closes, while Cancel closes without
 * writing. The Last.fm credentials pass through Settings.decrypt when loaded and Settings.encrypt
 * when saved. The file association button is only shown on Windows and reports its result in a
 * message box.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import dk.cyvatec.common.Log;

/**
 * Settings
 */
public final class OptionsDialog extends DialogBase implements ActionListener {
    
    /**
     * Each check box maps to one boolean Settings key in both loadSettings and saveSettings; a new
     * option needs a line in each, under the same key.
     */
    JCheckBox shuffleBox = new JCheckBox("Shuffle songs when queue is empty");
    JCheckBox albumCoversBox = new JCheckBox("Display album covers");
    JCheckBox hideKaraokeBox = new JCheckBox("Hide karaoke tab (needs restart)");
    JCheckBox reReadTagsBox = new JCheckBox("Always reread tags on drag and drop");
    JCheckBox fixEncodingBox = new JCheckBox("Fix ISO-8859-1 ID3 tags with UTF-8 characters");
    
    JCheckBox googleCoverBox = new JCheckBox(" . . Load Cover from Google");
    JCheckBox volumeControlBox = new JCheckBox("Volume control (needs restart)");

    /**
     * These fields are stored as the raw text typed, with no number or charset check in this
     * class.
     */
    JTextField soundBufferField = new JTextField();
    JTextField queueMaxField = new JTextField();
    JTextField fontSizeField = new JTextField();
    JTextField id3v1CharsetField = new JTextField(10);
    JTextField id3v2CharsetField = new JTextField(10);
    JTextField lastFmUserField = new JTextField();
    JPasswordField lastFmPasswordField = new JPasswordField();

    JButton saveButton = new JButton("Save");
    JButton associateButton = new JButton("Do It!");
    JButton cancelButton = new JButton("Cancel");

    public OptionsDialog(Frame frame) {
        super(frame, true);
        setTitle("Options");
        setResizable(false);
        
        JPanel queuePanel = DialogUtils.labelled("Max songs in queue (0 meaning no limit)", queueMaxField);
        JPanel fontPanel = DialogUtils.labelled("Font size (needs restart)", fontSizeField);
        JPanel soundPanel = DialogUtils.labelled("Sound buffer", soundBufferField);
        JPanel id3v1Panel = DialogUtils.labelled("Default id3v1 charset (needs restart)", id3v1CharsetField);
        JPanel id3v2Panel = DialogUtils.labelled("Default id3v2 charset (needs restart)", id3v2CharsetField);
        JPanel associatePanel = DialogUtils.labelled("Associate .mp3 .ogg .flac .fla .m3u .pls to JavaTunes", associateButton);
        JPanel userPanel = DialogUtils.labelled("Last.fm Username", lastFmUserField);
        JPanel passwordPanel = DialogUtils.labelled("Last.fm Password", lastFmPasswordField);

        JPanel optionsPanel = new JPanel();
        
        // Zero rows and one column stack every added component in its own row of equal height, so
        // the grid grows with each add.
        optionsPanel.setLayout(new GridLayout(0,1));
        optionsPanel.add(shuffleBox);
        optionsPanel.add(albumCoversBox);
        optionsPanel.add(googleCoverBox);
        optionsPanel.add(hideKaraokeBox);
        optionsPanel.add(fixEncodingBox);
        optionsPanel.add(reReadTagsBox);
        optionsPanel.add(volumeControlBox);
        // In a GridLayout the spacer takes a full row, leaving a blank row between the check boxes
        // and the labelled fields.
        optionsPanel.add(Box.createRigidArea(new Dimension(0, 3)));
        optionsPanel.add(queuePanel);
        optionsPanel.add(fontPanel);
        optionsPanel.add(soundPanel);
        optionsPanel.add(id3v1Panel);
        optionsPanel.add(id3v2Panel);
        optionsPanel.add(userPanel);
        optionsPanel.add(passwordPanel);
        // On other systems the panel is never added, so the association button cannot be reached
        // there.
        if (AppConfig.isWindows)
            optionsPanel.add(associatePanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        DialogUtils.setFixedSize(associateButton, 80, 22);
        DialogUtils.setFixedSize(saveButton, 80, 22);
        DialogUtils.setFixedSize(cancelButton, 80, 22);
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(optionsPanel);
        panel.add(buttonPanel);
        getContentPane().add(panel);

        associateButton.addActionListener(this);
        saveButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // Packing runs before centering so the dialog already has its final size when placed.
        this.pack();
        DialogUtils.center(this);

        // Fields are filled after pack, so the dialog size comes from the empty layout and does
        // not grow to fit long stored values.
        loadSettings();
    }

    private void loadSettings() {
        // VolumeControl defaults to true when nothing is stored; every other boolean key here
        // defaults to false.
        volumeControlBox.setSelected(Settings.getBoolean("VolumeControl", true));
        googleCoverBox.setSelected(Settings.getBoolean("CoverFromGoogle", false));

        shuffleBox.setSelected(Settings.getBoolean("PlayRandom", false));
        albumCoversBox.setSelected(Settings.getBoolean("ShowAlbumCover", false));
        hideKaraokeBox.setSelected(Settings.getBoolean("HideKaraokeTab", false));
        reReadTagsBox.setSelected(Settings.getBoolean("ReReadTagsOnDragAndDrop", false));

        fixEncodingBox.setSelected(Settings.getBoolean("FixErrorInTextEncoding", false));
        queueMaxField.setText(Settings.getString("QueueMaxSize"));
        fontSizeField.setText(Settings.getString("FontSize"));
        soundBufferField.setText(Settings.getString("SoundBuffer"));
        // With no stored value the field shows Settings.defaultCharset, so the first save writes
        // that default explicitly under the key.
        id3v1CharsetField.setText(Settings.getStringOrDefault("Id3v1DefaultCharset", Settings.defaultCharset));
        id3v2CharsetField.setText(Settings.getStringOrDefault("Id3v2DefaultCharset", Settings.defaultCharset));

        // Both credentials share one try: if decrypting either fails, neither field is filled and
        // the error is only logged.
        try {
            String username = Settings.decrypt(Settings.getString("LastFmUsername"));
            String password = Settings.decrypt(Settings.getString("LastFmPassword"));
            lastFmUserField.setText(username);
            lastFmPasswordField.setText(password);
        } catch (Exception ex) {
            Log.log("ex: " + ex);
        }
    }

    /**
     * Save all settings
     */
    private void saveSettings() {
        Settings.setBoolean("VolumeControl", volumeControlBox.isSelected());
        Settings.setBoolean("CoverFromGoogle", googleCoverBox.isSelected());

        Settings.setBoolean("PlayRandom", shuffleBox.isSelected());
        Settings.setBoolean("ShowAlbumCover", albumCoversBox.isSelected());
        Settings.setBoolean("HideKaraokeTab", hideKaraokeBox.isSelected());
        Settings.setBoolean("ReReadTagsOnDragAndDrop", reReadTagsBox.isSelected());
        Settings.setBoolean("FixErrorInTextEncoding", fixEncodingBox.isSelected());


        // Text is saved exactly as typed, including an empty field.
        Settings.setString("QueueMaxSize", queueMaxField.getText());
        Settings.setString("FontSize", fontSizeField.getText());
        Settings.setString("SoundBuffer", soundBufferField.getText());
        Settings.setString("Id3v1DefaultCharset", id3v1CharsetField.getText());
        Settings.setString("Id3v2DefaultCharset", id3v2CharsetField.getText());
        // If encrypting fails, the error is logged and the stored credentials keep their old
        // values, while the settings above are already written.
        try {
            String username = Settings.encrypt(lastFmUserField.getText());
            // getPassword returns a char array, which is turned into a String before encrypt.
            String password = Settings.encrypt(new String(lastFmPasswordField.getPassword()));
            Settings.setString("LastFmUsername", username);
            Settings.setString("LastFmPassword", password);
        } catch (Exception ex) {
            Log.log("ex: " + ex);
        }

    }

    protected final void close() {
        dispose();
    }

    public final void actionPerformed(ActionEvent e) {
        // Each event comes from a single button, so at most one of these separate checks matches.
        if (e.getSource() == cancelButton)
            close();
        if (e.getSource() == saveButton) {
            saveSettings();
            close();
        }
        if (e.getSource() == associateButton) {
            String msg;
            // The message box shows either way and the dialog stays open after associating.
            if (FileAssociation.associate())
                msg = "Succes";
            else
                msg = "Error";

            JOptionPane.showMessageDialog(this, msg, "Associate", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
