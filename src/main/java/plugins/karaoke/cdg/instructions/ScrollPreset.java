package plugins.karaoke.cdg.instructions;

import java.util.Arrays;

/**
 * Screen buffer is 300 pixels per row and 216 rows (64800 bytes); scrolled-in pixels are filled
 * with a colour instead of wrapping.
 */
public final class ScrollPreset {

	/**This function is used to implement the CDG SCROLL PRESET instruction. After creating
	the SCROLL PRESET command must be created in a way suited to be used by this class
	@param cdgPacket A byte array that represents the SCROLL PRESET instruction
	@param screen A byte array that represents pixel data of the imge on screen
	@return Returns 'true' if the screen has changed from the previous iteration,
	'false' otherwise*/
	public static boolean scroll(byte[] cdgPacket, byte[] screen) {
		byte	horizontalDirection,
		verticalDirection,
		horizontalOffset,
		verticalOffset,
		color;
		boolean change = false;
		
		color = (byte)(cdgPacket[0] & 0x0F);
		
		horizontalDirection	= (byte)((cdgPacket[1] & 0x30) >> 4);
		verticalDirection	= (byte)((cdgPacket[2] & 0x30) >> 4);
		
		// Offsets are reduced modulo the tile size, so 7 becomes 1 horizontally and 13 becomes 1
		// vertically.
		horizontalOffset	= (byte)((cdgPacket[1] & 0x07) % 6);
		verticalOffset		= (byte)((cdgPacket[2] & 0x0F) % 12);
		
		switch(horizontalDirection)
		{
		// Direction 0 uses the offset as a shift and does not set change; 1 and 2 shift by a whole
		// tile; 3 does nothing.
		case 0: horizontalDirection = horizontalOffset; break;
		case 1: horizontalDirection = -6; change = true; break;
		case 2: horizontalDirection = 6; change = true; break;
		default: horizontalDirection = 0; break;
		}
		
		//If horizontalDirection is > 0, then we move all pixels to the left.  Otherwise, move right
		if (horizontalDirection > 0)
		{
			for (int i = 0; i < 216; i++)
			{
				// arraycopy handles overlapping ranges within the same array as if through a
				// temporary copy, so shifting in place is correct.
				System.arraycopy(screen, (i * 300) + horizontalDirection, screen, (i * 300), (300 - horizontalDirection));
				Arrays.fill( screen, (i * 300) + (300 - horizontalDirection), (i * 300) + 300, color );
			}
		}
		else if (horizontalDirection < 0)
		{
			horizontalDirection = (byte)(horizontalDirection * -1);
			for (int i = 0; i < 216; i++)
			{
				System.arraycopy(screen, (i * 300), screen, (i * 300) + horizontalDirection, (300 - horizontalDirection));
				Arrays.fill( screen, (i * 300) , (i * 300) + horizontalDirection, color);
			}
		}
		
		switch(verticalDirection)
		{
		case 0: verticalDirection = verticalOffset; break;
		case 1: verticalDirection = -12; change = true; break;
		case 2: verticalDirection = 12; change = true; break;
		default: verticalDirection = 0; break;
		}
		
		// If verticalDirection is > 0, then we move all pixels up.  Otherwise move down
		if (verticalDirection > 0)
		{
			// Shifting up by 12 rows copies rows 12..215 to rows 0..203, then fills rows 204..215.
			System.arraycopy(screen, verticalDirection * 300, screen, 0, (300 * (216 - verticalDirection)));
			Arrays.fill( screen, (216 - verticalDirection) * 300, (216 - verticalDirection) * 300 + (300 * verticalDirection), color );
		}
		else if (verticalDirection < 0)
		{
			verticalDirection = (byte)(verticalDirection * -1);
			System.arraycopy(screen, 0, screen, verticalDirection * 300, (300 * (216 - verticalDirection)));
			Arrays.fill( screen, 0, 300 * verticalDirection, color );
		}
		
		return change;
	}
}
