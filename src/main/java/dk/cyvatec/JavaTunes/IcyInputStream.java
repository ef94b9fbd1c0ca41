/*
 * Buffers an audio stream and separates what is not audio from it. The first read inspects the
 * data. An ID3 or Ogg start sends the leading bytes to a tag parser, and the audio passes through.
 * An "ICY 200 OK" reply is rewound to the mark set on that read, its header lines are parsed into
 * the station Song, and that call returns 0. After that, bytesUntilMeta counts audio bytes down to
 * each inline metadata block, whose stream title is copied into the station and announced through
 * PlayerEvents.
 */
package dk.cyvatec.JavaTunes;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import dk.cyvatec.common.Log;
import dk.cyvatec.tagreader.Id3v2TagReader;
import dk.cyvatec.tagreader.TagParser;
import dk.cyvatec.tagreader.VorbisTagReader;

/**
 * Input stream wrapper that understands ICY encoded streams (including ShoutCast) 
 */
final class IcyInputStream extends BufferedInputStream {
	/**
	 * Song that receives the genre, name, stream title and parsed tags; parseIcyHeader needs its
	 * artist to be non-null.
	 */
	private Song station;
	
	private int bufferSize = 2048;
	/**
	 * Filled once from the first read of an ID3 or Ogg stream: all bytes read when there are at
	 * most bufferSize, or bufferSize - 1 when more were read; unfilled entries stay zero.
	 */
	private byte[] headerBuffer = new byte[bufferSize];
	
	// meta data vars
	private int metaInterval = -1;
	/**
	 * Audio bytes left before the next metadata block. It is -1 while no interval is known, which
	 * turns off metadata handling in read, and 0 means the length byte of a block comes next.
	 */
	private int bytesUntilMeta = -1;
	
	/**
	 * While false, read marks the stream so an ICY header found in the first chunk can be re-read
	 * after reset.
	 */
	private boolean firstReadDone = false;
	// (set to dump streams to disc for inspection) 
	private FileOutputStream dumpStream;
	
	/**
	 * set metadata read interval directly
	 */
	public final void setMetaInterval(int metaIntval) {
		metaInterval = metaIntval; 
		// Starting the countdown at the full interval means the first block is expected exactly
		// metaIntval bytes from the current position.
		bytesUntilMeta = metaIntval;
		firstReadDone = true; // (don't read header)
	}
	
	
	
	/**
	 * Constructor
	 * @param in  Inner input stream
	 */
	public IcyInputStream(InputStream in, Song station) {
		super(in);
		this.station = station;
	}
	
	
	/**
	 * Compares the first str.length() bytes, from index 0, with str in either case, so "icy 200
	 * ok" matches "ICY 200 OK"; bytes must hold at least str.length() entries.
	 */
	private static boolean startsWithIgnoreCase(byte[] bytes, String str) {
		for (int i=0; i < str.length(); i++) {
			char c = str.charAt(i);
			char lower = Character.toLowerCase(c);
			// Taking the upper case of the lower-case form gives both case variants, whichever
			// case str uses.
			char upper = Character.toUpperCase(lower);
			
			if (bytes[i] != lower && bytes[i] != upper) {
				return false;
			}
		}
		return true;
		
	}
	
	public final int read(byte[] b) throws IOException {
		// Routed through the three-argument read so that metadata counting and first-read sniffing
		// also apply here.
		return read(b, 0, b.length);
	}

	// ....................................................................
	// parseIcyHeader
	// ....................................................................
	private boolean parseIcyHeader(String line) {
		// Only a change of station.artist is reported; genre or metaint lines alone return false.
		String oldValue = station.artist;
		try {
			if (line.startsWith("icy-genre:")) {
				station.genre = line.substring("icy-genre:".length()).trim();
			}
			else if (line.startsWith("icy-name:")) {
				station.artist = line.substring("icy-name:".length()).trim();
			}
			else if (line.startsWith("icy-metaint:")) {
				// A non-numeric value throws here, is logged below, and leaves metaInterval
				// unchanged.
				metaInterval = Integer.parseInt(
						line.substring("icy-metaint:".length()).trim());
			}	
			
		} catch (Exception e) {
			Log.logException(e);
		}
		if (!oldValue.equals(station.artist)) { return true; }
		return false;
	}
	

	// ....................................................................
	// extractStreamTitle
	// ....................................................................
	private static String extractStreamTitle(String metadata) {
		// Example: "StreamTitle='Song A';StreamUrl='';" becomes "Song A". Text without the prefix
		// comes back trimmed but otherwise whole. trim also removes trailing zero bytes, since
		// they decode to characters below space.
		metadata = metadata.trim();
		String start = "streamtitle='";
		if (metadata.toLowerCase().startsWith(start)) {
			metadata = metadata.substring(start.length());
			
			// extract stream title
			int index = metadata.indexOf("';");
			if (index > -1) {
				metadata = metadata.substring(0, index);
			}
		}
		
		return metadata;
	}
	
	
	// ....................................................................
	// readMetadataBlock
	// ....................................................................
	private void readMetadataBlock() throws IOException {
		// The length byte counts 16-byte units: 3 means 48 bytes of text, while 0 (no new
		// metadata) and -1 (end of stream) read nothing more.
		int blocks = super.read();
		if (blocks > 0) {
			int metaDataLength = 16*blocks;
			// read metadata
			byte[] metaDataBuf = new byte[metaDataLength];
			int got = 0, n;
			// Loops because one read may return fewer bytes than asked; at end of stream the
			// unfilled part stays zero.
			while (got < metaDataLength && (n = super.read(metaDataBuf, got, metaDataLength - got)) != -1) {
				got += n;
			}
			String metaData = extractStreamTitle(new String(metaDataBuf));
			
			// A repeat of the current title, or a text of two characters or fewer after trimming,
			// is ignored, so listeners fire only on a new title.
			if (!metaData.equals(station.streamTitle) && 
					metaData.trim().length() > 2) 
			{
				station.streamTitle = metaData;
				PlayerEvents.fireMetaDataChanged();				
			}
		}
	}

	
	
	// ....................................................................
	// readHeaderLine
	// ....................................................................
	private String readHeaderLine() throws IOException {
		// Uses the single-byte read(), which this class doesn't override, so header bytes bypass
		// the metadata countdown. A line ends at CR LF, at end of stream or after 1024 bytes; a
		// blank line and end of stream both return "", which stops the header loop in read.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		
		// max header line length + 1
		final int maxLen = 1024;
		for (int i=0; i < maxLen; i++) {
			int c = read();
			// the connection closed: the header ends here
			if (c == -1) { break; }
			if (c == '\r') {
				c = read();
				if (c == '\n') { break; }
			}
			else {
				outStream.write(c);
			}
		}
		String line = new String(outStream.toByteArray());
		Log.logError(line);
		return line;
	}

	
	// ....................................................................
	// read
	// ....................................................................
	public final int read(byte[] b, int offset, int len) throws IOException {
		// The mark lets reset rewind to the start when this first chunk turns out to be an ICY
		// header.
		if (!firstReadDone) { mark(len); }
		if (bytesUntilMeta > 0) {
			// Caps the read at the block boundary: with 100 bytes left and len 4096, only 100 are
			// read, so metadata never reaches the caller as audio.
			len = Math.min(len, bytesUntilMeta);
		}
		else if (bytesUntilMeta == 0) {
			// At the boundary, the block is consumed and the countdown restarts; 0 is returned
			// with no audio, so callers must keep reading after a 0 result.
			readMetadataBlock();
			bytesUntilMeta = metaInterval;
			return 0;
		}
		
		int bytesRead = super.read(b, offset, len);
		
		// dump data
		if (dumpStream != null && bytesRead > 0) {
			dumpStream.write(b, offset, bytesRead);
		}
		
		if (bytesUntilMeta > 0) {
			bytesUntilMeta -= bytesRead;
		}
		
		
		// FIRST READ
		if (!firstReadDone) {
			firstReadDone = true;
			Log.logError("First Read " + bytesRead);
			
			boolean isID3Stream = startsWithIgnoreCase(b, "ID3");
			boolean isOggStream = startsWithIgnoreCase(b, "OggS");
			
			// Detection looks at b from index 0, whatever offset was passed.
			boolean isIcyStream = startsWithIgnoreCase(b, "ICY 200 OK");
			
			if (isID3Stream || isOggStream) 
			{			
				// Example: a first read of 4096 bytes copies 2047; one of 1500 copies all 1500.
				int copyLength = bytesRead;
				if (copyLength > bufferSize) {
					copyLength = bufferSize-1;
				}
				// pre-read part of stream, to later parse tag information
				System.arraycopy(b, 0, headerBuffer, 0, copyLength);
				
				if (isID3Stream) { Log.logError("ID3"); }
				if (isOggStream) { Log.logError("ogg"); }
				
				TagParser tagReader = null;
				if (isID3Stream) { tagReader =  new Id3v2TagReader(); }
				if (isOggStream) { tagReader = new VorbisTagReader(); }

				// "ID3" and "OggS" differ in their first byte, so exactly one reader exists here.
				// The station is updated, the library entry is replaced and listeners are told
				// only when the parsed tags differ.
				if (tagReader.parseAndNormalize(null, headerBuffer)) {
					
					if (!station.sameTagsAs(tagReader)) {
						station.copyFrom(tagReader);
						SongLibrary.replaceSong(station);
						PlayerEvents.fireMetaDataChanged();
					}
				}
				// This chunk's bytes go to the caller unchanged as audio.
				return bytesRead;
			}
			else if (isIcyStream) {
				// reset stream to beginning
				reset();
				
				// process header part
				String line;
				// Set when any header line changed the station name, so that the library entry is
				// replaced once after the loop rather than per line.
				boolean modifiedDetails = false;
				
				// parse ICY header
				while (!(line = readHeaderLine()).equals("")) {
					if (parseIcyHeader(line)) {
						modifiedDetails = true;
					}
				}
				// Counting starts right after the header; without an icy-metaint line this stays
				// -1 and no blocks are expected.
				bytesUntilMeta = metaInterval;
				
				if (modifiedDetails) {
					SongLibrary.replaceSong(station);
				}
				PlayerEvents.fireMetaDataChanged();
				station.initialized = true;
				
				// ignore data read
				return 0;
			}
		}
		
		// normal path
		return bytesRead;
	}
	
}
