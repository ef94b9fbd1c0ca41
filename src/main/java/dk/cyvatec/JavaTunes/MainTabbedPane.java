/*
 * Holds the song, album, statistic and feed views, each wrapped in a scroll pane, plus a karaoke
 * tab that can be inserted later. Callers assign the public table fields and then call initTabs,
 * which builds the scroll panes. addKaraokeTab and scrollToTop use those panes, so they must come
 * after initTabs. getAdjustedSelectedIndex lets other code use fixed tab positions whether or not
 * the karaoke tab is present.
 */
package dk.cyvatec.JavaTunes;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import dk.cyvatec.common.Log;

public final class MainTabbedPane extends JTabbedPane {

	public PlaylistList2 songTable;
	public PlaylistList2 karaokeTable;
	public PlaylistView albumTable;
	public PlaylistView statisticTable;
	public PlaylistList2 extraTable;
	/**
	 * Set by addKaraokeTab; it decides whether getAdjustedSelectedIndex shifts indices.
	 */
	public boolean karaokeAdded = false;
	JScrollPane songsScroll;
	JScrollPane karaokeScroll;

	public MainTabbedPane() {
	}

	public final void scrollToTop() {
		songsScroll.getVerticalScrollBar().setValue(0);
	}

	public final void initTabs() {
		JScrollPane albumScroll;
		JScrollPane statScroll;
		JScrollPane extraScroll;
		Log.logError("Tab initialized");
		// Each scroll pane wraps whatever its table field holds at this moment, so the fields must
		// be set before this call.
		songsScroll = new JScrollPane(songTable);
		albumScroll = new JScrollPane(albumTable);
		// Built here but not added; addKaraokeTab inserts it later.
		karaokeScroll = new JScrollPane(karaokeTable);
		statScroll = new JScrollPane(statisticTable);
		extraScroll = new JScrollPane(extraTable);
		addTab(" Songs", new ImageIcon(Images.nodeImage), songsScroll, "Shows all songs");
		addTab(" Albums", new ImageIcon(Images.cdImage), albumScroll, "Shows songs grouped by albums");
		addTab(" Statistic", new ImageIcon(Images.statImage), statScroll, "Shows the most played songs");
		addTab(" Feed", new ImageIcon(Images.rssImage), extraScroll, "Shows the items of RSS feeds");

		this.setMinimumSize(this.getPreferredSize());
		this.setBorder(null);

		songsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		albumScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		karaokeScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		statScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}

	public final void addKaraokeTab() {
		// Inserted at position 2, after Songs and Albums, which moves Statistic to 3 and Feed to
		// 4.
		insertTab(" Karaoke", new ImageIcon(Images.micImage), karaokeScroll, "Shows karaoke songs", 2);
		karaokeAdded = true;
	}

	// Maps the visible tab index to the index it would have with the karaoke tab present
	public final int getAdjustedSelectedIndex() {
		int idx = getSelectedIndex();
		// Without karaoke, Statistic at visible 2 maps to 3 and Feed at 3 maps to 4. Indices 0 and
		// 1, and -1 when nothing is selected, pass through unchanged.
		if (karaokeAdded == false && idx > 1) {
			idx++;
		}
		return idx;
	}
}
