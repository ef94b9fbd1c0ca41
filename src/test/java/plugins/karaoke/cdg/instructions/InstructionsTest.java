/*
 * Checks CD+G instructions against a 300 by 216 screen of colour indices at y * 300 + x; JUnit 4
 * makes a new instance per test, so each starts zeroed.
 */
package plugins.karaoke.cdg.instructions;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

public class InstructionsTest {
	byte[] screen = new byte[300 * 216];

	@Test
	public void colourTableHighFillsEntriesEightToFifteen() {
		Color[] colors = new Color[16];
		byte[] data = new byte[16];
		data[2] = 0x7E; // red 15, green 10 (the 0x40 subcode bit is dropped)
		data[3] = 0x25; // blue 5
		ColorTable.loadColors(data, 8, colors);
		// Each entry takes two bytes, so bytes 2 and 3 give entry 9; 4-bit channels scale by 17,
		// giving 255, 170 and 85.
		assertEquals(new Color(255, 170, 85), colors[9]);
		assertEquals(Color.black, colors[8]);
	}

	@Test
	public void xorTileCombinesWithTheScreen() {
		Arrays.fill(screen, (byte)5);
		// Row 1 and column 2 put the tile at x 12, y 12; 0x20 gives only the first row's leftmost
		// pixel colour 6.
		byte[] data = {1, 6, 1, 2, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		TileBlock.drawTile(data, screen, true);
		assertEquals(5 ^ 6, screen[12 * 300 + 12]);
		assertEquals(5 ^ 1, screen[12 * 300 + 13]);
		assertEquals(5, screen[24 * 300 + 12]);
		TileBlock.drawTile(data, screen, false);
		assertEquals(6, screen[12 * 300 + 12]);
		assertEquals(1, screen[12 * 300 + 13]);
	}

	@Test
	public void scrollPresetFillsWithItsColour() {
		screen[12 * 300 + 7] = 9;
		ScrollPreset.scroll(new byte[] {3, 0, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, screen);
		assertEquals(9, screen[7]);
		assertEquals(3, screen[215 * 300 + 299]);
		assertEquals(3, screen[204 * 300]);
		assertEquals(0, screen[203 * 300]);
	}

	@Test
	public void scrollCopyWrapsAround() {
		screen[0] = 9;
		screen[215 * 300 + 299] = 4;
		// Pixels move 6 left and 12 down with wrap-around: (0,0) reaches (294,12) and (299,215)
		// reaches (293,11).
		ScrollCopy.scroll(new byte[] {0, 0x20, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, screen);
		assertEquals(9, screen[12 * 300 + 294]);
		assertEquals(4, screen[11 * 300 + 293]);
		assertEquals(0, screen[0]);
	}
}
