/*
 * Takes files dropped onto the window and turns each dropped item into songs. Directories are
 * walked recursively, M3U and PLS playlists are expanded into paths and ready-made tracks, and any
 * other file goes straight to addFile. In silent mode songs are only appended to the main window's
 * queue. Otherwise they are merged into the static song library, and entries whose re-read tags
 * differ can be replaced. drop sets the per-drop counter and re-read flag before adding anything,
 * and a dialog then reports how many songs were new.
 */
package dk.cyvatec.JavaTunes;

import dk.cyvatec.tagreader.M3uPlaylistReader;
import dk.cyvatec.tagreader.PlsPlaylistReader;
import dk.cyvatec.tagreader.TagReader;
import dk.cyvatec.tagreader.TagReaderBase;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

final class FileDropHandler implements DropTargetListener {
	public MainWindow mainWindow;
	/**
	 * Number of songs newly put into the library during the current drop. It is reset for each
	 * accepted file list and shown in the summary dialog; replacements of existing entries are not
	 * counted.
	 */
	private int addedCount = 0;
	private boolean reReadTags = false;
	private boolean silent = false;
	private TagReader tagReader = new TagReader();

	public FileDropHandler(MainWindow mainWindow, boolean silent) {
		super();
		this.mainWindow = mainWindow;
		this.silent = silent;
	}

	/**
	 * Depth-first walk that sends every non-directory entry to addFile. list() returns null for
	 * unreadable paths or non-directories, which ends that branch quietly.
	 */
	private void addDirectory(File file) 
	{
		String files[] = file.list();
		if (files == null) return;

		for(int i = 0; i < files.length; i++) {
			File child = new File(file, files[i]);
			if (child.isDirectory()) {
				addDirectory(child);
			}
			else {
				addFile(child, null);
			}
		}
	}

	/**
	 * Exactly one of file and song is expected to be non-null. The library key is the file's
	 * absolute path, else the given song's trimmed path, so passing both as null fails on
	 * song.filePath.
	 */
	private void addFile(File file, Song song) {
		boolean songGiven = (song != null);
		String key = (file != null ? file.getAbsolutePath() : song.filePath.trim());
		Song existingSong = SongLibrary.findByPath(key);

		if (silent) {
			// Silent mode never changes the library. It queues the given song, else the library
			// entry, else freshly read tags, and skips the file when tag reading yields null.
			Song tmpSong = (songGiven ? song : (existingSong == null ? tagReader.readTags(file) : existingSong));
			if (tmpSong != null)
				mainWindow.queueModel.addElement(tmpSong);
			return;
		}

		// Never read the tags when a song is given.
		// Read the tags if the song is not in the library. Add it.
		// If the song is in the library, and ReReadTagsOnDragAndDrop 
		// is set, compare tags, and if different, replace the song in the library
		Song newSong = null;
		if (songGiven) {
			if (existingSong == null) {
				newSong = song;
				addedCount++;
			}
		} else {
			if (existingSong == null) {
				newSong = tagReader.readTags(file);
				if (newSong != null) {
					addedCount++;
				}
			} else if (reReadTags) {
				newSong = tagReader.readTags(file);
				if (newSong == null) return;
				// The karaoke flag is filled in before comparing, so the fresh song is compared
				// with that flag set.
				newSong.karaoke = newSong.isKaraokeFile();
				if (!existingSong.sameTagsAs(newSong)) {
					// The old entry is removed here and the new one is added below. When the tags
					// match, newSong is cleared so the library stays unchanged.
					SongLibrary.removeSong(existingSong);
				} else {
					newSong = null;
				}
			}
		}
		if (newSong != null) {
			// Runs for both brand-new songs and replacements.
			newSong.karaoke = newSong.isKaraokeFile();
			SongLibrary.addSong(newSong);
		}
	}
	
    public final void drop(DropTargetDropEvent e)
    {
		Transferable tr = null;
		// Read on every drop, so a changed setting applies to the next drop without recreating the
		// handler.
		reReadTags = Settings.isFlagSet("ReReadTagsOnDragAndDrop");
    	try
    	{
			tr = e.getTransferable();

    		if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
    		{
				addedCount = 0;

		    	e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

				java.util.List fileList = (List)tr.getTransferData(DataFlavor.javaFileListFlavor);
				File file;
				Iterator it = fileList.iterator();
				while(it.hasNext())
				{
					file = (File) it.next();
					TagReaderBase reader = null;
					if (file.isDirectory()) {
						addDirectory(file);
					} 
					else if (M3uPlaylistReader.isM3u(file) || PlsPlaylistReader.isPls(file)) {
						// M3U is tested first, so a file that both checks accept is read as M3U.
						reader = (M3uPlaylistReader.isM3u(file)) ? new M3uPlaylistReader() : new PlsPlaylistReader();
						reader.readFile(file);

						// A playlist yields plain paths, whose tags are read from disk, and
						// complete Song objects, which are added as given.
						ArrayList paths = reader.paths;
						for(int i = 0; i < paths.size(); ++i) {
							addFile(new File((String)paths.get(i)), null);
						}

						ArrayList tracks = reader.tracks;
						for(int i = 0; i < tracks.size(); ++i) {
							addFile(null, (Song)tracks.get(i));
						}
					}
					else {
						addFile(file, null);
					}
				}

    			// Reported before the modal dialog, so the drop completes without waiting for the
    			// user to close it.
    			e.getDropTargetContext().dropComplete(true);
    			
    			mainWindow.updateTitle();
				if (!silent) {
					JOptionPane.showMessageDialog(mainWindow, addedCount+" new files added");
					mainWindow.showKaraokeTabIfNeeded();
					mainWindow.showAllSongs();
				}
    			
    			return;
    		}
    		
    		// Drops that carry no Java file list are refused.
    		e.rejectDrop();
    		
    	}
    	catch(IOException io) { io.printStackTrace(); e.dropComplete(false); }
		catch(UnsupportedFlavorException ufe) { ufe.printStackTrace(); }
    	
    }

	/**
	 * The drag feedback methods do nothing; whether data is taken is decided only in drop.
	 */
	public final void dragEnter(DropTargetDragEvent arg0) { }

	public final void dragExit(DropTargetEvent arg0) { }

	public final void dragOver(DropTargetDragEvent arg0) { }

	public final void dropActionChanged(DropTargetDragEvent arg0) { }
}
