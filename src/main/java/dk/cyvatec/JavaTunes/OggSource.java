/*
 * Opens an input stream for a song from a local file or over HTTP, wrapping network streams for
 * ICY metadata, and records the byte length. Songs with codec 2 go through the Ogg path. When the
 * song's kind is 0, that path first reads up to the last 6500 bytes and takes the granule count
 * from the last Ogg page found there. Callers read granules and length from the fields after open
 * returns. A null stream means opening failed and the error was logged.
 */
package dk.cyvatec.JavaTunes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import dk.cyvatec.common.Log;

final public class OggSource {
	/**
	 * Number of bytes to read from the end. openFile lowers it to the count actually read, and
	 * that count also bounds the later tail scan.
	 */
	private int tailSize = 6500;
	private byte tail[];
	/**
	 * Low 32 bits of the granule position of the last Ogg page in the tail. It is left unchanged
	 * when no page header is found.
	 */
	public int granules;
	public long length;
	
	public InputStream open(Song song) 
	{
		InputStream in = null;
		byte format = song.getCodec();
		if (format == 2)
			in = openOgg(song);
		
		else
			in = openDirect(song);
		
		return in;
	}

	private InputStream openDirect(Song song)
	{
		InputStream in = null;
		String path = song.filePath;
		try {
			if (song.isStream()) {
				HttpClient c = new HttpClient();
				InputStream stream = c.openStream(path, null);
				length = c.contentLength;
				in = new IcyInputStream(stream, song);
			    // A positive metadata interval means the server interleaves ICY metadata, so the
			    // wrapper is told where to strip it, and the station name is shown as the artist.
			    if (c.metaInt > 0) {
			    	((IcyInputStream)in).setMetaInterval(c.metaInt);
			    	song.artist = c.station;
			    	PlayerEvents.fireMetaDataChanged();
			    	song.metaUpdated = true;
			    }
			}	else {
			    in = new FileInputStream(path);
				length = in.available();
			}

		} catch(Exception e) {
			in = null;
			Log.logError("selectSource: "+e);
		}
		return in;
	}
	
	private InputStream openOgg(Song song) 
	{
		boolean grains = (song.kind == 0);
		String path = song.filePath;
		InputStream in = null;
		if (song.isStream()) {
			InputStream stream = openHttp(path, grains);
			in = new IcyInputStream(stream, song);
		}
		else 
			in = openFile(path, grains);
			
		if (grains) {
			// Scans backwards so the last "OggS" capture pattern in the tail, the final page, is
			// used. The granule position starts 6 bytes after that pattern.
			for(int i = tailSize - 4; i >= 0; i--) {
				if (tail[i] == 'O' && tail[i+1] == 'g' && tail[i+2] == 'g' && tail[i+3] == 'S') {
					this.granules = readInt32(tail, i + 6);
					Log.logError("granules:" + this.granules);
					break;
				}
			}
		}
		return in;
	}
	
	private InputStream openHttp(String url, boolean readTail) {
		InputStream in = null;
		try {
			HttpClient c = new HttpClient();
			if (readTail) {
				tail = new byte[tailSize];
				// The HTTP Range suffix "bytes=-6500" asks for the last 6500 bytes; a second
				// request then opens the whole resource.
				InputStream s = c.openStream(url, "bytes=-"+tailSize);
				try {
					if (c.contentLength > 0) {
						HttpClient.readFully(s, tail);
					}
				} finally {
					// closed also without a content length or when reading fails
					if (s != null) s.close();
				}
			}
			
			in = c.openStream(url, null);
			length = c.contentLength;
						
		} catch(Exception e) {
			Log.logError("OggReader.read: "+e);
			in = null;
		}

		return in;
	}
	
	private InputStream openFile(String path, boolean readTail) 
	{
		InputStream in = null;
		try {
			File file = new File(path);
			length = file.length();
			
			if (readTail) {
				// allocated first, so a file that cannot be opened leaves a tail to scan
				tail = new byte[tailSize];
				in = new FileInputStream(file);
				BufferedInputStream bin = new BufferedInputStream(in);
				if (length > tailSize)
					bin.skip(length - tailSize);
				// Files shorter than 6500 bytes are read from the start, and tailSize becomes the
				// number of bytes returned.
				tailSize = bin.read(tail, 0, tailSize);
				bin.close();
			}
			
			in = new FileInputStream(file);						
		}
		catch(Exception e) { 
			Log.logException(e); 
			in = null;
		}
		
		return in;
	}
	
	private static int toUnsigned(byte b) {
		return (b & 0xFF);
	}
	
	// Read little-endian 32 bit integer
	private int readInt32(byte[] data, int offset) {
		// Example: bytes 0x10, 0x27, 0x00, 0x00 give 0x2710, which is 10000.
		int value = 0;
		value = ((toUnsigned(data[offset]) & 0xFF)) |
			((toUnsigned(data[offset + 1]) << 8) & 0xFF00) |
			((toUnsigned(data[offset + 2]) << 16) & 0xFF0000) |
			((toUnsigned(data[offset + 3]) << 24) & 0xFF000000);
	  
		return value;
	}	

}
