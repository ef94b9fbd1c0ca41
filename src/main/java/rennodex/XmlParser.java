/*
 * Adapts SAX callbacks for an ElementHandler. Tag names come from the qualified name and
 * attributes go into a Hashtable. Text is gathered in a buffer and handed on just before the next
 * start or end tag. Any exception from the handler is wrapped in a SAXException, which ends the
 * parse.
 */
package rennodex;

import java.io.Reader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a document with the JDK's SAX parser for an ElementHandler: one characters call per
 * text run between tags, whitespace-only runs left out.
 */
public final class XmlParser extends DefaultHandler
{
	private ElementHandler handler;
	/**
	 * SAX may split one text run over several characters calls, so the pieces are joined here.
	 */
	private StringBuffer text = new StringBuffer();

	private XmlParser( ElementHandler handler )
	{
		this.handler = handler;
	}

	public static void parse( ElementHandler handler, Reader reader ) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The parser does not fetch an external DTD named in the document. This feature name is
		// specific to the Xerces parser bundled with the JDK.
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		factory.newSAXParser().parse( new InputSource( reader ), new XmlParser( handler ) );
	}

	public final void startElement( String uri, String localName, String name, Attributes atts ) throws SAXException
	{
		Hashtable attributes = new Hashtable();
		for( int i=0;i<atts.getLength();i++ ){
			attributes.put( atts.getQName(i), atts.getValue(i) );
		}
		try {
			// Flushing first hands any text before this tag to the handler before the start call.
			flushText();
			handler.startElement( name, attributes );
		} catch( Exception e ){
			throw new SAXException( e );
		}
	}

	public final void endElement( String uri, String localName, String name ) throws SAXException
	{
		try {
			flushText();
			handler.endElement( name );
		} catch( Exception e ){
			throw new SAXException( e );
		}
	}

	public final void characters( char[] ch, int start, int length )
	{
		text.append( ch, start, length );
	}

	private void flushText() throws Exception
	{
		String s = text.toString();
		text.setLength( 0 );
		// The text is passed on untrimmed; only runs that are all whitespace are left out.
		if( s.trim().length() > 0 ){
			handler.characters( s );
		}
	}
}
