/*
 * Swing dialog for choosing music directories and running a SongScanner over them. Chosen
 * directories are stored in the "SongPath" setting as a quoted list and reloaded when the dialog
 * opens; Start stays disabled until such a list exists. Start launches the scanner as a thread
 * configured from the three checkboxes. The scanner reports back through onValue: a row becomes a
 * table row, and a message under key "end" shows the status and restores the buttons. Stop and
 * Close end a scan only by clearing the scanner's running flag.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import dk.cyvatec.common.CsvUtils;
import dk.cyvatec.common.ValueCallback;
import dk.cyvatec.tagreader.SongScanner;

public final class LoadSongsDialog extends DialogBase 
implements ActionListener, ValueCallback
{

	/**
	 * Written by the button handlers and, through onValue and resetButtons, from the scanner's
	 * callback; volatile makes each write visible to the other thread.
	 */
	private volatile SongScanner tagReaderThread;

	SongTable songTable = new SongTable();
	JPanel optionsPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	JButton startButton = new JButton("Start");
	JButton stopButton = new JButton("Stop");
	JButton browseButton= new JButton("Browse");
	JButton closeButton = new JButton("Close");
	JCheckBox removeDeletedBox = new JCheckBox("Remove deleted files");
	JCheckBox searchNewBox = new JCheckBox("Search for new files");
	JCheckBox rereadTagsBox = new JCheckBox("Reread Tags");
	public boolean startRequested = false;
	/**
	 * Directories to scan; stays null until a SongPath setting is loaded or chosen.
	 */
	File[] selectedFiles = null;
	
	/**
	 * constructor
	 *
	 */
	public LoadSongsDialog(Frame frame, boolean modal) {
		super(frame, modal);
		
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
		optionsPanel.add(removeDeletedBox);
		optionsPanel.add(searchNewBox);
		optionsPanel.add(rereadTagsBox);
		removeDeletedBox.setSelected(false);
		searchNewBox.setSelected(true);
		rereadTagsBox.setSelected(true);
		
		buttonPanel.add(browseButton);
		buttonPanel.add(startButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(closeButton);
		
		DialogUtils.setFixedSize(browseButton, 80, 22);
		DialogUtils.setFixedSize(startButton, 80, 22);
		DialogUtils.setFixedSize(stopButton, 80, 22);
		DialogUtils.setFixedSize(closeButton, 80, 22);
		// Start is enabled only once loadSavedDirectories finds a saved path; Stop only during a
		// scan.
		stopButton.setEnabled(false);
		startButton.setEnabled(false);
		

		/* add components */
		getContentPane().setLayout(new GridBagLayout());
		
		// Stacks table, options and buttons in one column, each stretched across the dialog width.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weighty = 0.33;
		constraints.weightx = 1;
		constraints.insets = new Insets(2, 2, 0, 0);
		getContentPane().add(songTable, constraints);
		constraints.gridy = 1;
		getContentPane().add(optionsPanel, constraints);
		constraints.gridy = 2;
		getContentPane().add(buttonPanel, constraints);
		
		/* load saved directories */
		loadSavedDirectories();
		
		/* add event handlers */
		browseButton.addActionListener(this);
		startButton.addActionListener(this);
		stopButton.addActionListener(this);
		closeButton.addActionListener(this);
		
		pack();
		DialogUtils.center(this);
		
		setTitle("Load songs");
		this.setResizable(false);
	}

	
	// ....................................................................
	// close
	// ....................................................................
	protected final void close() {
		if (tagReaderThread != null) {
			// Only asks the scanner to stop; the thread isn't joined, so it may finish its current
			// step after dispose.
			tagReaderThread.running = false;
		}
		tagReaderThread = null;
		dispose();
	}
	
	/**
	 * load defaults into GUI
	 *
	 */
	private void loadSavedDirectories() {
		
		// Without the setting, this returns early: selectedFiles stays null and Start stays
		// disabled.
		String songPath = Settings.getString("SongPath");
		if (songPath == null) { return; }
		
		// split
		String[] strPaths = CsvUtils.parseQuotedFields(songPath);
		this.selectedFiles = new File[strPaths.length];
		for(int i=0; i < strPaths.length; i++) {
			this.selectedFiles[i] = new File(strPaths[i]);
		}
		
		// Adds one summary row with the first directory in the sixth column and "0" elsewhere.
		// Every call adds another row, so each successful browse appends one.
		songTable.addRow(
                "0",
                "0",
                "0",
                "0",
                "0",
                strPaths[0],
                "0",
                "0",
                "0",
                "0",
                "0",
                "0");
		
		this.startButton.setEnabled(true);
	}
	
	/**
	 * event handler
	 */
	public final void actionPerformed(ActionEvent e) {
		if (e.getSource() == startButton) {
			startRequested = true;
			startScan();
		}
		
		/* close dialog */
		else if (e.getSource() == closeButton) {
			close();
		}
		
		/* stop button */
		else if (e.getSource() == stopButton) {
			if (tagReaderThread != null) { tagReaderThread.running = false; }
		}
		
		/* browse button */
		else if (e.getSource() == browseButton) {
			
			String currentDir = "";
			if (this.selectedFiles != null) {
				// The chooser opens at the first chosen directory, or at "" when none is known.
				currentDir = this.selectedFiles[0].getPath();
			}
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setCurrentDirectory(new File(currentDir));
			fc.setMultiSelectionEnabled(true);
			fc.setDialogTitle("Choose directory or directories...");
			fc.setApproveButtonText("Choose directory");

			int returnVal = fc.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				this.selectedFiles = fc.getSelectedFiles();
				
				String[] strFiles = new String[this.selectedFiles.length];
				for (int i=0; i < strFiles.length; i++) {
					strFiles[i] = this.selectedFiles[i].getPath();
				}
				
				// Saved at once, then reloaded through loadSavedDirectories, the same parsing used
				// when the dialog opens.
				Settings.setString(
						"SongPath",
						CsvUtils.joinQuoted(strFiles));
				
				loadSavedDirectories();
			}
		}
	}
	
	
	/**
	 * start SongScanner
	 *
	 */
	private void startScan() {
		// Browse, Start and Close stay locked while the scan runs; resetButtons restores them when
		// the scanner reports "end".
		browseButton.setEnabled(false);
		startButton.setEnabled(false);
		closeButton.setEnabled(false);
		stopButton.setEnabled(true);
		
		// The options are copied onto the scanner before start, so they are fixed for the whole
		// scan.
		tagReaderThread = new SongScanner(this, this.selectedFiles);
		tagReaderThread.scanFolders = searchNewBox.isSelected();
		tagReaderThread.removeDeleted = removeDeletedBox.isSelected();
		tagReaderThread.forceRetag = rereadTagsBox.isSelected();

		tagReaderThread.setPriority(Thread.MIN_PRIORITY);
		tagReaderThread.start();
	}
	
	
	/**
	 * reset buttons
	 */
	private void resetButtons() {
		browseButton.setEnabled(true);
		startButton.setEnabled(true);
		closeButton.setEnabled(true);
		stopButton.setEnabled(false);
		// Dropping the reference makes a later Stop or close leave the finished scanner alone.
		tagReaderThread = null;
	}
	
	
	
	/**
	 * Called by the scanner thread
	 */
	public final void onValue(Object msg, String key) {
		
		// Under key "end", msg is the status String. Otherwise, msg must be a String[] of at least
		// 12 entries, passed in order to the table's columns.
		if (key != null && key.equals("end")) {
			songTable.setStatus((String)msg);
			resetButtons();
			return;
		}
		
		String[] row = (String[])msg;
		songTable.addRow(
				row[0], 
				row[1], 
				row[2], 
				row[3], 
				row[4], 
				row[5], 
				row[6], 
				row[7], 
				row[8], 
				row[9], 
				row[10],
				row[11]);
	}
}
