package plugins.karaoke.cdg.instructions;

import java.awt.Color;

/**
 * Colours are 4 bits per channel, packed as two 6-bit bytes per entry; eight entries per packet.
 */
public abstract class ColorTable {

	/**
	 * This function is used to implement the CDG LOAD COLOR TABLE instruction
	 * @param cdgPacket A byte array that represents the Color Table(s) instruction
	 * @param offset This value selects which Color Table to load(0 or 8)
	 * @param colors Holds all of the Color Table(s)
	 */
	public static void loadColors(byte[] cdgPacket,int offset, Color[] colors) {
		byte high, low;

		// Each step reads one byte pair and writes entry offset + i/2, so offset 8 writes entries
		// 8..15.
		for (int i = 0; i < 16; i+=2) {
			high = (byte)(cdgPacket[i] & 0x3F);
			low = (byte)(cdgPacket[i+1] & 0x3F);

			// Multiplying by 17 stretches 0..15 to 0..255, e.g. 15 * 17 = 255.
			setColor(colors, offset, i, (high >> 2) * 17,
					(((high & 0x3) * 4) + (low >> 4)) * 17, (low & 0xF) * 17);
		}
	}


	public static void setColor(Color[] colors, int offset, int i, int r, int g, int b) {
		colors[offset + i/2] = new Color(r, g, b);
	}
}
