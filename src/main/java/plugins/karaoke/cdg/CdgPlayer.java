/*
 * Plays CD+G graphics as one shared instance. A daemon thread reads all packets of cdgPath and
 * repeatedly asks player for its position. It applies every packet due by then to a 300 by 216
 * screen of colour indexes and a 16-entry palette. Whenever a packet changed anything, it
 * publishes a fresh RGB image to its observers. create must come before the fields are set and
 * start is called, so that an earlier thread ends first.
 */
package plugins.karaoke.cdg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Observable;

import dk.cyvatec.JavaTunes.Player;
import dk.cyvatec.common.Log;
import plugins.karaoke.cdg.instructions.BorderPreset;
import plugins.karaoke.cdg.instructions.ColorTable;
import plugins.karaoke.cdg.instructions.MemoryPreset;
import plugins.karaoke.cdg.instructions.ScrollCopy;
import plugins.karaoke.cdg.instructions.ScrollPreset;
import plugins.karaoke.cdg.instructions.TileBlock;
import plugins.karaoke.cdg.io.CdgFileReader;
import plugins.karaoke.cdg.io.CdgPacket;

/**
 * Draws the CD+G packets of cdgPath in step with player's audio position (300 packets a second)
 * and hands each changed screen, as an image, to its observers.
 */
public final class CdgPlayer extends Observable implements Runnable {
	/**
	 * The one instance; getInstance and create both hand it out.
	 */
	private static final CdgPlayer instance = new CdgPlayer();

	/**
	 * Must be set before start, because run reads the file only when the thread begins.
	 */
	public String cdgPath;
	/**
	 * Its getPosition, scaled by 300/1000, gives the number of packets due.
	 */
	public Player player;

	/**
	 * Each byte is a palette index for one pixel, row by row, 300 per row.
	 */
	byte[] screen = new byte[300 * 216];
	/**
	 * Filled by the two colour-table loads, entries 0-7 and 8-15.
	 */
	Color[] colors = new Color[16];
	/**
	 * A running thread keeps drawing only while this still refers to it. Clearing or replacing it
	 * makes the old thread stop at its next check.
	 */
	private volatile Thread thread;

	public static CdgPlayer getInstance() {
		return instance;
	}

	/** The one player, stopped and ready for a new song. */
	public static CdgPlayer create() {
		// This ends any thread still drawing for the previous song before the caller sets up the
		// next one.
		instance.stop();
		return instance;
	}

	public synchronized void start() {
		// Each start begins from a blank screen in an all-black palette.
		Arrays.fill(screen, (byte)0);
		Arrays.fill(colors, Color.black);
		thread = new Thread(this, "CdgPlayer");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		// Nothing is interrupted. The thread sees the change within one 40 ms sleep and returns.
		thread = null;
	}

	public void run() {
		try {
			// All packets are loaded up front, so a read failure ends playback before anything is
			// drawn, and it is only logged.
			CdgPacket[] packets = new CdgFileReader(cdgPath).packets;
			// Shows the blank screen at once, so observers drop the last song's picture.
			showScreen();
			int next = 0;
			while (thread == Thread.currentThread() && next < packets.length) {
				// For a position of 2000, due is 2000*300/1000 = 600. Packets 0-599 are applied,
				// capped at the number of packets in the file.
				int due = Math.min(packets.length, (int)(player.getPosition() * 300L / 1000));
				boolean changed = false;
				for (; next < due; next++) {
					changed |= apply(packets[next]);
				}
				// This check is repeated so that a thread stopped while applying packets does not
				// publish over the next song's screen.
				if (changed && thread == Thread.currentThread()) showScreen();
				// Sets the polling rate, about 25 checks a second.
				Thread.sleep(40);
			}
		} catch (Exception ex) {
			Log.logException(ex);
		}
	}

	/** Applies one packet to screen and colors; true when it is a drawing instruction. */
	boolean apply(CdgPacket packet) {
		// Each instruction class edits screen or colors in place. Packets with an unknown
		// instruction are skipped and return false, so they cause no redraw.
		byte[] data = packet.data;
		int instruction = packet.instruction;
		if (instruction == CdgPacket.MEMORY_PRESET) MemoryPreset.preset(data, screen);
		else if (instruction == CdgPacket.BORDER_PRESET) BorderPreset.drawBorder(data, screen);
		else if (instruction == CdgPacket.TILE_BLOCK) TileBlock.drawTile(data, screen, false);
		else if (instruction == CdgPacket.TILE_BLOCK_XOR) TileBlock.drawTile(data, screen, true);
		else if (instruction == CdgPacket.SCROLL_PRESET) ScrollPreset.scroll(data, screen);
		else if (instruction == CdgPacket.SCROLL_COPY) ScrollCopy.scroll(data, screen);
		else if (instruction == CdgPacket.LOAD_COLOR_TABLE_LOW) ColorTable.loadColors(data, 0, colors);
		else if (instruction == CdgPacket.LOAD_COLOR_TABLE_HIGH) ColorTable.loadColors(data, 8, colors);
		else return false;
		return true;
	}

	private void showScreen() {
		// This builds a new image each time, so an observer may keep the one it was given.
		int[] rgb = new int[screen.length];
		for (int i = 0; i < screen.length; i++) {
			rgb[i] = colors[screen[i]].getRGB();
		}
		BufferedImage image = new BufferedImage(300, 216, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 300, 216, rgb, 0, 300);
		// Observable only notifies after setChanged.
		setChanged();
		notifyObservers(image);
	}
}
