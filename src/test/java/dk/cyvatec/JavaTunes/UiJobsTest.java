/*
 * Drives one MainWindow, built once in startWindow, through its real listeners and menu actions,
 * against songs added to the shared static SongLibrary. Settings, LockGuard and the library are
 * static, so tests clean up what they change, and unlock runs before and after every test. Actions
 * that open a modal dialog block the caller, so a test first starts a User thread. That thread
 * polls the showing windows for the dialog, answers it on the event thread, and done() joins it
 * and returns what was found. Helpers read private MainWindow fields by reflection, fire menu
 * items with act, simulate file drops, and type passwords key by key.
 */
package dk.cyvatec.JavaTunes;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Lists, filters, drag and drop, random play, popup menu, options and lock through MainWindow. */
public class UiJobsTest {
	/**
	 * Shared by all tests; set once in startWindow.
	 */
	static MainWindow mw;
	static Song jazz1, jazz2, rock;

	@BeforeClass
	public static void startWindow() throws Exception {
		// The steps of JavaTunes.main after the single-instance check.
		new AppConfig();
		new Settings();
		new Images();
		jazz1 = song("Blue Train", "Jazz", "1957");
		jazz2 = song("So What", "Jazz", "1959");
		rock = song("Paranoid", "Rock", "1970");
		mw = MainWindow.getInstance();
		// A window with no tabs has not been laid out in this JVM, because getInstance returns a
		// singleton another test class may have built. Layout and listener registration therefore
		// run only once, so listeners are never added twice.
		boolean first = mw.sourceTabs.getTabCount() == 0;
		if (first) mw.initLayout();
		// Runs every time so the songs added above reach the window's lists and filters.
		mw.setSongLists(SongLibrary.songs, SongLibrary.albums, SongLibrary.karaokeSongs);
		mw.refreshFilters(null, null);
		if (first) {
			mw.registerListeners();
			mw.setSize(900, 620);
			mw.setVisible(true);
		}
	}

	@Before
	@After
	public void unlock() {
		// Clearing loginExpiry to -1 keeps a login remembered in one test from letting checkAccess
		// pass without a dialog in the next.
		mw.lockItem.setSelected(false);
		LockGuard.locked = false;
		LoginDialog.loginExpiry = -1;
	}

	/**
	 * Adds the song to the library; "Blue Train" gets the artist "Blue Train Band" and the path
	 * "/music/Blue Train.mp3".
	 */
	static Song song(String title, String genre, String year) {
		Song s = new Song();
		s.title = title;
		s.artist = title + " Band";
		s.genre = genre;
		s.year = year;
		s.filePath = "/music/" + title + ".mp3";
		SongLibrary.addSong(s);
		return s;
	}

	static Object field(String name) throws Exception {
		Field f = MainWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(mw);
	}

	static void act(Object source) {
		mw.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
	}

	interface Answer { void run(Object dialog) throws Exception; }

	/** A user answering the next dialog of the given type (or JOptionPane) on the event thread. */
	static class User extends Thread {
		/**
		 * found is written by this thread and read by done() after join.
		 */
		Class type; Answer answer; Object found;
		User(Class type, Answer answer) { this.type = type; this.answer = answer; start(); }
		public void run() {
			try {
				// Polls up to 300 × 50 ms = 15 s. A match is either the window itself or the first
				// component of a JDialog's content pane, which is where a JOptionPane sits.
				for (int i = 0; i < 300 && found == null; i++) {
					Window[] ws = Window.getWindows();
					for (int j = 0; j < ws.length && found == null; j++) {
						Object o = ws[j];
						if (!ws[j].isShowing()) continue;
						if (ws[j] instanceof JDialog && ((JDialog)ws[j]).getContentPane().getComponentCount() > 0)
							if (type.isInstance(((JDialog)ws[j]).getContentPane().getComponent(0))) o = ((JDialog)ws[j]).getContentPane().getComponent(0);
						if (type.isInstance(o)) found = o;
					}
					Thread.sleep(50);
				}
				// If nothing appeared, answer receives null; its exception is printed rather than
				// thrown, so the test then fails on its own asserts.
				final Object d = found;
				SwingUtilities.invokeAndWait(new Runnable() { public void run() {
					try { answer.run(d); } catch (Exception e) { throw new RuntimeException(e); }
				}});
			} catch (Exception e) { e.printStackTrace(); }
		}
		/**
		 * Waits up to 15 s for the answer and returns the matched dialog, or null.
		 */
		Object done() throws Exception { join(15000); return found; }
	}

	/** Types like a keyboard: the listener sees each key before the field inserts it. */
	static void type(LoginDialog d, String text, boolean remember) {
		d.rememberBox.setSelected(remember);
		for (int i = 0; i < text.length(); i++) {
			d.keyTyped(new KeyEvent(d.passwordField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, text.charAt(i)));
			d.passwordField.replaceSelection("" + text.charAt(i));
		}
		// Disposing ends the modal show, so the blocked action continues and reads the typed
		// password.
		d.dispose();
	}

	/**
	 * Closes the dialog that holds the option pane, which unblocks the code that showed it.
	 */
	static void close(Object pane) {
		SwingUtilities.getWindowAncestor((Component)pane).dispose();
	}

	@Test
	public void genreYearSearchClearAndReset() throws Exception {
		JComboBox genres = (JComboBox)field("genreBox");
		int jazz = 0;
		// Counts the Jazz songs in the whole library; this is the expected list size once the Jazz
		// filter is set.
		for (int i = 0; i < SongLibrary.songs.size(); i++) if (((Song)SongLibrary.songs.get(i)).genre.equals("Jazz")) jazz++;
		genres.setSelectedItem("Jazz");
		assertEquals(jazz, mw.allSongsModel.getSize());
		for (int i = 0; i < jazz; i++) assertEquals("Jazz", ((Song)mw.allSongsModel.getElementAt(i)).genre);
		((JComboBox)field("yearBox")).setSelectedItem("1970");
		assertTrue(mw.allSongsModel.items.contains(rock));
		for (int i = 0; i < mw.allSongsModel.getSize(); i++) assertEquals("1970", ((Song)mw.allSongsModel.getElementAt(i)).year);
		assertEquals(0, genres.getSelectedIndex());

		// The lower-case query is expected to match the title "So What" and leave only jazz2.
		mw.searchField.setText("so what");
		assertEquals(Arrays.asList(jazz2), mw.allSongsModel.items);
		JButton clear = (JButton)field("searchClearButton");
		clear.doClick();
		assertEquals("", mw.searchField.getText());
		genres.setSelectedItem("Rock");
		// Clear is expected to reset the genre filter as well as the search text.
		clear.doClick();
		assertEquals(0, genres.getSelectedIndex());
		assertEquals(SongLibrary.songs.size(), mw.allSongsModel.getSize());

		// 30 s without input resets the filters
		genres.setSelectedItem("Jazz");
		// lastInputTime is private. Set to now, refreshState keeps the filter; set 31 s back, past
		// the 30 s limit, it resets.
		Field last = MainWindow.class.getDeclaredField("lastInputTime");
		last.setAccessible(true);
		last.setLong(mw, System.currentTimeMillis());
		mw.refreshState();
		assertEquals(jazz, mw.allSongsModel.getSize());
		last.setLong(mw, System.currentTimeMillis() - 31000);
		mw.refreshState();
		assertEquals(0, genres.getSelectedIndex());
		assertEquals(SongLibrary.songs.size(), mw.allSongsModel.getSize());
	}

	@Test
	public void songsRowShowsTheWholeTitle() throws Exception {
		// Paints one renderer row into a 16 px image and finds the rightmost pixel that differs
		// from the top-left background pixel. For a width of 800 the title must reach at least 440
		// + the title's width - 2, the 2 px being slack.
		int width = mw.allSongsList.getWidth();
		Component row = mw.allSongsList.getCellRenderer().getListCellRendererComponent(mw.allSongsList, jazz1, 0, false, false);
		row.setSize(width, 16);
		BufferedImage image = new BufferedImage(width, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		row.paint(g);
		int right = 0;
		for (int x = 0; x < width; x++) for (int y = 0; y < 16; y++) if (image.getRGB(x, y) != image.getRGB(0, 0)) right = x;
		// the title column starts at 55% of the row
		assertTrue(right + " of " + width, right >= (int)(width * 0.55) + g.getFontMetrics().stringWidth(jazz1.title) - 2);
	}

	/**
	 * Calls the component's DropTarget directly with a copy drop at (5, 5); the transferable
	 * offers one file as a java file list.
	 */
	static void drop(Component list, final File file) {
		DropTarget target = list.getDropTarget();
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
					public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
					public Object getTransferData(DataFlavor f) { return Arrays.asList(new File[] {file}); }
				};
			}
		});
	}

	/**
	 * Copies from src/test/resources/audio relative to the working directory; Files.copy fails if
	 * the target already exists.
	 */
	static File copyAudio(File dir, String name) throws Exception {
		File f = new File(dir, name);
		Files.copy(new File("src/test/resources/audio/" + name).toPath(), f.toPath());
		return f;
	}

	@Test
	public void droppedFolderJoinsLibraryAndQueueDropOnlyQueues() throws Exception {
		// Tree: tone.mp3 at the top, cd1/tone.ogg below it, and notes.txt. The expected message "2
		// new files added" counts the two audio files found in both folders.
		File dir = Files.createTempDirectory("drop").toFile();
		File sub = new File(dir, "cd1");
		sub.mkdir();
		File mp3 = copyAudio(dir, "tone.mp3");
		copyAudio(sub, "tone.ogg");
		new File(dir, "notes.txt").createNewFile();
		// a library entry whose tags cannot be read stays when re-reading on drop is set
		Song notes = new Song();
		notes.filePath = new File(dir, "notes.txt").getAbsolutePath();
		SongLibrary.addSong(notes);
		Settings.setBoolean("ReReadTagsOnDragAndDrop", true);
		// Started before the drop because the result message is modal.
		User user = new User(JOptionPane.class, p -> close(p));
		drop(mw.allSongsList, dir);
		assertEquals("2 new files added", ((JOptionPane)user.done()).getMessage());
		assertSame(notes, SongLibrary.findByPath(notes.filePath));
		Settings.setBoolean("ReReadTagsOnDragAndDrop", false);
		SongLibrary.removeSong(notes);
		// The title comes from the dropped file's tags.
		assertEquals("Mp3 Tone", SongLibrary.findByPath(mp3.getAbsolutePath()).title);
		assertTrue(mw.allSongsModel.items.contains(SongLibrary.findByPath(mp3.getAbsolutePath())));

		File flac = copyAudio(dir, "tone.flac");
		int queued = mw.queueModel.getSize();
		// A drop on the queue is expected to queue the file without adding it to the library.
		drop(mw.queueScrollPane.getViewport().getView(), flac);
		assertEquals(queued + 1, mw.queueModel.getSize());
		assertEquals("Flac Tone", ((Song)mw.queueModel.getElementAt(queued)).title);
		assertNull(SongLibrary.findByPath(flac.getAbsolutePath()));
		mw.queueModel.removeIndex(queued);
	}

	@Test
	public void exceptedGenreIsNeverPickedByRandomPlay() throws Exception {
		// Ticks the Rock box with a mouse press 5 px inside its cell and then saves; the setting
		// is stored as the quoted name.
		new User(ExceptionListDialog.class, d -> {
			CheckBoxList list = ((ExceptionListDialog)d).genreList;
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (((JCheckBox)list.getModel().getElementAt(i)).getText().equals("Rock")) {
					Rectangle r = list.getCellBounds(i, i);
					list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 5, 1, false));
				}
			}
			((ExceptionListDialog)d).saveButton.doClick();
		});
		act(mw.exceptionListItem);
		assertEquals("\"Rock\"", Settings.getString("ExceptGenres"));
		// fillRandomSong is private. It is called 60 times; each call is expected to queue one
		// song, and none of them may be Rock.
		Method fill = MainWindow.class.getDeclaredMethod("fillRandomSong");
		fill.setAccessible(true);
		int queued = mw.queueModel.getSize();
		for (int i = 0; i < 60; i++) fill.invoke(mw);
		assertEquals(queued + 60, mw.queueModel.getSize());
		while (mw.queueModel.getSize() > queued) {
			assertNotEquals("Rock", ((Song)mw.queueModel.getElementAt(queued)).genre);
			mw.queueModel.removeIndex(queued);
		}
		// Clears the exception list and refreshes the filters so later tests see every genre.
		Settings.setString("ExceptGenres", "");
		mw.refreshFilters(null, null);
	}

	@Test
	public void popupMenuPlaysAddsInFrontCopiesAndLabels() throws Exception {
		PlaylistStore.debugEnabled = true;
		// A fresh PlaylistList2 supplies a popup menu whose selection is set directly below
		// instead of by a right click.
		PlaylistList2 list = new PlaylistList2(mw, mw.allSongsModel);
		mw.showAllSongs();
		int row = mw.allSongsModel.items.indexOf(jazz1);
		SongPopupMenu menu = list.popupMenu;
		menu.selectedRows = new int[] {row};
		menu.selectedItems = new Object[] {jazz1};
		// rock is queued first, so "add in front" must place jazz1 before an existing entry.
		mw.queueModel.addElement(rock);
		menu.addFrontItem.doClick();
		assertSame(jazz1, mw.queueModel.getElementAt(0));
		menu.copyLocationItem.doClick();
		assertEquals(jazz1.filePath + "\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		new User(PlaylistDialog.class, d -> {
			// Content pane components are found by position: 1 is the name box, 2 holds Create and
			// 3 holds Add.
			JComboBox box = (JComboBox)((PlaylistDialog)d).getContentPane().getComponent(1);
			box.setSelectedItem("Favourites");
			for (Component c : ((javax.swing.JPanel)((PlaylistDialog)d).getContentPane().getComponent(2)).getComponents()) if (((JButton)c).getText().equals("Create")) ((JButton)c).doClick();
			for (Component c : ((javax.swing.JPanel)((PlaylistDialog)d).getContentPane().getComponent(3)).getComponents()) if (((JButton)c).getText().equals("Add")) ((JButton)c).doClick();
		});
		menu.labelItem.doClick();
		// The newest label is expected to be the one just created; saveAll then writes it under
		// dataDir.
		Playlist label = (Playlist)PlaylistStore.getInstance().labels.get(PlaylistStore.getInstance().labels.size() - 1);
		assertEquals("Favourites", label.name);
		assertTrue(PlaylistStore.modified);
		PlaylistStore.getInstance().saveAll();
		File saved = new File(AppConfig.dataDir + AppConfig.fileSeparator + label.fileName);
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains(jazz1.filePath));
		saved.delete();

		// Empties the queue for the tests that follow.
		mw.queueModel.setItems(new java.util.ArrayList());
	}

	@Test
	public void playlistsRenameDeleteTheFirstAndSaveStoredSongsOnce() throws Exception {
		PlaylistDialog d = new PlaylistDialog(mw);
		JComboBox box = (JComboBox)d.getContentPane().getComponent(1);
		// By the assertions below, the buttons act as create (b[0]), rename (b[1]) and delete
		// (b[2]).
		Component[] b = ((javax.swing.JPanel)d.getContentPane().getComponent(2)).getComponents();
		box.setSelectedItem("Mix");
		((JButton)b[0]).doClick();
		Playlist mix = (Playlist)box.getSelectedItem();
		box.setSelectedItem("Party");
		((JButton)b[1]).doClick();
		assertEquals("Party", mix.name);
		box.setSelectedIndex(0);
		Playlist first = (Playlist)box.getSelectedItem();
		((JButton)b[2]).doClick();
		assertFalse(PlaylistStore.getInstance().labels.contains(first));
		d.dispose();

		File f = new File(AppConfig.dataDir + AppConfig.fileSeparator + "stored.txt");
		// The file already holds a line for jazz1. After adding jazz1 and jazz2, exactly 2 lines
		// mean jazz1 was written only once.
		Files.write(f.toPath(), dk.cyvatec.common.CsvUtils.joinQuoted(new String[] {jazz1.filePath, ""}).getBytes());
		Playlist stored = new Playlist("Stored", "stored.txt");
		stored.addEntries(new Object[] {jazz1, jazz2});
		stored.save();
		assertEquals(2, new String(Files.readAllBytes(f.toPath())).split("\n").length);
		f.delete();
	}

	@Test
	public void listModelKeepsTheSelectionOnItsRowWhenRowsComeAndGo() {
		// Insert "f" at 4 gives a b c d f e, and "d" stays selected. Selecting index 5 ("e") and
		// removing 1 and 3 (b, d) leaves a c f e, with the selection on "e" at index 3.
		ItemListModel model = new ItemListModel();
		model.items.addAll(Arrays.asList("a", "b", "c", "d", "e"));
		javax.swing.JList list = new javax.swing.JList(model);
		list.setSelectedIndex(3);
		model.insertElement(4, "f");
		assertEquals("d", list.getSelectedValue());
		list.setSelectedIndex(5);
		model.removeIndices(new int[] {1, 3});
		assertEquals("e", list.getSelectedValue());
	}

	@Test
	public void enterQueuesAndDeleteRemovesTheSelection() throws Exception {
		Song extra = song("Extra", "Pop", "2000");
		mw.showAllSongs();
		mw.allSongsList.setSelectedValue(extra, false);
		int queued = mw.queueModel.getSize();
		mw.allSongsList.dispatchEvent(new KeyEvent(mw.allSongsList, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertSame(extra, mw.queueModel.getElementAt(queued));
		mw.queueModel.removeIndex(queued);
		// Answers Yes to the removal question by setting the option pane's value.
		User user = new User(JOptionPane.class, p -> ((JOptionPane)p).setValue(new Integer(JOptionPane.YES_OPTION)));
		mw.allSongsList.dispatchEvent(new KeyEvent(mw.allSongsList, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, (char)127));
		assertEquals("Remove selected songs from the Global Playlist?", ((JOptionPane)user.done()).getMessage());
		assertFalse(mw.allSongsModel.items.contains(extra));
		assertFalse(SongLibrary.songs.contains(extra));
		assertNull(SongLibrary.findByPath(extra.filePath));
	}

	@Test
	public void optionsAreSavedAndReadBack() throws Exception {
		Field props = Settings.class.getDeclaredField("props");
		props.setAccessible(true);
		// A clone of the settings, put back at the end so the test's options do not leak.
		Object before = ((Properties)props.get(null)).clone();
		new User(OptionsDialog.class, d -> {
			OptionsDialog o = (OptionsDialog)d;
			o.shuffleBox.setSelected(true);
			o.queueMaxField.setText("7");
			o.lastFmUserField.setText("listener");
			o.lastFmPasswordField.setText("secret");
			o.saveButton.doClick();
		});
		act(mw.optionsItem);
		Settings.save();
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(AppConfig.settingsFile);
		p.load(in);
		in.close();
		// The shuffle box is saved as PlayRandom "1", and the password only in its encrypted form.
		assertEquals("1", p.getProperty("PlayRandom"));
		assertEquals("7", p.getProperty("QueueMaxSize"));
		assertEquals(Settings.encrypt("secret"), p.getProperty("LastFmPassword"));
		assertFalse(p.containsValue("secret"));

		User user = new User(OptionsDialog.class, d -> ((OptionsDialog)d).cancelButton.doClick());
		act(mw.optionsItem);
		// Reopening shows the saved values, with the password decrypted back into the field.
		OptionsDialog o = (OptionsDialog)user.done();
		assertEquals("secret", new String(o.lastFmPasswordField.getPassword()));
		assertEquals("listener", o.lastFmUserField.getText());
		assertTrue(o.shuffleBox.isSelected());
		props.set(null, before);
		Settings.save();
	}

	@Test
	public void lockAsksForThePasswordBeforeLockedFunctions() throws Exception {
		// The item is ticked first, as a user click would do, before its action runs. A wrong
		// password is expected to leave the program unlocked and untick the item.
		mw.lockItem.setSelected(true);
		new User(LoginDialog.class, d -> type((LoginDialog)d, "wrong", false));
		act(mw.lockItem);
		assertFalse(LockGuard.locked);
		assertFalse(mw.lockItem.isSelected());

		mw.lockItem.setSelected(true);
		new User(LoginDialog.class, d -> type((LoginDialog)d, "changeme", false));
		act(mw.lockItem);
		assertTrue(LockGuard.locked);

		// a locked function: refused with a wrong password, let through after the right one
		User user = new User(LoginDialog.class, d -> type((LoginDialog)d, "guess", false));
		// With the wrong password no Exception List dialog opens; done() just waits until the
		// login is answered.
		act(mw.exceptionListItem);
		user.done();
		User dialog = new User(ExceptionListDialog.class, d -> ((ExceptionListDialog)d).cancelButton.doClick());
		// The dialog watcher starts first, so it catches the Exception List dialog that should
		// open after the correct login with "remember" ticked.
		new User(LoginDialog.class, d -> type((LoginDialog)d, "changeme", true));
		act(mw.exceptionListItem);
		assertNotNull(dialog.done());
		// remembered for 20 seconds: no dialog
		assertTrue(LockGuard.checkAccess(mw));
		LoginDialog.loginExpiry = -1;

		// a LockPassword setting takes the built-in password's place
		Settings.setString("LockPassword", "tune42");
		// checkAccess shows the login on this thread, and the User thread answers it with the new
		// password.
		new User(LoginDialog.class, d -> type((LoginDialog)d, "tune42", false));
		assertTrue(LockGuard.checkAccess(mw));
		Field props = Settings.class.getDeclaredField("props");
		props.setAccessible(true);
		((Properties)props.get(null)).remove("LockPassword");
	}
}
