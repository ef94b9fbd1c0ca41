/*
 * Opens a URLConnection on its own thread and reads the ICY headers for the metadata interval and
 * the stream name, treating HTTP 404 as a failure. A caller starts the thread and polls the public
 * fields. finished turns true however run ends, connecting turns false only on success, and error
 * holds the exception of a failed attempt.
 */
package dk.cyvatec.JavaTunes;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import dk.cyvatec.common.Log;

final class StreamConnector extends Thread
{

   /////////////// Variable Declarations ///////////////
   URLConnection connection;
   public           boolean    finished   = false;
   public           boolean    connecting = true;
   public           int        metaInterval = -1;
   public           String     streamName = null;
   public           Exception  error;
   ////////////////////////////////////////////

   public StreamConnector(URLConnection connection)
   {
     this.connection = connection;
   }

   public final void run()
   {
     try
     {
       connection.connect();
       String metaInt = null;
       connection.getContentLength();
       // Without an icy-metaint header, metaInterval stays -1. A non-numeric value makes parseInt
       // throw, and that exception ends up in error.
       if ((metaInt = connection.getHeaderField("icy-metaint"))!=null)
         metaInterval = Integer.parseInt(metaInt);

       streamName = connection.getHeaderField("icy-name");

       if (connection instanceof HttpURLConnection)
       {
         int code = ((HttpURLConnection)connection).getResponseCode();
         Log.logError("Response Code : " + code);
         if (code==404) throw new FileNotFoundException("404");
       }
       connecting = false;
     }
     catch(Exception e)
     {
       Log.logError("ConnectorThread : " + e);
       error = e;
     }
     finally
     {
       finished = true;
     }
   }

}
