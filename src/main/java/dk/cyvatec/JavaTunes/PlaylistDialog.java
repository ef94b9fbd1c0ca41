package dk.cyvatec.JavaTunes;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dk.cyvatec.common.Log;

/**
 * Dialog for managing playlists and choosing one to add to.
 */
public final class PlaylistDialog extends JDialog implements ActionListener
{
	int width = 400;
	int height = 200;
	
	private JComboBox playlistBox = new JComboBox();
	private JLabel titleLabel = new JLabel("Playlists" );
	private JButton createButton = new JButton("Create");
	private JButton renameButton = new JButton("Rename");
	private JButton deleteButton = new JButton("Delete");
	private JButton addButton = new JButton("Add");
	private JButton closeButton = new JButton("Close");
	
	public Playlist selectedPlaylist = null;
	// The playlist last chosen in the box; typed text replaces the box's selected item.
	private Playlist shownPlaylist = null;
	private PlaylistStore store;
	
	public PlaylistDialog( Frame parent )
	{
		super( parent, true );
		store = PlaylistStore.getInstance(); 
		this.setSize( width, height );
		
		playlistBox.addActionListener( this ); 
		createButton.addActionListener( this );
		renameButton.addActionListener( this );
		deleteButton.addActionListener( this );
		addButton.addActionListener( this );
		closeButton.addActionListener( this );

		this.setLayout( new GridBagLayout() );

		// The combo box gets a copy, so adding or removing items in the box does not itself touch
		// store.labels. Changes go through store.addLabel and store.removeLabel.
		ArrayList playlistCopy = (ArrayList)store.labels.clone();
		// Replaces the box created at the field declaration, so the action listener is added again.
		playlistBox = new JComboBox( playlistCopy.toArray() );
		playlistBox.addActionListener( this );
		shownPlaylist = (Playlist)playlistBox.getSelectedItem();
		playlistBox.setEditable( true );

		JPanel actionPanel = new JPanel();
		actionPanel.add( createButton );
		actionPanel.add( renameButton );
		actionPanel.add( deleteButton );

		JPanel addClosePanel = new JPanel();
		addClosePanel.add( addButton );
		addClosePanel.add( closeButton );
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets( 5,5,5,5 );
		gbc.fill = GridBagConstraints.BOTH;
		
		gbc.gridy = 0;
		gbc.weightx = 1.0; 
		add( titleLabel, gbc );
		
		gbc.gridy = 1;
		add( playlistBox, gbc );
		
		gbc.gridy = 2;
		add( actionPanel, gbc );
		
		gbc.insets = new Insets( 25,5,5,5 );
		gbc.gridy = 3;
		add( addClosePanel, gbc );
		
		DialogUtils.center( this );
		DialogUtils.setFixedSize( playlistBox, 250, 22 );
		DialogUtils.setFixedSize( addButton, 100, 22 );
		DialogUtils.setFixedSize( closeButton, 100, 22 );
		DialogUtils.setFixedSize( createButton, 100, 22 );
		DialogUtils.setFixedSize( renameButton, 100, 22 );
		DialogUtils.setFixedSize( deleteButton, 100, 22 );
	}
	
	public final void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();
		if( source == playlistBox ){
			Log.log( "" + playlistBox.getSelectedItem() );
			if( playlistBox.getSelectedItem() instanceof String == false ) shownPlaylist = (Playlist)playlistBox.getSelectedItem();
		}
		if( source == createButton ){
			// create a temp filename
			String fileName = System.currentTimeMillis() + ".txt";
			// The box is editable, so the selected item may be the typed text rather than a
			// Playlist. Its string becomes the new playlist's name.
			String plSelectedName = playlistBox.getSelectedItem().toString();
			Playlist pl = new Playlist( plSelectedName, fileName );
			pl.modified = true;
			playlistBox.addItem( pl );
			store.addLabel( pl );
			playlistBox.setSelectedItem( pl );
			PlaylistStore.modified = true;
		}
		
		if( source == renameButton && shownPlaylist != null ){
			// The edited text names the playlist last chosen in the box.
			String plSelectedName = playlistBox.getSelectedItem().toString();
			Playlist pl = shownPlaylist;
			pl.name = plSelectedName;
			playlistBox.setSelectedItem( pl );
			PlaylistStore.modified = true;
		}
		
		if( source == deleteButton && shownPlaylist != null ){
			// Deletes the playlist last chosen in the box, also when its name was edited.
			Playlist selectedPl = shownPlaylist;
			playlistBox.setSelectedItem( selectedPl );
			Log.log("Removing pl : " + selectedPl.name );
			store.removeLabel( selectedPl );
			playlistBox.removeItemAt( playlistBox.getSelectedIndex() );
			PlaylistStore.modified = true;			
		}; 
		if( source == closeButton ){
			dispose();
		}
		if( source == addButton ){
			// Stays null when the dialog is closed with Close, so callers must check
			// selectedPlaylist before using it.
			selectedPlaylist = (Playlist)playlistBox.getSelectedItem();
			dispose();
		}
	}
	
}
