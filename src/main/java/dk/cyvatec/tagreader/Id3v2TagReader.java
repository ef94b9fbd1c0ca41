/*
 * Reads title, artist, album, year, genre, track number and cover presence from an ID3v2 tag at
 * the start of a byte buffer. parseTag checks the marker and the version and sizes the tag from
 * its sync-safe header. It then finds the first occurrence of each frame id in the tag text and
 * decodes that frame's text with decodeText. The field bodySize first holds the tag size and then,
 * for each frame, the current frame's text length, which decodeText also reads.
 */
package dk.cyvatec.tagreader;

import dk.cyvatec.JavaTunes.Settings;
import dk.cyvatec.common.Log;

public final class Id3v2TagReader extends TagParser
{

   /**
    * Order matters: the loop index picks the field to fill, from 0 for title to 6 for the picture
    * frame.
    */
   String[] frameIds = new String[] { "TIT2", "TPE1", "TALB", "TYER", "TCON",
         "TRCK", "APIC" };
   
   public int version;
   byte[] tagData;
   int bodySize;
   int position;
   int encoding;

   /**
    * Both settings are read once, when the reader is built.
    */
   boolean fixEncodingErrors = Settings.isFlagSet("FixErrorInTextEncoding");

   String defaultCharset =
      Settings.getStringOrDefault("Id3v2DefaultCharset", Settings.defaultCharset);

   public Id3v2TagReader()
   {

   }

   /**
    * Returns an empty string when the text would reach maxLength. A byte-order mark selects UTF-16
    * whatever the encoding byte says. Encoding 0, or any unknown value, uses the configured
    * default charset, and an empty charset name there means the platform default.
    */
   private String decodeText(int pos, int length, int maxLength, int encoding)
         throws Exception
   {

      if (pos + bodySize >= maxLength)
      {

         return "";
      }
      else
      {

         String charset = null;

         if ((tagData[pos] == -1 && tagData[pos + 1] == -2)
               || (tagData[pos] == -2 && tagData[pos + 1] == -1))
         {
            charset = "UTF-16";
         }
         else if (encoding == 1)
         { // UTF-16 without a byte-order mark is read big-endian
            charset = "UTF-16";
         }
         else if (encoding == 2)
         { // UTF-16BE
            charset = "UTF-16BE";
         }
         else if (encoding == 3)
         { // UTF-8
            charset = "UTF-8";
         }
         else
         {
            charset = defaultCharset;
         }

         String result = null;

         if (charset.length() == 0)
         {
            result = new String(this.tagData, pos, length);
         }
         else
         {
            result = new String(this.tagData, pos, length, charset);
         }

         // Only text decoded as ISO-8859-1 goes through TextEncodingFixer.fix, and only when the
         // FixErrorInTextEncoding flag is set.
         if (fixEncodingErrors && charset.equals("ISO-8859-1"))
         {
            result = TextEncodingFixer.fix(result);
         }

         return result;
      }
   }

   public final boolean parseTag(FileTagBuffer tagBuffer, byte[] data)
   {

      boolean result = false;

      this.tagData = data;
         
      // When no array is passed, the file buffer's own array is parsed.
      if (this.tagData == null) {
    	  this.tagData = tagBuffer.buffer;
      }	

      String tagText;
      
      try
      {

         if (tagData[0] != 'I' || tagData[1] != 'D' || tagData[2] != '3')
         {

            return false;
         }

         clear();

         // Byte 3 is the major version; only 2, 3 and 4 are accepted.
         version = tagData[3];

         if (version != 2 && version != 3 && version != 4)
         {
            return false;
         }

         // Header bytes 0,0,2,1 give 257, so bodySize is 267: the 10-byte header plus the tag.
         bodySize =
            10
                  + decodeSyncSafeInt(tagData[6], tagData[7], tagData[8],
                        tagData[9]);

         int bufferEnd = tagData.length;

         // The count returned by fillBuffer bounds every frame read, so a frame reaching past it
         // is skipped.
         if (tagBuffer != null)
            bufferEnd = tagBuffer.fillBuffer(bodySize);

         // Frame ids are searched within the tag only, not in the audio data after it.
         tagText = new String(tagData, 0, Math.min(bufferEnd, bodySize) - 1, "ISO-8859-1");
         
         for (int cx = 0; cx < frameIds.length; cx++)
         {
            // Only the first occurrence of each id is used.
            position = tagText.indexOf(frameIds[cx]);

            if (position != -1)
            {

               // A frame header has 10 bytes (id, size, flags), followed by the encoding byte.
               // The four size bytes (sync-safe in version 4) less the encoding byte give the
               // text length: 0x0C gives 11 text bytes.
               encoding = tagData[position + 10];
               // bodySize now holds the length of the current frame's text
               bodySize = (version == 4 ? decodeSyncSafeInt(tagData[position + 4],
                     tagData[position + 5], tagData[position + 6], tagData[position + 7])
                     : ((tagData[position + 4] & 0xff) << 24) | ((tagData[position + 5] & 0xff) << 16)
                     | ((tagData[position + 6] & 0xff) << 8) | (tagData[position + 7] & 0xff)) - 1;
               position += 11;
               // A picture counts as present even when it does not fit in the buffer.
               if (position + bodySize < bufferEnd || cx == 6)
               {

                  if (cx == 0)
                  {
                     title = decodeText(position, bodySize, bufferEnd, encoding);
                  }
                  else if (cx == 1)
                  {
                     artist = decodeText(position, bodySize, bufferEnd, encoding);
                  }
                  else if (cx == 2)
                  {
                     album = decodeText(position, bodySize, bufferEnd, encoding);
                  }
                  else if (cx == 3)
                  {
                     year = decodeText(position, bodySize, bufferEnd, encoding);
                  }
                  else if (cx == 4)
                  {
					 genre = decodeText(position, bodySize, bufferEnd, encoding);
					 // A genre such as "(17)" is replaced by its name from the table.
					 genre = resolveGenreNumber(genre);
                  }
                  else if (cx == 5)
                  {
                     trackNumber =
                        decodeText(position, bodySize, bufferEnd, encoding);
                  } else if (cx == 6) {
                	  hasCover = true;
                  }

                  // A single frame that fits is enough for a true result.
                  result = true;
               }
            }
         }

      }
      catch (Exception ex)
      {
        // Any exception, such as an index past the end of the array, gives false even if some
        // fields were already set.
        Log.logError("TagId3V2: " + ex);
        return false;
      }

      return result;
   }

   /** Replaces a numeric genre reference like "(12)" with the genre's name. */
   private static String resolveGenreNumber(String data) {

	   // The text between the first "(" and the first ")" is parsed as an index into
	   // GenreTable.genres. A non-number or an index out of range leaves the input unchanged.
	   int start = data.indexOf("(");
	   int end = data.indexOf(")");

	   String result = data;
		
	   if (start > -1 && end > -1)
	   {
		   try {
			   String number = data.substring(start + 1, end);
			   int idx = Integer.parseInt(number);
			   result = GenreTable.genres[idx];				
		   } catch (Exception ignore)	{}
	   }
	   return result;
   }

   /**
    * Each byte carries 7 bits: 0,0,2,1 gives 2*128 + 1 = 257.
    */
   private static int decodeSyncSafeInt(byte b1, byte b2, byte b3, byte b4)
   {
      return b1 * 2097152 + b2 * 16384 + b3 * 128 + b4;
   }

}
