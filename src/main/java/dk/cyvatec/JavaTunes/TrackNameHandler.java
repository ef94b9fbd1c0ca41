package dk.cyvatec.JavaTunes;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Parser handler that collects the track names of a Last.fm top tracks document.
 */
public final class TrackNameHandler implements rennodex.ElementHandler
{
	/**
	 * Set on a track start tag and cleared on its end tag, so only name elements inside a track
	 * are collected.
	 */
	boolean inTrack = false;
	public ArrayList names = new ArrayList();
	String currentElement = null;
	
	// element start
	public final void startElement( String name, Hashtable attrs ) throws Exception 
	{
		// Cleared on every end tag, so character data after a closing name tag is not added as a
		// name.
		currentElement = name;
		if( name.equals("track") ){
			inTrack = true;
		}
	}
	
	// element end
	public final void endElement( String name ) throws Exception 
	{
		currentElement = null;
		if( name.equals("track") )
		{
			inTrack = false;
		}
	}
	
	// character data
	public final void characters( String s )
	{
		if( inTrack && currentElement != null && currentElement.equals("name") )
		{
			names.add( s );
		}
	}
	
	
}
