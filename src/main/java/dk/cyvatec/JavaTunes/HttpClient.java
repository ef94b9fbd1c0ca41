package dk.cyvatec.JavaTunes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import dk.cyvatec.common.Log;

/**
 * All network use: opens a url with a time out, asking for ICY metadata, and reads streams.
 */
public final class HttpClient {
	/**
	 * contentLength is -1 when the server sends no length.
	 */
	public int contentLength = -1;
	public int metaInt = -1;
	public String station = null;
	public Exception error = null;
	private int timeout = 5;
	/**
	 * This is static and shared by all clients, so there is one notice per run.
	 */
	private static boolean notified = false;

	public HttpClient() {
	}

	public HttpClient(int timeoutSeconds) {
		timeout = timeoutSeconds;
	}

	public final InputStream openStream(String url) {
		return openStream(url, null);
	}

	/**
	 * Returns the stream of url, or null with the exception in error.
	 */
	public final InputStream openStream(String url, String range) {
		// error is cleared first, so it describes only this call.
		error = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			// This asks stream servers to interleave ICY metadata. The interval they report ends
			// up in metaInt.
			connection.setRequestProperty("Icy-MetaData", "1");
			if (range != null) {
				// range is a full header value, such as "bytes=1000-".
				connection.setRequestProperty("Range", range);
			}
			ConnectionChecker checker = new ConnectionChecker();
			checker.TIME_OUT = timeout;
			// The timeout is in seconds, set through the constructor.
			checker.waitForConnection(connection);
			contentLength = connection.getContentLength();
			metaInt = checker.connector.metaInterval;
			station = checker.connector.streamName;
			return connection.getInputStream();
		} catch (Exception e) {
			Log.logError("openStream: " + e);
			error = e;
		}
		return null;
	}

	/**
	 * True only the first time in a run, so a failing service is reported once.
	 */
	public final boolean shouldNotify() {
		boolean first = !notified;
		notified = true;
		return first;
	}

	public static InputStream post(String url, String data) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// The data is sent as UTF-8 bytes. The output is closed before the response is read.
		out.write(data.getBytes("UTF-8"));
		out.close();
		return connection.getInputStream();
	}

	/**
	 * This reads up to end of stream and leaves in open.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Fills buffer, or as much of it as the stream holds.
	 */
	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		int pos = 0;
		int n;
		// read may return fewer bytes than asked, so it loops. At end of stream, the rest of
		// buffer keeps its old contents.
		while (pos < buffer.length && (n = in.read(buffer, pos, buffer.length - pos)) != -1) {
			pos += n;
		}
	}

	public static String[] readLines(InputStream in, String encoding) throws IOException {
		// The reader is not closed. Closing in is up to the caller.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
		ArrayList lines = new ArrayList();
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return (String[])lines.toArray(new String[lines.size()]);
	}
}
