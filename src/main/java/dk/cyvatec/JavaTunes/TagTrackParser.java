package dk.cyvatec.JavaTunes;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Parser handler that collects the tracks of a Last.fm tag's top tracks document and the artist
 * of each.
 */
public final class TagTrackParser implements rennodex.ElementHandler
{
	/**
	 * artists and tracks line up by index only when each track element holds exactly one artist
	 * element.
	 */
	public ArrayList artists = new ArrayList();
	public ArrayList tracks = new ArrayList();
	
	public final void startElement( String name, Hashtable attrs ) throws Exception 
	{
		if( name.equals("track") ){
			// The entry is null when the element has no name attribute.
			tracks.add( attrs.get("name") );
		} else if( name.equals("artist") ){
			artists.add( attrs.get("name") );
		}
	}
	
	public final void endElement( String name ) throws Exception 
	{
	}
	
	public final void characters( String s )
	{
	}
}
