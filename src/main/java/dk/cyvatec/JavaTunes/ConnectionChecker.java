package dk.cyvatec.JavaTunes;

import java.io.IOException;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Class to check that a connection can be established in TIME_OUT seconds
 */
public final class ConnectionChecker {
  public int TIME_OUT = 5;
  public StreamConnector connector;

  /**
   * Constructor
   */
  public ConnectionChecker() {
  }

  /**
   * Returns true if this connection can be established in TIME_OUT seconds
   */
  public final boolean waitForConnection(URLConnection connection)
                                                         throws IOException {
    long start = System.currentTimeMillis();
    // TIME_OUT is in seconds; 5 gives a 5000 ms deadline, checked every 50 ms.
    long end = start + (TIME_OUT * 1000);
    connector = new StreamConnector(connection);
    connector.start();
    try {
      while(System.currentTimeMillis() < end) {
        Thread.sleep(50);
        dk.cyvatec.common.Log.log("*");
        if(connector.finished == true) { //Connection established/error
          break;
        }
      }
      // An IOException from the connector thread is rethrown to the caller. Other errors are
      // ignored.
      if(connector.error instanceof IOException) {
        throw connector.error;
      }
    }
    catch(IOException e) { //Throw connection was refused
      throw e;
    }
    catch(InterruptedException e) {
    }
    catch(Exception e) {
    }
    // Still connecting after the deadline is reported as UnknownHostException "Time out".
    boolean hasConnection = (connector.connecting == false);
    dk.cyvatec.common.Log.logError("Connection status : " + hasConnection);
    if(hasConnection == false) {
      throw new UnknownHostException("Time out");
    }
    return true;
  }
}
