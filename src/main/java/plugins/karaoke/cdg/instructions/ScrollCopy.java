package plugins.karaoke.cdg.instructions;

/**
 * Like SCROLL PRESET, but pixels leaving one edge wrap to the opposite edge.
 */
public final class ScrollCopy {

	/**
	 * This function is used to implement the CDG SCROLL COPY instruction
	 * @param cdgPacket A byte array that represents the SCROLL COPY instruction
	 * @param screen A byte array that represents pixel data of the image on screen
	 * @return Returns 'true' if the screen has changed from the previous iteration,'false' otherwise
	 */
	public static boolean scroll(byte[] cdgPacket, byte[] screen) {
		
		// 3600 bytes holds 12 rows of 300, the largest vertical wrap; a horizontal wrap needs at
		// most 6.
		byte[] tempScreen=new byte[3600];
		byte	horizontalDirection,
				verticalDirection,
				horizontalOffset,
				verticalOffset;
		boolean change=false;
		
				
		horizontalDirection	=(byte)((cdgPacket[1] & 0x30) >> 4);
		verticalDirection	=(byte)((cdgPacket[2] & 0x30) >> 4);
		
		horizontalOffset	=(byte)((cdgPacket[1] & 0x07) % 6);
		verticalOffset		=(byte)((cdgPacket[2] & 0x0F) % 12);
		
		switch(horizontalDirection)
		{
		case 0: horizontalDirection =horizontalOffset;		break;
		// Only whole-tile scrolls set change; offset-only scrolls return false.
		case 1: horizontalDirection =-6; change=true;		break;
		case 2: horizontalDirection =6;	 change=true;		break;
		default: horizontalDirection =0;					break;
		}
		
		//If horizontalDirection is > 0, then we move all pixels to the left.  Otherwise, move right
		if (horizontalDirection>0)
		{
			for (int i=0;i<216;i++)
			{
				//Saves the row
				System.arraycopy(screen,(i*300),tempScreen,0,horizontalDirection);
				System.arraycopy(screen,(i*300)+horizontalDirection,screen,(i*300),(300-horizontalDirection));
				System.arraycopy(tempScreen,0,screen,(i*300)+(300-horizontalDirection),horizontalDirection);
			}
		}
		else if (horizontalDirection<0)
		{
			horizontalDirection=(byte)(horizontalDirection*-1);
			for (int i=0;i<216;i++)
			{
				//Saves the row
				System.arraycopy(screen,(i*300)+(300-horizontalDirection),tempScreen,0,horizontalDirection);
				System.arraycopy(screen,(i*300),screen,(i*300)+horizontalDirection,(300-horizontalDirection));
				System.arraycopy(tempScreen,0,screen,(i*300),horizontalDirection);
			}
		}
		
		switch(verticalDirection)
		{
		case 0: verticalDirection=verticalOffset;		break;
		case 1: verticalDirection=-12;	change=true;	break;
		case 2: verticalDirection=12;	change=true;	break;
		default: verticalDirection=0;					break;
		}
		
		// If verticalDirection is > 0, then we move all pixels up.  Otherwise move down
		if (verticalDirection>0)
		{
			//Saves the row(s) of pixels that are "wrapping" from Top to Bottom of the screen
			System.arraycopy(screen,0,tempScreen,0,(300*verticalDirection));
			// Rows that wrap are already saved in tempScreen, so this shift may overwrite them.
			System.arraycopy(screen,verticalDirection*300,screen,0,(300*(216-verticalDirection)));
			System.arraycopy(tempScreen,0,screen,(216-verticalDirection)*300,300*verticalDirection);
		}
		else if (verticalDirection<0)
		{
			verticalDirection*=-1;
			// Shifting down by 12 saves rows 204..215 and restores them as rows 0..11.
			System.arraycopy(screen,(216-verticalDirection)*300,tempScreen,0,300*verticalDirection);
			System.arraycopy(screen,0,screen,verticalDirection*300,300*(216-verticalDirection));
			System.arraycopy(tempScreen,0,screen,0,300*verticalDirection);
		}
		
		return change;
	}
}
