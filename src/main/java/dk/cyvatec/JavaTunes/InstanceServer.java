/*
 * Passes a start argument from a second launch to the instance already running, over a TCP socket
 * on the loopback address at port 29877. startListening binds that port, and a false result tells
 * the caller another instance holds it, so it should call sendArgs and exit instead. run relies on
 * a successful startListening, since it accepts on serverSocket. Each connection carries one
 * argument, optionally prefixed with "-queue ", which run strips and hands to the main window with
 * the queue flag.
 */
package dk.cyvatec.JavaTunes;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Threaded class that watches for and handles incoming args from
 * opened instances.
 */
public final class InstanceServer extends Thread {

  ServerSocket serverSocket = null;

  /**
   * Constructor
   */
  public InstanceServer() {
  }

  /**
   * Sends args to an already opened instance
   */
  public static void sendArgs(String[] args) {
    Socket socket = null;
    try {
      socket = new Socket("127.0.0.1", 29877);

      OutputStream stream = socket.getOutputStream();
      if(args.length > 0) {
        String cmdString = "";
        int index = 0;
        // Only one argument is sent: with {"-queue", "a.mp3"} the bytes are "-queue a.mp3", and
        // any later arguments are dropped.
        if(args[0].equals("-queue")) {
          cmdString = "-queue ";
          index++;
        }
        byte[] buff = (cmdString + args[index]).getBytes("UTF-8");
        stream.write(buff);
      }
      stream.flush();
      stream.close();
    }
    catch(Exception e) {
      dk.cyvatec.common.Log.logException(e);
    }
    finally {
      try {
        if(socket != null) socket.close();
      }
      catch(Exception e) {}
    }
  }

  /**
   * Opens a socket for incoming requests
   */
  public final boolean startListening() {
    try {
      serverSocket = new ServerSocket(29877, 50,
                                      InetAddress.getByName("127.0.0.1"));
      return true;
    }
    catch(Exception e) {}
    return false;
  }

  /**
   * Listens for requests from opened instances
   */
  public final void run() {
    while(true) {
      Socket newSocket = null;
      try {
        // Connections are served one at a time, and accept blocks until the next one arrives.
        newSocket = serverSocket.accept();
        InputStream inputStream = newSocket.getInputStream();
        String[] lines = HttpClient.readLines(inputStream, "UTF-8");
        String arg = "";
        if(lines.length > 0) {
          arg = lines[0].trim();
          boolean queue = arg.startsWith("-queue");
          if(queue) {
            // Seven characters are dropped, the prefix plus its space, so "-queue a.mp3" becomes
            // "a.mp3".
            arg = arg.substring(7); //Remove "-queue "
          }
          dk.cyvatec.common.Log.logError("line: " + arg);
          //Send the arg to the main window
          MainWindow mainWindow = MainWindow.getInstance();
          mainWindow.addFileOrFolder(arg, queue);
        }
        inputStream.close();
      }
      catch(Exception e) {
        dk.cyvatec.common.Log.logError("Ex: " + e);
      }
      finally {
        try {
          // The socket is closed even when reading or adding the file failed, so the loop can
          // accept the next connection.
          if(newSocket != null) newSocket.close();
        }
        catch(Exception e) {}
      }
    }
  }

}
