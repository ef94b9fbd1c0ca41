/*
 * Sends one played track to Last.fm per thread run; the caller fills in the public track fields
 * before start. run holds the class lock, so only one scrobble runs at a time. The static
 * pendingScrobbles string collects indexed track parameters across runs until a submission
 * answered "OK" clears it. Each run appends its track, does the handshake to get a challenge and
 * submit URL, then posts a credentials hash with every pending track.
 */
package dk.cyvatec.JavaTunes;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;

import dk.cyvatec.common.Log;

final class LastFmScrobbler extends Thread {
	
	public String title;
	public String album;
	public String artist;
	public String duration;
	/**
	 * Subtracted from the current time to give the submitted timestamp.
	 */
	public long timeOffsetMillis;
	
	private String clientId = "jtu";
	private String clientVersion = "0.1";
	private String username;
	private String password;
	private String submitUrl = "";
	private String challenge;

	// static to allow caching between threads
	private static String pendingScrobbles = "";
	/**
	 * Index for the next queued track: after two unsent runs, the next track is queued as [2].
	 */
	private static int pendingCount = 0;
	
	
	/**
	 * Locking on the class object serialises all instances, which guards the static queue; the
	 * synchronized on scrobble locks only this instance.
	 */
	public final void run() { synchronized (LastFmScrobbler.class) { scrobble(); } }
	


	private synchronized void scrobble() {
		
		try {
			title = SongLibrary.normalizeName(title, false);
			album = SongLibrary.normalizeName(album, false);
			artist = SongLibrary.normalizeName(artist, false);
			
			// return if user has not registered his Last.fm account
			if (!Settings.hasKey("LastFmUsername")) { return; }
			if (!Settings.hasKey("LastFmPassword")) { return; }
			
			// submit tracks
			username = Settings.decrypt(Settings.getString("LastFmUsername"));
			password = Settings.decrypt(Settings.getString("LastFmPassword"));
			
			// Queued before contacting the server, so a failed handshake or post leaves the track
			// for the next run to resend.
			pendingScrobbles += buildTrackParams(pendingCount);
			pendingCount++;
			
		} catch (Exception ex) {
			Log.logError("ex: " + ex);
		}
		
		
		// Reached after a caught failure too; if it came before the user name was read, the run
		// stops here.
		if (username == null) { return; }
		// An empty user name skips the network steps but leaves the track queued.
		if (!username.equals("") && handshake()) {
			this.submitTracks();
		}
	}

	// submitTracks
	private boolean submitTracks() {
		try {
			// build post
			String passwordHash = toHex(md5Bytes(this.password));	
			String authStr = toHex(md5Bytes(passwordHash + this.challenge));
			String postData = "u=" + URLEncoder.encode(this.username, "UTF-8")
				+ "&s=" + authStr;
		
			// send data
			InputStream in = HttpClient.post(this.submitUrl, postData 
					+ this.pendingScrobbles);
			Log.logError("post + data: " + this.pendingScrobbles);
			Log.logError("submitionUrl: " + this.submitUrl);
			Log.logError("is: " + in);
			if (in != null) {
				String[] lines = HttpClient.readLines(in, "UTF-8");
				
				// Only a first line of exactly "OK" clears the queue; any other reply keeps the
				// tracks for resending under the same indexes.
				if (lines.length > 0 && lines[0].equals("OK")) {
					pendingScrobbles = "";
					pendingCount = 0;
				}
				Log.logError("Last.fm Response: " + lines[0]);
			}
		}
		catch (Exception ex) {
			Log.logError("submit: " + ex);
		}
		
		// The result is false on every path; scrobble doesn't use it.
		return false;
	}
	
	
	// handshake
	private boolean handshake() {
		try {
			// get request
			final String protocol = "1.1";
			String getUrl = "http://post.audioscrobbler.com/?hs=true&p=" + protocol
			+ "&c=" + URLEncoder.encode(this.clientId, "UTF-8") 
			+ "&v=" + URLEncoder.encode(this.clientVersion, "UTF-8") 
			+ "&u=" + URLEncoder.encode(this.username, "UTF-8");
			
			HttpClient httpClient = new HttpClient(10);
			InputStream in = httpClient.openStream(getUrl, null);
			if (in == null) { return false; }
			
			String[] lines = HttpClient.readLines(in, "UTF-8");
			for (int i=0; i < lines.length; i++) {
				Log.logError("lines:" + lines[i]);
			}
			// Fewer than three lines can't carry both challenge and submit URL, and any first line
			// other than "UPTODATE" also fails.
			if (lines.length <= 2) { return false; }
			if (lines[0].equals("UPTODATE")) {
				this.challenge = lines[1];
				this.submitUrl = lines[2];
				return true;
			}
			else {
				return false;
			}			
		}
		catch (Exception ex) {
			Log.logError("handshake: " + ex);
			return false;
		}
	}

	
	private String buildTrackParams(int n) throws UnsupportedEncodingException 
	{
		Calendar calendar = Calendar.getInstance();
		Date currentDate = new Date();
		// Example: with timeOffsetMillis 180000 at 12:03:00, the timestamp reads 12:00:00; the
		// fields use Calendar's default time zone.
		calendar.setTime(new Date(currentDate.getTime() - timeOffsetMillis));
		
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1.
		int month = 1 + calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int secs = calendar.get(Calendar.SECOND);
		
		// format time
		String hourStr = twoDigits(hour);
		String minuteStr = twoDigits(minutes);
		
		String secondStr = twoDigits(secs);
		
		final char minus = '-';
		String monthStr = twoDigits(month);
		
		String dateStr = twoDigits(day);
		
		String yearStr = Integer.toString(year);
		// Format is yyyy-MM-dd HH:mm:ss, which is URL-encoded below like the other values.
		String timestamp = yearStr + minus + monthStr + minus + dateStr + " "
						+ hourStr + ":" + minuteStr + ":" + secondStr; 
			
		// The [n] suffix on every key lets several tracks share one post; the m value is sent
		// empty.
		String index = "[" + n + "]";
		
		// build params
		String params = "&a" 
			+ index + "=" + URLEncoder.encode(artist, "UTF-8")
			+ "&t" + index + "=" + URLEncoder.encode(title, "UTF-8")
			+ "&b" + index + "=" + URLEncoder.encode(album, "UTF-8")
			+ "&m" + index + "=" 
			+ "&l" + index + "=" + URLEncoder.encode(duration, "UTF-8")
			+ "&i" + index + "=" + URLEncoder.encode(timestamp, "UTF-8");
		
		return params;
	}
	
	// ....................................................................
	private static String twoDigits(int n) {
		String str = Integer.toString(n);
		// Pads 0 to 9 to two digits: 7 becomes "07".
		if (n < 10) { str = "0" + str; }
		return str;
	}
	
	
	// ....................................................................
	private static byte[] md5Bytes(String str) throws Exception {
		// getBytes uses the platform default charset.
		byte[] bytes = str.getBytes();
		MessageDigest md5;
		md5 = MessageDigest.getInstance("MD5");
		md5.update(bytes);

		return md5.digest();
	}

	
	
	// ....................................................................
	private static String toHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		int hex = 0;
		for (int i=0; i < bytes.length; i++) {
			// Masking maps negative bytes to 0..255, so -1 becomes 255 and "ff". Values below 16
			// get a leading zero, so each byte yields two digits.
			hex = bytes[i]&0xff;
			if (hex < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(hex));
		}
		return sb.toString();
	}
	


}
