package dk.cyvatec.JavaTunes;

import java.io.File;
import java.io.FileInputStream;

import dk.cyvatec.common.Log;

/**
 * Used to read small text files line by line.
 */
public final class TextFile
{
	public String text = "";
	public int position = 0;
	
	/**
	 * A missing file is not an error: text stays as it was and true is returned. Only read or
	 * decode failures return false.
	 */
	public final boolean load( File file, String encoding )
	{
		try {
			if( file.exists() ){
				FileInputStream in = new FileInputStream( file );
				// a) Read as bytes
				byte[] data;
				try {
					data = HttpClient.readAll( in );
				} finally {
					in.close();
				}
				// b) decode
				text = new String( data, encoding ); 
			}
			return true;
		} catch( Exception ex ) {
			Log.logException(ex);
			return false;
		}		
	}
	
	/**
	 * Returns null once position reaches the end of text. A trailing carriage return is kept in
	 * the line.
	 */
	public final String readLine()
	{
		int newPos = -1;
		String line = null;
		// do we have a line-end ?
		if( (newPos=text.indexOf('\n', position)) >= 0 )
		{
			line = text.substring( position, newPos );
			// Example: text "ab\ncd" with position 0 gives "ab" and moves position to 3.
			position = newPos + 1;	// skip past line end 		
		} else {
			// is there more to read ?
			if( position < text.length() )
			{
				line = text.substring( position );
				position = text.length();
			} 
		}
		return line;
	}
}
