package plugins.karaoke.cdg.io;

/**This is a helper class for the CDGFileReader.  No synchronization is
performed on this class, so users should take care when instantiating and/or
manipulating CdgPacket objects.
@see CdgFileReader*/
public final class CdgPacket {
	/**
	 * Each packet is 24 bytes: command, instruction, 2 parity, 16 data, 4 trailer.
	 */
	private byte	command,
	parity[] = new byte[2],
	trailer[] = new byte[4];
	public byte instruction;
	public byte[] data = new byte[16];

	public static byte		MEMORY_PRESET			= 1,
	BORDER_PRESET			= 2,
	TILE_BLOCK				= 6,
	SCROLL_PRESET			= 20,
	SCROLL_COPY				= 24,
	DEF_TRANSPARENT_COLOR	= 28,
	LOAD_COLOR_TABLE_LOW	= 30,
	LOAD_COLOR_TABLE_HIGH	= 31,
	TILE_BLOCK_XOR			= 38;

	/**
	 * offset must leave 24 readable bytes in cdgData.
	 */
	public CdgPacket( final byte[] cdgData, final int offset )
	{
		// Command and instruction keep only their low 6 bits.
		command		= (byte)( cdgData[offset+0]  & 0x3F);
		instruction	= (byte)( cdgData[offset+1]  & 0x3F);

		//note that we don't do anything with any of this parity/data because we don't use it
		parity[0]	= cdgData[offset+2];
		parity[1]	= cdgData[offset+3];

		for( int i = 0; i < 16; i++ )
			data[i] = cdgData[offset+4+i];

		trailer[0]	= cdgData[offset+20];
		trailer[1]	= cdgData[offset+21];
		trailer[2]	= cdgData[offset+22];
		trailer[3]	= cdgData[offset+23];
	}

	public final String toString()
	{
		String s = "";
		// Only command 9 is named; other commands, or unknown instructions, give an empty string.
		if (command == 9) {
			if (instruction == MEMORY_PRESET) s+="Memory Preset";
			else if (instruction == BORDER_PRESET) s+="Border Preset";
			else if (instruction == TILE_BLOCK) s+="Tile Block(normal)";
			else if (instruction == SCROLL_PRESET) s+="Scroll Preset";
			else if (instruction == SCROLL_COPY) s+="Scroll Copy";
			else if (instruction == DEF_TRANSPARENT_COLOR) s+="Def trans color";
			else if (instruction == LOAD_COLOR_TABLE_LOW) s+="Load color table (entries 0-7)";
			else if (instruction == LOAD_COLOR_TABLE_HIGH) s+="Load color table (entries 8-15)";
			else if (instruction == TILE_BLOCK_XOR) s+="Tile Block(xor)";
		}
		return s;
	}
}
