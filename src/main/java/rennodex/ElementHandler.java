/*
 * Callbacks for element starts with attributes, element ends and text, each able to throw.
 */
package rennodex;

import java.util.Hashtable;

public interface ElementHandler
{
	public void startElement( String name, Hashtable attributes ) throws Exception;
	
	public void endElement( String name ) throws Exception;
	
	public void characters( String data ) throws Exception;
}
