/*
 * Builds one TagInfo per item element while a parser calls startElement, characters and endElement
 * in document order. The closing item tag appends the entry and starts a new one. currentTag is
 * cleared on every end tag, so text between a closing tag and the next opening tag is not stored.
 */
package dk.cyvatec.JavaTunes;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public final class FeedParser implements rennodex.ElementHandler
{
   boolean      inItem       = false;
   String       currentTag;
   TagInfo      currentEntry = new TagInfo();
   public ArrayList entries     = new ArrayList();

   public FeedParser()
   {}

   public final void startElement(String name, Hashtable atts) throws Exception
   {
      currentTag = name;
      if (currentTag.equals("item")) inItem = true;

      if (currentTag.equals("enclosure"))
      {
         Enumeration elem = atts.elements();
         Enumeration keys = atts.keys();
         while (elem.hasMoreElements())
         {
            String key   = (String) keys.nextElement();
            String value = (String) elem.nextElement();

            if (key.equals("url")) currentEntry.album = value;
         }
      }
   }

   public final void endElement(String name) throws Exception
   {
      currentTag = null;
      if (name.equals("item"))
      {
         inItem = false;
         entries.add(currentEntry);
         currentEntry = new TagInfo();
      }
   }

   /**
    * Values are stored in fields whose names differ from their source: the enclosure url goes to
    * album, the item title to artist and the author to title.
    */
   public final void characters(String s)
   {
      if (inItem && currentTag != null)
      {
         if (currentTag.equals("title")) currentEntry.artist = s;
         else if (currentTag.equals("author")) currentEntry.title = s;
      }
   }
}
