/*
 * The singleton main frame of the player: it holds the song library lists, a play queue with
 * history, and the year, genre and search filters, and it steers playback through the Player and
 * TrackStarter singletons. User input arrives through actionPerformed, the search field's document
 * listener, the tab change listener and key bindings on the root pane. Events from other
 * components come back as typed values through onValue. Playback moves through advanceQueue, which
 * takes the head of queueModel and starts it; the outcome returns as "AudioStarted", and a failed
 * start retries the next item. A one-second Swing timer runs refreshState to update played time,
 * clear filters after idle time, restore the playing cover and record play statistics.
 * setSongLists must run before refreshFilters, updateTitle or any filtering, since those read
 * allSongs, albums and karaokeSongs.
 */
package dk.cyvatec.JavaTunes;

import dk.cyvatec.common.CsvUtils;
import dk.cyvatec.common.Log;
import dk.cyvatec.common.ValueCallback;
import dk.cyvatec.tagreader.M3uPlaylistReader;
import dk.cyvatec.tagreader.PlsPlaylistReader;
import dk.cyvatec.tagreader.TagReader;
import dk.cyvatec.tagreader.TagReaderBase;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as the listener for its own buttons, menu items, combo boxes, search document and tab pane,
 * and as the ValueCallback that other components report volume, similar-song and audio events to.
 */
final class MainWindow extends JFrame implements ActionListener, ChangeListener, DocumentListener, ValueCallback {	

	/**
	 * Songs left by advanceQueue with recordStats true, in play order; playPrevious takes them
	 * back from the end.
	 */
	private ArrayList previousTracks = new ArrayList();
	/**
	 * Built eagerly when the class loads; the constructor is private, so getInstance is the only
	 * way to reach the window.
	 */
	private static final MainWindow instance = new MainWindow();
	public Player player = Player.getInstance();
	SongInfoPanel nowPlayingView = new SongInfoPanel(false, true);
	SongInfoPanel2 songInfoView = new SongInfoPanel2();
	CoverArtPanel albumCoverView = new CoverArtPanel(this, true);
	/**
	 * Shown in place of the album cover while the player reports karaoke content for the current
	 * track.
	 */
	plugins.karaoke.cdg.KaraokeView karaokeView = new plugins.karaoke.cdg.KaraokeView(false);
	/**
	 * Its label also serves as state: ">" means stopped or paused and "| |" means playing, and
	 * playCurrentOrResume reads the label to choose between starting the queue and toggling pause.
	 */
	private JButton playPauseButton = new JButton(">");
	private JButton searchClearButton = new JButton(Images.deleteIcon);
	private JButton previousButton = new JButton("<<");
	private JButton nextButton = new JButton(">>");
	private JButton removeButton = new JButton("Remove");
	private JButton addButton = new JButton("Add");
	private JComboBox yearBox = new JComboBox();
	private JComboBox genreBox = new JComboBox();
	/**
	 * Every text change runs applySearchFilter; text ending in "tag" or "toptracks" switches
	 * filterSongs to remote lookups instead of a local search.
	 */
	JTextField searchField = new JTextField();
	public JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	MainTabbedPane sourceTabs = new MainTabbedPane();
	public VolumeSlider volumeSlider = new VolumeSlider(this);
	JMenuBar menuBar = new JMenuBar();
	JMenu fileMenu = new JMenu("File");
	JMenu functionsMenu = new JMenu("Functions");
	JMenu playlistsMenu = new JMenu("Playlists");
	JMenu historyMenu = new JMenu("History");
	JMenu aboutMenu = new JMenu("About");
	JMenuItem addSelectedItem = new JMenuItem("Add selected songs");
	JMenuItem removeSelectedItem = new JMenuItem("Remove selected songs");
	JMenuItem administratePlaylistsItem = new JMenuItem("Administrate playlists");
	JMenuItem loadSongsItem = new JMenuItem("Load Songs ...");
	JMenuItem openFileItem = new JMenuItem("Open File ...");
	JMenuItem addRssFeedItem = new JMenuItem("Add RSS feed ...", new ImageIcon(Images.rssImage));
	JMenuItem loadExternalLibraryItem = new JMenuItem("Load External Songs Library...");
	JCheckBoxMenuItem  lockItem = new JCheckBoxMenuItem("Lock");
	JMenuItem minimizeItem = new JMenuItem("Minimize");
	JMenuItem playSimilarItem = new JMenuItem("Play Similar");
	JMenuItem clearSimilarItem = new JMenuItem("Clear Similar");
	JMenuItem expandSimilarItem = new JMenuItem("Expand Similar");
	JMenuItem findDuplicatesItem = new JMenuItem("Find Duplicates ...");
	JMenuItem exceptionListItem = new JMenuItem("Exception List ...");
	JMenuItem optionsItem = new JMenuItem("Options ...");
	JMenuItem aboutItem = new JMenuItem("About");
	JMenuItem showLogItem = new JMenuItem("Show Log");
	/**
	 * getActiveModel maps the adjusted tab indices 0 to 4 onto allSongsModel, albumModel,
	 * karaokeModel, statisticModel and feedModel, in that order.
	 */
	ItemListModel allSongsModel = new ItemListModel();
	ItemListModel karaokeModel = new ItemListModel();
	ItemListModel albumModel = new ItemListModel();
	ItemListModel queueModel = new ItemListModel();
	ItemListModel statisticModel = new ItemListModel();
	ItemListModel feedModel = new ItemListModel();
	public PlaylistList2 allSongsList = new PlaylistList2(this, allSongsModel);
	public PlaylistList2 karaokeList = new PlaylistList2(this, karaokeModel);
	private PlaylistView albumList = new PlaylistView(this, albumModel);
	private PlaylistList queueList = new PlaylistList(this, queueModel);
	private PlaylistView statisticList = new PlaylistView(this, statisticModel);
	private PlaylistList2 feedList = new PlaylistList2(this, feedModel);
	JScrollPane queueScrollPane = new JScrollPane(queueList);
	/**
	 * Selection in the song list from before the current search began; -1 means nothing is saved.
	 */
	int savedSelectionIndex = -1;

	/**
	 * These three lists are set by setSongLists and read by updateTitle, filterSongs, reloadLists
	 * and shutdownApp.
	 */
	public ArrayList allSongs;
	public ArrayList karaokeSongs;
	public ArrayList albums;
	/**
	 * Kept parallel to historyMenu: entry i here is the song of menu item i, and both hold at most
	 * 20 entries.
	 */
	private Vector recentSongs = new Vector();

	/**
	 * The genres last passed to the genre box, handed to the exception list dialog.
	 */
	private Object[] genreNames;
	/**
	 * Used as a set: keys are lowercased genre names and the values are empty strings; it is
	 * passed to the random song picker.
	 */
	private Hashtable exceptGenres = new Hashtable();
	/**
	 * True while allSongsModel shows a subset of allSongs; removeSelectedSongs then removes songs
	 * by value, since row indices no longer match library positions.
	 */
	private boolean isFiltered = false;
	/**
	 * Set by the AWT listener in initLayout on any key or mouse motion event; refreshState uses it
	 * for the 30-second idle reset.
	 */
	private long lastInputTime = 0;	
	/**
	 * Set when a selection shows its cover; while it is 0, each timer tick with ShowAlbumCover on
	 * sets the playing track's cover again.
	 */
	private long lastCoverTime = 0;
	private Song selectedSong = null;
	public Song currentSong = null;
	/**
	 * Guard against re-entry: while true, actionPerformed returns at once. Both actionPerformed
	 * and applySearchFilter set it, so the combo box resets they make do not trigger another
	 * filter pass.
	 */
	private boolean handlingAction = false;
	// The failCount of the running advanceQueue; a failed start retries with one more.
	private int failedStarts = 0;
	/**
	 * Null until the first minimize; it is then told about title changes on each new track.
	 */
	private MiniPlayerWindow miniPlayer;

	private MainWindow() {}

	public static MainWindow getInstance() {
		return instance;
	}


	/**
	 * Each call starts another independent 1000 ms timer firing on the Swing event thread, so this
	 * must be called only once.
	 */
	public final void startUpdateTimer() {
		AbstractAction timerAction = new AbstractAction() { 
			public final void actionPerformed(ActionEvent ae) {
				refreshState();
			}
		};		
		Timer timer = new Timer(1000, timerAction);
		timer.start();
	}

	/**
	 * Reached from the timer and from onValue("UpdateSongInfo"); synchronized so that both callers
	 * do not update the views at the same moment.
	 */
	public final synchronized void refreshState() {
		double progress = 0;
		try {
			if (player.playing) {
				player.updatePlayedSeconds();
				nowPlayingView.setTrack(currentSong);
			}
			long time = System.currentTimeMillis();
			// reset the filters after 30 seconds without user input
			if (time - lastInputTime > 30000) {
				// Index 0 in both boxes means no filter, as actionPerformed maps it to "". The
				// reset is done only when a filter is actually set, so an idle window is left
				// alone.
				if (searchField.getText().length() > 0 || yearBox.getSelectedIndex() > 0 || genreBox.getSelectedIndex() > 0) {
					searchField.setText("");
					yearBox.setSelectedIndex(0);
					genreBox.setSelectedIndex(0);
					filterSongs("", "", ""); 
					// Moves focus back to the song list, away from the search field that was just
					// emptied.
					allSongsList.requestFocus();
				}
			}
			// show the playing track's cover again 10 seconds after a selection
			if (Settings.isFlagSet("ShowAlbumCover")) {
				// The 10-second wait starts from onValue's selection time; after the reset to 0
				// the condition holds on every later tick.
				if (time - lastCoverTime > 10000) {
					albumCoverView.setSong(player.currentTrack);
					lastCoverTime = 0;
				}
			}
			// Called every second; statsRecorded in recordPlayStats makes the recording happen
			// once per Song object.
			recordPlayStats(currentSong);
		} catch (Exception e) {	
			Log.logWithException("Exception in Timer Event ", e);
		}			
	}

	public final void setVolume(int volume) {
		player.setVolume(volume);
	}

	private void stopPlayback() {
		player.stop();
		nowPlayingView.setTrack(null);
		playPauseButton.setText(">");
	}

	/**
	 * Records a play once the song has run more than 240 seconds or more than half its length: a
	 * 180-second song counts after 91 seconds, a 600-second song after 241. Stream songs skip
	 * local statistics, and only songs of at least 30 seconds are sent to the scrobbler. The flag
	 * then stays set on that Song object.
	 */
	private void recordPlayStats(Song song) {
		if (song == null) {
			return;
		}
		if (!song.statsRecorded && (song.playedSeconds > 240 || song.playedSeconds > song.duration * 0.5d)) {
			// Local statistics are kept only for songs that are not streams.
			if (!song.isStream()) {
				StatsManager manager = new StatsManager();
				manager.recordPlay(song);
				// Signals the whole current range as added so the statistics list repaints with
				// the new play count.
				statisticModel.fireIntervalAdded(0, statisticModel.getSize());
			}
			if (song.duration >= 30) {
				LastFmScrobbler lastFm = new LastFmScrobbler();
				lastFm.title = song.title;
				lastFm.album = song.album;
				lastFm.artist = song.artist;
				// Duration is sent as whole seconds in text form, dropping any fraction: 215.7
				// becomes "215".
				lastFm.duration = (int)song.duration +"";  
				// Converted to milliseconds as a long, so a large played time cannot overflow int
				// arithmetic.
				lastFm.timeOffsetMillis = song.playedSeconds * 1000L;
				lastFm.start();
			}
			song.statsRecorded = true;
		}
	}
	
	/**
	 * failCount is stored in failedStarts so that a failed start reported as "AudioStarted" false
	 * retries with one more. Above 10 it gives up: starting from 0, attempts with counts 0 to 10
	 * are made, then a call with 11 only resets the button. Each attempt uses up a queue item.
	 * openFileItem passes 10, so that file gets exactly one attempt.
	 */
	private void advanceQueue(int failCount, boolean recordStats) {
		failedStarts = failCount;
		if (failCount > 10) {
			playPauseButton.setText(">");
			return;
		}
		int queueSize = queueModel.getSize();
		// The random fill happens only when the queue is empty; if no song is picked, the size
		// stays 0 and playback stops below.
		if (Settings.isFlagSet("PlayRandom") && queueSize == 0) {
			fillRandomSong();
			queueSize = queueModel.getSize();
		}		
		// The outgoing song goes into history only when recordStats is true; playPrevious,
		// open-file and retry calls pass false. currentSong is cleared either way, before the next
		// item is chosen.
		if (currentSong != null) {
			if (recordStats) {
				addToRecent(currentSong);
				previousTracks.add(currentSong);
			}
			currentSong = null;
		}
		
		if (queueSize > 0) {
			Object item = queueModel.getElementAt(0);
			// An album group stays at the head of the queue until its last track has been taken;
			// the repaint shows its progress.
			if (item instanceof AlbumGroup) {
				AlbumGroup albumGroup = (AlbumGroup)item;
				currentSong = albumGroup.nextTrack();
				if (!albumGroup.hasMoreTracks()) {
					queueModel.removeIndex(0);
				}
				queueList.repaint();
			} else {
				currentSong = (Song)item;	
				queueList.clearSelection();
				// A plain song leaves the queue as soon as it is taken, with the queue selection
				// cleared first.
				queueModel.removeIndex(0);
			}
			TrackStarter tp = TrackStarter.getInstance();
			// On a true result the mini player and now-playing view switch to the new song at
			// once; the button label changes later, when "AudioStarted" arrives in onValue.
			if (tp.start(currentSong)) {
				if (miniPlayer != null) miniPlayer.updateTitle();				
				nowPlayingView.setTrack(currentSong);
			}
		} else {
			// Empty queue: the player is stopped and the now-playing view is cleared.
			playPauseButton.setText(">");
			stopPlayback();
		}
	}

	public final void togglePlayPause() {
		player.togglePause();
		// The label shows the action that is available: ">" while paused, "| |" while playing.
		playPauseButton.setText(player.paused ? ">" : "| |");
	}

	private void fillRandomSong() {
		// Picks a song related to the current one and outside the excluded genres; a null result
		// leaves the queue unchanged.
		Song song = SimilarSongFinder.pickRandomSong(currentSong, exceptGenres);
		if (song != null) queueModel.addElement(song);
	}

	/**
	 * Without the ExceptGenres setting the existing map is kept as it is. Otherwise it is rebuilt
	 * from the parsed fields, lowercased, so "Rock" and "rock" share one key.
	 */
	private void loadExceptGenres() {
		String[] genres;
		String str = Settings.getString("ExceptGenres");
		if (str == null) {
			return;
		}
		genres = CsvUtils.parseQuotedFields(str);
		exceptGenres.clear();
		for (int i=0; i < genres.length; i++) {
			exceptGenres.put(genres[i].toLowerCase(), "");
		}
	}

	/**
	 * Precedence is a search ending in "tag", then one ending in "toptracks", then genre, then
	 * year, then plain search text. If all are empty, the full list is restored and isFiltered
	 * is cleared. Genre and year must be non-null; callers pass "" for unused filters.
	 */
	private void filterSongs(String year, String genre, String search) {
		ArrayList filtered = new ArrayList();
		// Switches to the first tab first so the filtered song list is the one the user sees.
		sourceTabs.setSelectedIndex(0);			
		int i;
		int len = allSongs.size();
		if (search != null && search.endsWith("tag")) {
			// Removes the three-character suffix, so "jazztag" becomes "jazz"; the rest is passed
			// on without trimming.
			String tag = search.substring(0, search.length() -3);
			filtered = LastFmCache.getTracksByTag(tag);
		} else if (search != null && search.endsWith("toptracks")) {
			// Removes the nine-character suffix and trims: "Some Artist toptracks" becomes "Some
			// Artist", the form setSearchToTopTracks writes.
			String artist = search.substring(0, search.length() -9).trim();
			filtered = LastFmCache.getTopTracks(artist);
			sourceTabs.scrollToTop();
		} else if (genre.length() > 0) {
			for (i=0; i < len; i++) {
				// Genre and year use exact, case-sensitive equals, while the free text search goes
				// through Song.matchesSearch.
				if (((Song)allSongs.get(i)).genre.equals(genre)) {
					filtered.add(allSongs.get(i));
				}
			}	
		} else if (year.length() > 0) {
			for (i=0; i < len; i++) {
				if (((Song)allSongs.get(i)).year.equals(year)) {
					filtered.add(allSongs.get(i));
				}
			}			
		} else {
			if (search.length() > 0) {
				for (i=0; i < len; i++) {
					if (((Song)allSongs.get(i)).matchesSearch(search)) {
						filtered.add(allSongs.get(i));
					}
				}	
			} else {
				// All filters are empty: allSongs is shown again as a whole and isFiltered is
				// cleared.
				allSongsList.clearSelection();
				allSongsModel.setItems(allSongs);	
				isFiltered = false;
				return;
			}
		}
		// The selection is cleared before the rows change, so no row stays selected from the
		// previous contents.
		allSongsList.clearSelection();
		isFiltered = true;
		allSongsModel.setItems(filtered);		
	}

	
	/**
	 * One handler for all registered sources, matched by object identity. Exceptions are caught
	 * and logged, and handlingAction is reset after the catch, so a failure never leaves the guard
	 * set.
	 */
	public final void actionPerformed(ActionEvent ae) {
		try {
			Object source = ae.getSource();
			if (handlingAction) {
				return;
			}			
			handlingAction = true;
			// Every handled action logs the class name of its source.
			Log.logError("AC:" + source.getClass().getName());

			// Asks for a feed location, downloads it, decodes it as UTF-8 and parses it as XML
			// into FeedParser entries. Each entry becomes a Song inserted at the top of the feed
			// list, so entries A, B, C end up shown as C, B, A.
			if (source == this.addRssFeedItem && LockGuard.checkAccess(this)) {
				OpenFileDialog openFile = new OpenFileDialog(this, true);
				openFile.setVisible(true);
				String path = openFile.getPath();
				if (path != null) {
					HttpClient httpClient = new HttpClient();
					InputStream stream = httpClient.openStream(path);
					// The last HTTP error is logged even when it is null; a non-null error is
					// reported as missing Internet access.
					Log.logError("lastException: " + httpClient.error);
					if (httpClient.error != null) {
						JOptionPane.showMessageDialog(null, "Requested feature requires Internet. A connection could not be established!", "Error", JOptionPane.INFORMATION_MESSAGE);
					} else {
						byte[] data = HttpClient.readAll(stream);
						String txtData = new String(data, "UTF-8");		
						FeedParser fp = new FeedParser();
						rennodex.XmlParser.parse(fp, new StringReader(txtData));
						for (int i=0; i < fp.entries.size(); i++) {
							Song song = new Song();
							TagInfo info = (TagInfo)fp.entries.get(i);
							song.artist = info.artist;
							// The entry's album value is stored as filePath, the field that
							// getSongPath returns for this list.
							song.filePath = info.album;
							song.title = info.title;
							feedModel.insertElement(0, song);
						}	
					}
				}
			}
						
			if (source == openFileItem) {					
				if (LockGuard.checkAccess(this)) {
					OpenFileDialog openFile = new OpenFileDialog(this, true);
					openFile.setVisible(true);
					String path = openFile.getPath();

					if (path != null) {
						Song song = new Song();
						song.filePath = path;
						// A Song built from a bare path is filled from its file tags. If readTags
						// returns null (a playlist), addFileOrFolder queues its entries.
						if (!song.isStream()) {
							TagReader tagReader = new TagReader();
							// For a local file, the Song built from the path is replaced by the
							// one the tag reader returns.
							song = tagReader.readTags(new File(song.filePath));
						}
						if (song != null) {
							// Placed at the head of the queue and started at once with failCount
							// 10, so it gets one attempt and the outgoing song is not added to
							// history.
							queueModel.insertElement(0, song);
							advanceQueue(10, false);
						} else {
							addFileOrFolder(path, false);
						}
					}
				}
			} else if (source == this.loadSongsItem) {
				if (LockGuard.checkAccess(this)) {
					LoadSongsDialog dlg = new LoadSongsDialog(this, true);
					dlg.setVisible(true);
					// After a load run, the karaoke tab is added if needed and both filter boxes
					// are rebuilt from the library, which is what the null arguments ask for.
					if (dlg.startRequested) {
						showKaraokeTabIfNeeded();
						refreshFilters(null, null);
					}
				}
			} else if (source == previousButton) {
				playPrevious();
			} else if (source == nextButton) {
				playNext();
			} else if (source == this.playPauseButton) {
				playCurrentOrResume();
			} else if (source == this.removeButton) {
				// The Remove button first selects the head of the queue when nothing is selected;
				// a press with a selection removes the selected entries.
				selectFirstInQueue();
			} else if (source == this.minimizeItem) {
				// Notes whether audio is actually running, not paused, for the mini player, then
				// hides this window behind it.
				boolean playing = player.playing && !player.paused;
				miniPlayer = new MiniPlayerWindow(this, playing);
				miniPlayer.setVisible(true);
				setVisible(false);					
				miniPlayer.applyAlwaysOnTop();
			} else if (source == this.playSimilarItem){
				if (currentSong != null) {
					showSimilarSongs(currentSong);
				}
			} else if (source == this.clearSimilarItem){
				playSimilarItem.setText("Play Similar");
				clearSimilarItem.setVisible(false);
				expandSimilarItem.setVisible(false);
				SimilarSongFinder.resetQueue();
			} else if (source == this.expandSimilarItem) {
				// Moves every song the similar-song finder queued into the play queue until it
				// returns null, then resets the menu and the finder.
				for (Song song = null; (song = SimilarSongFinder.takeQueuedSong()) != null; ) {
					queueModel.addElement(song);	
				}
				playSimilarItem.setText("Play Similar");
				clearSimilarItem.setVisible(false);
				expandSimilarItem.setVisible(false);
				SimilarSongFinder.resetQueue();
				
			} else if (source == this.exceptionListItem) {
				if (LockGuard.checkAccess(this)) {
					ExceptionListDialog dlg = new ExceptionListDialog(this, true, genreNames);
					dlg.setVisible(true);
					// The exception list is read again from settings once the dialog has returned.
					loadExceptGenres();
				}
			} else if (source == this.showLogItem) {
				LogDialog dlg = new LogDialog(this);
				dlg.setVisible(true);				
			} else if (source == this.aboutItem) {
				// The default charset is shown only when the Java major version is above 14;
				// otherwise "?" appears.
				String charset = "?";
				if(AppConfig.javaVersionMajor > 14) {
					charset = Charset.defaultCharset().name();
				}
				String msg = AppConfig.appName +" version " + AppConfig.version + "\n";
				msg += "\nReleased :  " + AppConfig.releaseDate;
				msg += "\nInstalled JRE : " + AppConfig.javaVersion;
				msg += "\nCharset : " + charset;
				msg += "\nAuthor : Chris Developer";
				msg += "\nWebsite : http://www.tunesdev.example/projects/javatunes";
				msg += "\n";
				msg += "\nMp3 decoder by Javazoom : http://www.javazoom.net";
				msg += "\nOgg Vorbis decoder by JCraft : http://www.jcraft.com";
				msg += "\nFLAC decoder by http://jflac.sourceforge.net/";
				msg += "\nCDG decoder by Robin Coder";
				JOptionPane.showMessageDialog(this, msg, "About", JOptionPane.INFORMATION_MESSAGE);				
			} else if (source == this.lockItem) {
				if (lockItem.isSelected()) {					
					if (LockGuard.confirmLockChange(this)) {
						LockGuard.locked = true;
					} else {
						lockItem.setSelected(false);
					}
				} else {
					if (LockGuard.confirmLockChange(this)) {
						LockGuard.locked =  false;
					} else {
						lockItem.setSelected(true);
					}
				}				
			} else if (source == this.optionsItem) {
				if (LockGuard.checkAccess(this)) {
					OptionsDialog options = new OptionsDialog(this);
					options.setVisible(true);
				}
			} else if (source == this.findDuplicatesItem) {
				if (LockGuard.checkAccess(this)) {
					// PlayRandom is switched off while the duplicates dialog is open and then set
					// back to its earlier value, so an empty queue is not filled with random songs
					// meanwhile.
					boolean playRandom = Settings.isFlagSet("PlayRandom");
					Settings.setBoolean("PlayRandom", false);
					FindDuplicatesDialog dlg = new FindDuplicatesDialog(this);
					dlg.setVisible(true);
					Settings.setBoolean("PlayRandom", playRandom);
				}
			} else if (source == this.removeSelectedItem) {
				removeSelectedSongs();
			} else if (source == yearBox) {
				// Index 0 means all years, which filterSongs takes as no filter. Resetting the
				// genre box fires its own action, which the handlingAction guard ignores.
				String item = (String)yearBox.getSelectedItem();
				if (yearBox.getSelectedIndex() == 0) item = "";
				filterSongs(item, "", "");
				genreBox.setSelectedIndex(0);
			} else if (source == genreBox) {
				String item = (String)genreBox.getSelectedItem();
				if (genreBox.getSelectedIndex() == 0) item = "";
				filterSongs("", item, "");
				yearBox.setSelectedIndex(0);
			} else if (source == addButton) {
				// Null makes addSelectedToQueue use the main song list.
				addSelectedToQueue((JList)null);
			} else if (source == this.searchClearButton) {
				// The first press clears the text, which fires removeUpdate and the search filter.
				// A press with empty text clears the genre and year filters instead.
				if (searchField.getText().length() > 0) {
					searchField.setText("");
				} else {
					genreBox.setSelectedIndex(0);
					yearBox.setSelectedIndex(0);
					filterSongs("", "", "");
				}
			} else {
				// Any other source is looked for among the history menu items; item i is the song
				// at index i of recentSongs.
				for (int i=0; i<historyMenu.getItemCount(); i++) {
					if (source == historyMenu.getItem(i)) removeFromRecent(i);
				}
			}
		} catch (Exception e) {
			Log.logError("actionPerformed");
			Log.logException(e);
		}
		handlingAction = false;	
	}

	/**
	 * Starts the finder seeded with the song and shows that song's title in the menu. The clear
	 * and expand items stay visible until one of them is chosen.
	 */
	public final void showSimilarSongs(Song song) {
		SimilarSongFinder songFinder = new SimilarSongFinder(this);
		songFinder.seedSong = song;
		songFinder.start();
		playSimilarItem.setText("Play Similar : " + song.title);
		clearSimilarItem.setVisible(true);
		expandSimilarItem.setVisible(true);
	}

	/**
	 * While locked nothing changes. A ">" label while not paused means nothing is running, so the
	 * queue is advanced with history recorded; otherwise pause is toggled. Returns true when
	 * playback is running afterwards.
	 */
	public final boolean playCurrentOrResume() {
		if (!LockGuard.checkAccess(this)) return !player.paused; 
		if (playPauseButton.getText().equals(">") && !player.paused) {			
			advanceQueue(0, true);
		} else {
			togglePlayPause();
		}
		return !player.paused;
	}

	/**
	 * The current song goes back to the head first and the last history entry is placed in front
	 * of it, so the queue starts [previous, current, ...]. advanceQueue gets false so the song
	 * being left is not added to history again. With an empty history nothing happens.
	 */
	public final void playPrevious() {
		if (!LockGuard.checkAccess(this)) return;
		if (previousTracks.size() > 0) {
			int last = previousTracks.size() - 1; 
			if (currentSong != null) {
				queueModel.insertElement(0, currentSong);
			}
			Object song = previousTracks.remove(last);
			queueModel.insertElement(0, song);
			advanceQueue(0, false);
		}		
	}

	public final void playNext() {
		if (!LockGuard.checkAccess(this)) return;
		advanceQueue(0, true);
	}

	public final void stopPlayer() {
		if (!LockGuard.checkAccess(this)) return;
		stopPlayback();
	}

	/**
	 * Attribute-only changes do not alter the search text, so they are ignored.
	 */
	public final void changedUpdate(DocumentEvent de) {}

	public final void insertUpdate(DocumentEvent de) {
		applySearchFilter();
	}

	public final void removeUpdate(DocumentEvent de) {
		applySearchFilter();
	}

	/**
	 * Playlist files (M3U or PLS) are always appended: ready-made tracks first, then each listed
	 * path read through the tag reader. Other paths become one Song; a path of unknown file type
	 * that is not a stream is dropped. Playback advances when the player is idle, when the song
	 * went to the front, or when the queue was empty beforehand: with music playing, three songs
	 * queued and atEnd true, nothing is restarted.
	 */
	public final void addFileOrFolder(String filePath, boolean atEnd) {
		Song song = null;
		// Measured before anything is added, so it tells whether the queue was empty before this
		// call.
		boolean startPlaying = queueModel.getSize() == 0;
		if (filePath != null) {
			File file = new File(filePath);				
			if (M3uPlaylistReader.isM3u(file) || PlsPlaylistReader.isPls(file)) {
				atEnd = true;
				TagReader tagReader = new TagReader();
				TagReaderBase tReader;
				if (M3uPlaylistReader.isM3u(file)) {
					tReader = new M3uPlaylistReader();		
				} else {
					tReader = new PlsPlaylistReader();	
				}
				tReader.readFile(file);				
				for (int i=0; i < tReader.tracks.size(); i++) {
					queueModel.addElement(tReader.tracks.get(i));
				}
				for (int i=0; i < tReader.paths.size(); i++) {
					String path = (String)tReader.paths.get(i);
					song = tagReader.readTags(new File(path));
					queueModel.addElement(song);
				}
			} else {
				song = new Song();
				song.filePath = filePath;
				if (Song.getFileType(filePath) == 0 && !song.isStream()) {
					return;
				}
				TagReader tagReader = new TagReader();					
				if (!song.isStream()) {
					song = tagReader.readTags(file);
				}
				if (atEnd) {
					queueModel.addElement(song);
				} else {
					queueModel.insertElement(0, song);
				}
			}
			if (!player.playing || !atEnd || startPlaying) {
				advanceQueue(0, true);
			}
		}
	}


	/**
	 * Sets handlingAction so that resetting the genre and year boxes below is ignored by
	 * actionPerformed. The selection made before typing started is saved once, then restored when
	 * the search text becomes empty again.
	 */
	private void applySearchFilter() {
		handlingAction = true;
		String search = searchField.getText();
		// Saved only on the first change of a search, so later keystrokes keep the selection from
		// before typing began.
		if (savedSelectionIndex == -1) {
			savedSelectionIndex = allSongsList.getSelectedIndex();
		}
		filterSongs("", "", search);
		genreBox.setSelectedIndex(0);
		yearBox.setSelectedIndex(0);
		// The saved selection is restored only when the text becomes empty; it is then forgotten
		// for the next search.
		if (savedSelectionIndex > -1 &&  search.equals("")) {
			allSongsList.setSelectedIndex(savedSelectionIndex);
			allSongsList.ensureIndexIsVisible(savedSelectionIndex);
			savedSelectionIndex = -1;
		}
		handlingAction = false;
	}

	private ItemListModel getActiveModel() {
		// Indices 0 to 3 map to their own models and any other index falls through to the feed
		// model.
		int index = sourceTabs.getAdjustedSelectedIndex();
		if (index == 0) {
			return allSongsModel;
		} else if (index == 1) {
			return albumModel;
		} else if (index == 2) {
			return karaokeModel;
		} else if (index == 3) {
			return statisticModel;
		} else {
			return feedModel;
		}
	}

	public final void stateChanged(ChangeEvent ce) {
		// Statistics are loaded lazily, the first time the statistics tab is selected while
		// StatsManager is not yet loaded.
		if (!StatsManager.loaded && sourceTabs.getAdjustedSelectedIndex() == 3) {
			StatsManager stats = new StatsManager();
			stats.load();
			statisticModel.setItems(StatsManager.playedSongs);
		}
	}

	/**
	 * Asks for confirmation first; OK_OPTION and YES_OPTION share the same value, so Yes goes
	 * ahead. Karaoke removals only leave the karaoke model and mark the library dirty. For the
	 * main list, a filtered view removes the selected songs by value, while an unfiltered view
	 * removes them from the library by index, since rows then match library positions. Both paths
	 * then drop the rows from the list model.
	 */
	public final void removeSelectedSongs() {
		if (!LockGuard.checkAccess(this)) return;
		String item = "the Global Playlist";
		boolean isKaraoke = sourceTabs.getAdjustedSelectedIndex() == 2;
		if (isKaraoke) item = "the Karaoke Playlist";
		int res = JOptionPane.showConfirmDialog(this, "Remove selected songs from " + item + "?", AppConfig.appName, JOptionPane.YES_NO_OPTION);
		if (res != JOptionPane.OK_OPTION) return;
		if (isKaraoke) {
			int[] selected = karaokeList.getSelectedIndices();
			karaokeModel.removeIndices(selected);
			SongLibrary.dirty = true;
			return;
		}
		int[] selected = allSongsList.getSelectedIndices();
		if (isFiltered) {
			Object[] items = allSongsList.getSelectedValues();
			for (int i=0; i < items.length; i++) {
				SongLibrary.removeSong(items[i]);
			}
		} else {
			SongLibrary.dirty = true;
			SongLibrary.removeAt(selected);
		}	
		allSongsModel.removeIndices(selected);
	}

	private void selectFirstInQueue() {
		if (!LockGuard.checkAccess(this)) return;		
		// Same two-step behaviour as the Remove button: select the first queue row if nothing is
		// selected, otherwise remove the selection.
		if (queueList.getSelectedIndex() == -1 && queueList.getModel().getSize() > 0) {
			queueList.setSelectedIndex(0);
			queueList.ensureIndexIsVisible(0);	
		} else {
			queueList.removeSelected();
		}
	}

	/**
	 * A click on a history entry takes the song out of both the history menu and recentSongs, at
	 * the same index, and appends it to the queue.
	 */
	private void removeFromRecent(int index) {
		Song song = (Song)recentSongs.get(index);
		recentSongs.remove(index);
		historyMenu.remove(index);
		queueModel.addElement(song);
	}

	/**
	 * Row indices here and in the next two methods refer to the list of the currently selected
	 * tab, as resolved by getActiveModel.
	 */
	public final String getSongPath(int index) {
		ItemListModel model = getActiveModel(); 
		Song song = (Song)model.getElementAt(index);
		return song.filePath;
	}
	public final void setSearchToTopTracks(int index) {
		ItemListModel model = getActiveModel(); 
		Song song = (Song)model.getElementAt(index);
		// Setting the text fires the document listener, and the "toptracks" suffix makes
		// filterSongs fetch this artist's top tracks.
		searchField.setText(song.artist + " toptracks");
	}
	/**
	 * The item is taken as is, so an album group is queued whole; with play true the queue
	 * advances at once, which starts this item only when it was inserted at the front or the queue
	 * was empty.
	 */
	public final void queueItem(int index, boolean atFront, boolean play) {
		ItemListModel model = getActiveModel();
		Object item  = model.getElementAt(index);
		if (atFront) {
			queueModel.insertElement(0, item);
		} else {
			queueModel.addElement(item);
		}
		if (play) {
			advanceQueue(0, true);
		}
	}

	public final void addSelectedToQueue(JList lb) {
		// A limit of 0 or less means no limit. The check is made once, against one extra item:
		// with a limit of 5 and 4 queued it passes, and every selected entry is then added.
		int maxSize = Settings.getInt("QueueMaxSize", 0);
		if (maxSize > 0 && queueModel.getSize() + 1 > maxSize) {
			JOptionPane.showMessageDialog(this, "The queue has exceeded size limit!\n Wait for the next song to end.", AppConfig.appName, JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (lb == null) lb = allSongsList;
		Object[] selected = lb.getSelectedValues();
		for (int i=0; i<selected.length; i++) {
			queueModel.addElement(selected[i]);
		}
	}

	public final void onSelectionChanged() {
		int selectedIndex = -1;
		ItemListModel model = getActiveModel();
		int tab = sourceTabs.getAdjustedSelectedIndex();
		// The highest selected row is used when several rows are selected.
		if (tab == 0) selectedIndex = allSongsList.getMaxSelectionIndex(); 
		else if (tab == 1) selectedIndex = albumList.getMaxSelectionIndex();
		else if (tab == 2) selectedIndex = karaokeList.getMaxSelectionIndex();
		else if (tab == 3) selectedIndex = statisticList.getMaxSelectionIndex();
		else if (tab == 4) selectedIndex = feedList.getMaxSelectionIndex();
		
		if (selectedIndex < 0) {
			return;
		}
		Object songOrAlbum = model.getElementAt(selectedIndex);
		if (songOrAlbum instanceof Song) {
			this.selectedSong = (Song)songOrAlbum;
			if (Settings.isFlagSet("ShowAlbumCover")) {
				albumCoverView.setSong((Song)songOrAlbum);
			}
		} else if (songOrAlbum instanceof AlbumGroup) {
			AlbumGroup albumGroup = (AlbumGroup)songOrAlbum;
			this.selectedSong = albumGroup.firstTrack();
			if (Settings.isFlagSet("ShowAlbumCover")) {
				albumCoverView.setSong(albumGroup.firstTrack());			
			}
		} else {
			return;		
		}
		// Starts the 10-second window in which refreshState keeps this selection's cover before
		// returning to the playing track.
		lastCoverTime = System.currentTimeMillis();
		songInfoView.setSong(selectedSong);
	}
	
	/**
	 * Keeps at most 20 entries by dropping the oldest from both the menu and the vector. New menu
	 * items report to actionPerformed, where the fallback branch matches them by position.
	 */
	private void addToRecent(Song song) {
		if (recentSongs.size() == 20) {
			historyMenu.remove(0);
			recentSongs.remove(0);
		}
		JMenuItem menuItem = new JMenuItem();
		menuItem.addActionListener(this);
		menuItem.setText(song.displayName());
		historyMenu.add(menuItem);
		recentSongs.add(song);
	}
	public final void showAllSongs() {								
		filterSongs("", "", "");
		// Unlike reloadLists, this leaves the album list and the karaoke tab as they are.
		karaokeModel.setItems(karaokeSongs);
	}
	
	private void reloadLists() {
		filterSongs("", "", "");
		albumModel.setItems(albums);
		karaokeModel.setItems(karaokeSongs);
		showKaraokeTabIfNeeded();
	}

	private void fillGenreBox(Object[] genres) {
		genreBox.removeAllItems();
		for (int i=0; i < genres.length; i++) {
			genreBox.addItem(genres[i]);
		}
		if (genres.length > 0) {
			genreBox.setSelectedIndex(0);		
		}
	}

	private void fillYearBox(Object[] years) {
		yearBox.removeAllItems();
		for (int i=0; i < years.length; i++) {
			yearBox.addItem(years[i]);
		}
		if (years.length > 0) {
			yearBox.setSelectedIndex(0);
		}
	}
	
	public final void updateTitle() {
		String title = AppConfig.appName + " " + AppConfig.version;
		// Needs all three lists set: 900 songs and 100 karaoke songs give "Song Count : 1000".
		title += " - Song Count : " + (allSongs.size() + karaokeSongs.size());
		title += " - Album Count : " + albums.size();
		setTitle(title);	
	}
	
	/**
	 * Stores the given lists themselves, so later changes made through these fields affect the
	 * same list objects.
	 */
	public final void setSongLists(ArrayList allSongs, ArrayList albums, ArrayList karaokeSongs) {
		this.albums = albums;
		this.allSongs = allSongs;
		this.karaokeSongs = karaokeSongs;
	}

	/**
	 * With null genres, both box contents are rebuilt from the current library. genreNames is kept
	 * for the exception list dialog.
	 */
	public final void refreshFilters(Object[] genres, Object[] years) {
		// Exception genres and the title are refreshed and the lists reloaded before the boxes are
		// filled.
		loadExceptGenres();	
		updateTitle();
		reloadLists();
		
		if (genres == null) {		
			SongLibrary library = new SongLibrary();
			// SongLibrary.songs is pointed at allSongs before rebuildFilters so the genre and year
			// lists come from the current library.
			SongLibrary.songs = allSongs;
			library.rebuildFilters();
			genres = library.getGenres();
			years = library.getYears();
		}
		fillGenreBox(genres);
		fillYearBox(years);
		genreNames = genres;
	}

	/**
	 * Each call adds this window as listener again, so it must run once; the menus' mnemonic
	 * letters are set here as well.
	 */
	public final void registerListeners() {
		searchClearButton.addActionListener(this);
		previousButton.addActionListener(this);
		playPauseButton.addActionListener(this);
		nextButton.addActionListener(this);
		removeButton.addActionListener(this);
		addButton.addActionListener(this);
		yearBox.addActionListener(this);
		genreBox.addActionListener(this);
		searchField.getDocument().addDocumentListener(this);
		sourceTabs.addChangeListener(this);
		minimizeItem.addActionListener(this);
		playSimilarItem.addActionListener(this);
		clearSimilarItem.addActionListener(this);
		expandSimilarItem.addActionListener(this);
		exceptionListItem.addActionListener(this);
		loadSongsItem.addActionListener(this);
		addRssFeedItem.addActionListener(this);
		openFileItem.addActionListener(this);
		loadExternalLibraryItem.addActionListener(this);
		findDuplicatesItem.addActionListener(this);
		optionsItem.addActionListener(this);
		lockItem.addActionListener(this);
		removeSelectedItem.addActionListener(this);
		addSelectedItem.addActionListener(this);
		administratePlaylistsItem.addActionListener(this);
		aboutItem.addActionListener(this);
		showLogItem.addActionListener(this);
		playlistsMenu.addActionListener(this);
		fileMenu.setMnemonic('f');
		functionsMenu.setMnemonic('u');
		playlistsMenu.setMnemonic('p');
		historyMenu.setMnemonic('h');
		aboutMenu.setMnemonic('a');	
	}

	/**
	 * The karaoke view and the album cover take turns in the info panel, and only one of them is
	 * visible at a time.
	 */
	private void showKaraokeView() {
		karaokeView.setVisible(true);
		albumCoverView.setVisible(false);
	}

	
	
	private void showAlbumCoverView() {
		karaokeView.setVisible(false);
		albumCoverView.setVisible(true);
	}

	/**
	 * The karaoke tab is added at most once, and only when it is not hidden and karaokeSongs is
	 * non-empty.
	 */
	public final void showKaraokeTabIfNeeded() {
		if (!Settings.isFlagSet("HideKaraokeTab") && !sourceTabs.karaokeAdded) {
			if (SongLibrary.karaokeSongs.size() > 0) {
				sourceTabs.addKaraokeTab();
			}
		}		
	}

	/**
	 * The lists are handed to sourceTabs before initTabs. The left panel stacks the tabs (weighty
	 * 0.9), the Add and Remove row and the queue (weighty 0.1). The right panel stacks song info,
	 * the filter boxes, the search row, the hidden karaoke view, the cover, the transport buttons,
	 * the now-playing view and, if enabled, the volume slider.
	 */
	public final void initLayout() {
		sourceTabs.songTable = allSongsList;
		sourceTabs.karaokeTable = karaokeList;
		sourceTabs.albumTable = albumList;
		sourceTabs.statisticTable = statisticList;
		sourceTabs.extraTable = feedList;
		sourceTabs.initTabs();
		queueScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		allSongsList.setCellRenderer(new PlayerStatusBar());
		albumList.setCellRenderer(new PlayerStatusBar());
		karaokeList.setCellRenderer(new PlayerStatusBar());
		statisticList.setCellRenderer(new TimeRuler());
		queueList.setCellRenderer(new PlayerPanel());	
		feedList.setCellRenderer(new PlayerStatusBar());
		
		// Fixes the current preferred size as the minimum, so GridBagLayout cannot shrink the
		// field when space runs short.
		searchField.setPreferredSize(searchField.getPreferredSize());
		searchField.setMinimumSize(searchField.getPreferredSize());
		volumeSlider.setPreferredSize(yearBox.getPreferredSize());
		volumeSlider.setMinimumSize(yearBox.getPreferredSize());
		queueScrollPane.setMinimumSize(queueScrollPane.getPreferredSize());
		JPanel playListPanel = new JPanel();
		JPanel infoPanel = new JPanel();
		splitPane.setLeftComponent(playListPanel);
		splitPane.setRightComponent(infoPanel);
		splitPane.setDividerSize(5);
		splitPane.setDividerLocation(500);
		splitPane.setResizeWeight(0.5d);
		getContentPane().add(splitPane);		
		playListPanel.setLayout(new GridBagLayout());
		infoPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();	
		gbc.fill = GridBagConstraints.BOTH;
		DialogUtils.setHeight(searchClearButton, 22);
		DialogUtils.setFixedSize(nextButton, 1, 22);
		DialogUtils.setFixedSize(previousButton, 1, 22);
		DialogUtils.setFixedSize(playPauseButton, 1, 22);		
		DialogUtils.setFixedSize(addButton, 1, 22);
		DialogUtils.setFixedSize(removeButton, 1, 22);	
		DialogUtils.setFixedSize(yearBox, 1, 22);
		DialogUtils.setFixedSize(genreBox, 1, 22);	
		DialogUtils.setFixedSize(volumeSlider, 1, 22);
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1d;
		gbc.weighty = 0.9d;
		gbc.gridwidth = 2;
		playListPanel.add(sourceTabs, gbc);
		gbc.gridwidth = 1;
		gbc.weighty = 0d;
		gbc.gridy = 1;
		gbc.gridx = 0;
		playListPanel.add(addButton, gbc);
		gbc.gridx = 1;
		playListPanel.add(removeButton, gbc);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 1d;
		gbc.weighty = 0.1d;
		gbc.gridwidth = 2;
		playListPanel.add(queueScrollPane, gbc);		
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weighty = 0d;
		gbc.weightx = 1d;
		gbc.insets = new Insets(0, 0, 0, 0);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weighty = 0;
		infoPanel.add(songInfoView, gbc);
		
		
		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new GridLayout(0, 2));
		selectPanel.add(yearBox, gbc);
		selectPanel.add(genreBox, gbc);	
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		infoPanel.add(selectPanel, gbc);
		

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BorderLayout());
		searchPanel.add(searchField, null);
		searchPanel.add(searchClearButton, BorderLayout.EAST);
		infoPanel.add(searchPanel, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.gridy = 3;
		gbc.weighty = 1;
		infoPanel.add(karaokeView, gbc);
		karaokeView.setVisible(false);	

		plugins.karaoke.cdg.CdgPlayer.getInstance().addObserver(karaokeView);
		
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.gridy = 4;
		gbc.weighty = 1;
		infoPanel.add(albumCoverView, gbc);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(0, 3));
		buttonPanel.add(previousButton, gbc);
		buttonPanel.add(playPauseButton, gbc);
		buttonPanel.add(nextButton, gbc);					
		
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		gbc.gridy = 5;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		infoPanel.add(buttonPanel, gbc);	
		
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 6;
		gbc.gridwidth = 2;
		infoPanel.add(nowPlayingView, gbc);
		final boolean volControl = Settings.getBoolean("VolumeControl", true);
		if (volControl) {
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weighty = 0;
			gbc.gridx = 0;
			gbc.gridy = 7;
			gbc.gridwidth = 2;
			infoPanel.add(volumeSlider, gbc);		
		}
		setJMenuBar(menuBar);  
		menuBar.add(fileMenu);
		menuBar.add(functionsMenu);
		menuBar.add(historyMenu);
		menuBar.add(aboutMenu);
		fileMenu.add(loadSongsItem);
		fileMenu.add(openFileItem);
		fileMenu.add(addRssFeedItem);
		functionsMenu.add(minimizeItem);
		functionsMenu.add(playSimilarItem);
		functionsMenu.add(clearSimilarItem);
		functionsMenu.add(expandSimilarItem);
		clearSimilarItem.setVisible(false);
		expandSimilarItem.setVisible(false);
		functionsMenu.addSeparator();
		functionsMenu.add(exceptionListItem);		
		functionsMenu.add(findDuplicatesItem);
		functionsMenu.add(optionsItem);
		functionsMenu.addSeparator();
		functionsMenu.add(lockItem);
		aboutMenu.add(aboutItem);
		aboutMenu.add(showLogItem);
		// Closing is handled by the listener: when the lock check fails the window stays open;
		// otherwise state is saved and the process exits.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				if (!LockGuard.checkAccess(null)) return;
				shutdownApp();
				setVisible(false);
				System.exit(0); 
			}
		});
		volumeSlider.setStringPainted(true);
		int volume = Settings.getInt("Volume", 100);
		volumeSlider.setVolume(volume);
		setVolume(volume);
		// Drops on the library lists use false and drops on the queue use true, passing the queue
		// flag to FileDropHandler.
		new DropTarget(allSongsList, DnDConstants.ACTION_COPY_OR_MOVE, new FileDropHandler(this, false));
		new DropTarget(karaokeList, DnDConstants.ACTION_COPY_OR_MOVE, new FileDropHandler(this, false));
		new DropTarget(albumList, DnDConstants.ACTION_COPY_OR_MOVE, new FileDropHandler(this, false));
		new DropTarget(statisticList, DnDConstants.ACTION_COPY_OR_MOVE, new FileDropHandler(this, false));
		new DropTarget(queueList, DnDConstants.ACTION_COPY_OR_MOVE, new FileDropHandler(this, true));
		AWTEventListener listener = new AWTEventListener() {
			public final void eventDispatched(AWTEvent ev) {
				lastInputTime = System.currentTimeMillis();
			}
		};
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// The two masks are separate bits, so adding them selects both key and mouse-motion
		// events, which keep lastInputTime current.
		toolkit.addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}	

	/**
	 * JFrame calls this while it is being constructed, before this class's fields exist; the
	 * listeners read searchField and the other fields only when a key fires. Keys act on release:
	 * Pause toggles, Escape stops, and Backspace and Space go to the previous and next song unless
	 * the search field has focus, so typing there is not captured. The frame is disabled while
	 * each action runs.
	 */
	protected final JRootPane createRootPane() {
		ActionListener playPauseListener = new ActionListener() {
			public final void actionPerformed(ActionEvent actionEvent) {
				setEnabled(false);
				togglePlayPause();
				setEnabled(true);
			}
		};
		ActionListener prevListener = new ActionListener() {
			public final void actionPerformed(ActionEvent actionEvent) {
				if (!searchField.hasFocus()) {
					setEnabled(false);					
					playPrevious();
				setEnabled(true);
				}
			}
		};
		ActionListener stopListener = new ActionListener() {
			public final void actionPerformed(ActionEvent actionEvent) {
				setEnabled(false);					
				stopPlayer();
				setEnabled(true);
			}
		};		
		ActionListener nextListener = new ActionListener() {
			public final void actionPerformed(ActionEvent actionEvent) {
				if (!searchField.hasFocus()) {
					setEnabled(false);
					playNext();
				setEnabled(true);
				}				
			}
		};

		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(playPauseListener, KeyStroke.getKeyStroke(KeyEvent.VK_PAUSE, 0, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.registerKeyboardAction(prevListener, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.registerKeyboardAction(stopListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.registerKeyboardAction(nextListener, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true), JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	/**
	 * Dispatches on the type string. "AudioStarted" carries a Boolean: true updates the views and
	 * sets the button to "| |", while false retries via advanceQueue with failedStarts plus one.
	 * "AudioEnded" advances with history recorded.
	 */
	public final void onValue(Object value, String type) {			
		if (type.equals("volume")) {
			setVolume(((Integer)value).intValue());
		} else if (type.equals("similar")) {
			// A plain "Play Similar" label means the similar list was cleared, so the finder's
			// queued results are dropped rather than shown.
			if (playSimilarItem.getText().equals("Play Similar")) {
				SimilarSongFinder.resetQueue();
			} else {
				playSimilarItem.setText("Play Similar : " + value);
			}
		} else if (type.equals("AudioEnded")) {
			advanceQueue(0, true);
		} else if (type.equals("AudioMediaNotFound")) {
			String message = "JavaTunes could not find requested media" + "\n";
				message += "\nThe reason might be that Your media files have been deleted or moved.";
				message += "\nIf Your music is accessed from a remote computer, do check Your internet connection";
			JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.INFORMATION_MESSAGE); 
		} else if (type.equals("UpdateSongInfo")) {
			refreshState();
		} else if (type.equals("MetaDataChanged")) {		
			Log.logError("MetaDataChanged");
			// The cover view's displayedSong is cleared before currentSong is applied again for
			// its new metadata.
			albumCoverView.displayedSong = null;
			if (Settings.isFlagSet("ShowAlbumCover")) {
				albumCoverView.setSong(currentSong);
			}
			if (miniPlayer != null) miniPlayer.updateTitle();
		} else if (type.equals("AudioStarted")) {	
			boolean noErr = ((Boolean)value).booleanValue();
			if (noErr) {
				if (player.hasKaraoke()) {
					showKaraokeView();
				} else {
					showAlbumCoverView();
				}
				if (miniPlayer != null) miniPlayer.updateTitle();
				nowPlayingView.setTrack(currentSong);
				if (Settings.isFlagSet("ShowAlbumCover")) {
					albumCoverView.setSong(currentSong);
				}
				playPauseButton.setText("| |");
			} else {					
				advanceQueue(failedStarts + 1, false);
			}
		}
	}

	private void saveVolume() {
		// The slider value is written as text and the settings are saved at once.
		Settings.setString("Volume", volumeSlider.getVolume() +"");
		Settings.save();	
	}

	/**
	 * Runs before exit: volume, playlists and statistics are saved, then a changed library is
	 * saved only if the user answers Yes.
	 */
	private void shutdownApp() {
		saveVolume();
		PlaylistStore store = PlaylistStore.getInstance();		
		store.saveAll();
		StatsManager manager = new StatsManager();
		manager.save();
		int res = JOptionPane.YES_OPTION;
		if (SongLibrary.dirty) {
			res = JOptionPane.showConfirmDialog(this, "The global playlist has been changed. Save changes?", AppConfig.appName, JOptionPane.YES_NO_OPTION);
			if (res == JOptionPane.OK_OPTION) {
				SongLibrary instance = new SongLibrary();		
				SongLibrary.songs = allSongs;
				instance.save();
			}
		}
	}
}
