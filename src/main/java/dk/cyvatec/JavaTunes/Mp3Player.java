package dk.cyvatec.JavaTunes;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import dk.cyvatec.common.Log;

/**
 * The actual Mp3 playback thread
 * 
 */
public final class Mp3Player extends DecoderBase
{
	private Bitstream bitstream; 	// The MP3 bitstream.
	private Decoder decoder;		// The MP3 decoder.
	
	private int bitrate = -1;
	private int nominalBitrate = -1; 
	private boolean vbr;
	
	/**
	 * 4608 bytes hold 2304 samples of 16 bits. ensureBuffer grows it when a frame needs more.
	 */
	private byte[] pcmBuffer = new byte[4608];
	
	public Mp3Player( InputStream inputStream, Song song ){
		super( inputStream, song );
	}
	
	public final void open() throws Exception 
	{
		// create a bitstream
	    bitstream = new Bitstream( input );
	    decoder = new Decoder();
	    
	    Header header;
	    if( (header = bitstream.readFrame()) == null ){
	    	throw new Exception("Missing mp3 header");
	    }
    	
	    // total_ms gives milliseconds; divided by 1000 they are the seconds of song.duration.
	    int durationSeconds = (int)(header.total_ms( song.fileSize ) / 1000f);
	    
	    vbr = header.vbr();
	    bitrate = header.bitrate_instant() / 1000;
	    nominalBitrate = header.bitrate() / 1000;
	    
		// Fallback when the header gives no duration. Example: a 4,000,000 byte file at 128 kbps
		// gives 16 kB a second, and 4000000 / 16000 = 250.
		if( song.fileSize > -1 && durationSeconds == 0 && bitrate > 0 ){
			// estimate the total time from file size and bitrate
			int totalBytes = song.fileSize;
			int kiloBytesPerSecond = bitrate / 8;
			// Size divided by bytes per second is seconds. Integer division truncates.
			durationSeconds = totalBytes / (kiloBytesPerSecond*1000);
	    }
	    song.duration = durationSeconds; 
	}
	
	/**
	 * <p>will be called by playerthread
	 */
	public final void run()
	{
		// Any exception is logged and ends playback as the end of the stream does: closeDecoder,
		// and the AudioEnded event unless playback was stopped.
		try {
			decodeLoop();
		} catch( Exception ex ){
			Log.log( "decode: " + ex );
			closeDecoder();
			if( running ){
				PlayerEvents.fireAudioEnded();
			}
		}
	}
	
	/*
	 * Decodes frames until the stream ends or playback is stopped,
	 * sleeping while paused
	 */
	private void decodeLoop() throws JavaLayerException
	{
		boolean ret = true;
		while( ret ){
			if( !paused ){
				ret = decodeFrame();
			} else {
				// Polls every 100 ms while paused instead of blocking.
				try { sleep( 100 ); } catch( Exception e ){ /* ignore for now */ }
			}
		}
		// close and notify
		closeDecoder();
		// notify listeners
		if( running ){
			PlayerEvents.fireAudioEnded();
		}
		
	}
	
	/**
	 * Closes decoder and bitstream
	 */
	private void closeDecoder()
	{
		// Closes the bitstream also when no frame was decoded and line is still null (drainLine
		// then does nothing).
		if( bitstream != null ) 
		{ 	
			try { 
				drainLine();
				bitstream.close();
				// help gc to clean up mp3 decoder
				decoder = null;				
			} catch( BitstreamException ex ) 
			{ 
				Log.log( "close: "  + ex ); 
			} 
		}
	}
	/*
	 * Decodes a single frame. If any frames are decoded and audio data is obtained,
	 * this will straight away be written to Audio Device
	 */
	private boolean decodeFrame() throws JavaLayerException
	{
		try
		{
			if( !running ) return false;
			Header header; 
			
			if( (header = bitstream.readFrame()) == null ){
				return false;
			}
			this.bitrate = header.bitrate_instant() / 1000;
		    this.nominalBitrate = header.bitrate() / 1000;

				// Decode frame (writes decoded samples to sample buffer)
				SampleBuffer output = (SampleBuffer)decoder.decodeFrame( header, bitstream );
				
				// first time we start initialize Audio Device
				if( line == null )
				{
					// The line is opened lazily because the output format is only known from the
					// first decoded frame.
					openLine( decoder.getOutputChannels(), decoder.getOutputFrequency() );
				} 
				// write to audiodevice
				int sampleCount = output.getBufferLength();
				byte[] pcm = toBytes( output.getBuffer(), 0, sampleCount );
				// The byte count is sampleCount*2 because each 16-bit sample becomes two bytes.
				writeBytes( pcm, sampleCount*2 );
				// Marks the frame finished so the next header read moves on to the following
				// frame.
				bitstream.closeFrame();
				return true;
		} catch( RuntimeException ex ) {
			// notify us
			throw new JavaLayerException("Exception decoding audio frame", ex );
		}
	}
	
	/*
	 *	ensures that buffer is available
	 */
	private byte[] ensureBuffer( int requiredSize ){
		if( pcmBuffer.length < requiredSize ){
			Log.log("/"+requiredSize );
			// Adds 1024 bytes of slack so slightly larger frames don't reallocate again. The
			// buffer is reused across frames, so the returned array must be consumed before the
			// next call.
			pcmBuffer = new byte[ requiredSize + 1024 ];
		}
		return pcmBuffer;
	}
	
	/*
	  Converts a sequence of signed 16 bit samples to a sequence of PCM bytes (in little endian format)
	  Params: 
	  	source - array is a sequence of 16 bit samples. The most significant byte comes before the least one.
	  	pos - the position to start converting
	  	samples - count of 16 bit samples to convert
	  Returns:
	  	array of PCM data (in little endian order, least significant byte first)
	*/
	private byte[] toBytes( short[] source, int pos, int samples ) {
		byte[] decoded = ensureBuffer( samples*2 );
		
		int count=0;
    	for( int x=samples;x>0;x-- )
    	{
    		short s = source[pos++];
            // The low byte is written first to produce little-endian PCM.
            byte b1 = (byte)((s>>>0)&0x00FF);
            byte b2 = (byte)((s>>>8)&0x00FF );
            // little endian
            decoded[count++]=b1;
            decoded[count++]=b2;
        }
		return decoded;
	}	


	public final String getFormat()
	{
		String s = "";

		if( this.bitrate > 0 ) 
		{
			if( vbr ){
				s = s + "VBR: ";
			}
			s = s + bitrate + " kbps";
			if( vbr ){
				s = s + " ("+nominalBitrate+" kbps)";
			}
		}

		return s;
	}	
			
}
