package plugins.karaoke.cdg.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class CdgFileReader {
	public CdgPacket[] packets;
	
	/**
	 * @param fileSpec The filename to open. May contain relative paths.
	 * @throws IOException If file does not exist or is unreadable (invalid CDG files are not detected)
	 */
	public CdgFileReader( final String fileSpec ) throws IOException
	{
		load( fileSpec );
	}
	
	private void load( final String fileSpec ) throws IOException
	{
		File file = new File( fileSpec );
		
		FileInputStream fileInputStream = new FileInputStream(file);
		// Files over Integer.MAX_VALUE bytes would truncate in this cast.
		int fileSize = (int)file.length();
		// A trailing partial packet is not counted here.
		packets = new CdgPacket[fileSize / 24];
		byte[] cdgData = new byte[fileSize];
		
		// A single read may return fewer bytes than requested; unread bytes stay zero.
		try
		{
			fileInputStream.read(cdgData);
		}
		finally
		{
			fileInputStream.close();
		}
		
		// The loop stops at the last whole packet.
		for (int i=0, j=0; j<packets.length; i+=24)
		{
			packets[j++] = new CdgPacket(cdgData, i);
		}
	}
}
