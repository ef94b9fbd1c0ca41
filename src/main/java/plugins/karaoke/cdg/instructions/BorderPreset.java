package plugins.karaoke.cdg.instructions;

import java.util.Arrays;

/**
 * Border is 6 pixels on each side and 12 rows at top and bottom of the 300 by 216 buffer.
 */
public final class BorderPreset {

	static byte colour;
	
	/**This function is used to implement the CDG BORDER PRESET instruction. After creating
	the MEMORY BORDER command must be created in a way suited to be used by this class
	@param cdgPacket A byte array that represents the BORDER PRESET instruction
	@param screen A byte array that represents pixel data of the imge on screen*/
	public static void drawBorder(byte[] cdgPacket, byte[] screen) {
		//Get color to make Scren Color
		colour = (byte)(cdgPacket[0] & 0x0F);
		/*Each row in the Video Memory is 300 pixels wide, so the top 12 rows
		of the border are 12 * 300 = 3600.  We start at offset 0 and extend
		for 3600. */
		Arrays.fill(screen, 0, 3600, colour);
		/*We start at offset (3600 + 57600 offset for body = 61200 to end of the screen.
		This has the color of screen bottom*/
		Arrays.fill(screen, 61200, 64800, colour);
		// Rows 12..203 are the rows between the top and bottom border bands.
		for( int i = 12; i < 204; i++ )
		{
			/*Create left border.  Starting at offset 3600, fill 6 border
			pixels on each row, each time adding 300 to the beginning offset */
			Arrays.fill(screen, (i * 300), (i * 300) + 6, colour);
			/*Creates a right border.  Start at just before the end of each row (300) and
			fill another 6 border pixels */
			Arrays.fill(screen, (i * 300) + 294, (i * 300) + 294 + 6, colour);
		}
	}
}
