package plugins.karaoke.cdg.instructions;

import java.util.Arrays;

/**
 * State is held in static fields, so concurrent calls share it.
 */
public final class MemoryPreset {
	private static byte	presetColor,
						repeatIndex;

	private static byte[]	pattern = new byte[14];
	
	/**This function is used to implement the CDG MEMORY PRESET instruction. After creating
	the MEMORY PRESET command must be created in a way suited to be used by this class
	@param cdgPacket A byte array that represents the MEMORY PRESET instruction
	@param screen A byte array that represents pixel data of the imge on screen
	@return Returns 'true' if the screen has changed from the previous iteration,
	'false' otherwise*/
	public static boolean preset(byte[] cdgPacket, byte[] screen) {
		presetColor = (byte)(cdgPacket[0] & 0x0F);
		repeatIndex = (byte)(cdgPacket[1] & 0x0F);
		
		// Repeated copies of the same preset are ignored so the screen is cleared once.
		if (repeatIndex != 0)//only the packet with repeat index 0 is handled
			return false;
		
		// The pattern is stored but does not affect the fill, which uses only presetColor.
		for (int i = 0; i < pattern.length; i++)
			pattern[i] = (byte)(cdgPacket[i + 2] & 0x3F);

		fill(screen, presetColor);
	
		return true;
	}

	private static void fill(byte[] data, byte value){
		Arrays.fill(data, value);
	}
}
