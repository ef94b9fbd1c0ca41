package plugins.karaoke.cdg.instructions;

import java.awt.Rectangle;

/**
 * Tiles are 6 by 12 pixels; rows and bounds are static and the returned Rectangle is reused by
 * every call.
 */
public final class TileBlock {

	private static byte[]	rows = new byte[12];
	private static Rectangle bounds = new Rectangle(0, 0, 6, 12);
	private static byte	colorZero, colorOne;

	/**This function is used to implement the CDG TILE BLOCK instruction. After creating
	the TILE BLOCK command must be created in a way suited to be used by this class
	@param cdgPacket A byte array that represents the TILE BLOCK instruction
	@param screen A byte array that represents pixel data of the imge on screen
	@param xor If 'true' the tile pixels are XORed onto the screen, otherwise they replace it
	@return Returns the bounds of the tile that was drawn*/
	public static Rectangle drawTile(byte[] cdgPacket, byte[] screen, boolean xor){
		int pos;
		byte index = 0;

		colorZero =  (byte)(cdgPacket[0] & 0x0F);
		colorOne =  (byte)(cdgPacket[1] & 0x0F);
		byte row = (byte)(cdgPacket[2] & 0x1F);
		byte col =  (byte)(cdgPacket[3] & 0x3F);

		for (int i = 0; i < 12; i++)
			rows[i] = (byte)(cdgPacket[i+4] & 0x3F);

		// col 2, row 3 gives x 12, y 36 and start offset 36 * 300 + 12 = 10812.
		bounds.x = col * 6;
		bounds.y = row * 12;

		pos = ((bounds.y) * 300) + bounds.x;
		for (int i = 0; i < rows.length; i++)
		{
			for(int j = 0; j < 6; j++)
			{
				try{
				// The low bit is drawn at the rightmost column (5 - j), then shifted out.
				if ((rows[index] & 0x01) == 0) {
						if (xor) {
							screen[pos + (5 - j)] ^= colorZero;
						} else {
							screen[pos + (5 - j)] = colorZero;
						}
					} else {
						if (xor) {
							screen[pos + (5 - j)] ^= colorOne;
						} else {
							screen[pos + (5 - j)] = colorOne;
						}
					}
				}
				catch(java.lang.ArrayIndexOutOfBoundsException e){
					// An out-of-range pixel is skipped and drawing continues with the next one.
					System.out.println("Problem in reading tile block");
				}
				rows[index] >>= 1;
			}
			index++;
			pos += 300;
		}

		return bounds;
	}

}
