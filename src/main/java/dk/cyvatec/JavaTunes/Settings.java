/*
 * Application-wide settings held in one static Properties table, loaded from
 * AppConfig.settingsFile and written back by save. Creating a Settings instance performs the load;
 * when that fails, it seeds a few defaults and saves them at once. The static getters and setters
 * share the table and see only values loaded or set before them. Booleans are stored as "1" or
 * "0". encrypt and decrypt turn strings such as the stored Last.fm credentials into a hex form and
 * back by shifting each UTF-8 byte by 66.
 */
package dk.cyvatec.JavaTunes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

// ....................................................................
// Settings
// ....................................................................
public final class Settings {
	
	/**
	 * Also written as the default for both ID3 charset keys.
	 */
	public static String defaultCharset = "ISO-8859-1";
	private static Properties props = new Properties();
	
	/** Settings constructor */
	public Settings() {
		
		// Any load failure, including a missing file on first run, leads to these defaults.
		boolean success = load();
		if (!success) {
			// initialize subset of values
			setBoolean("VolumeControl", true);
			setBoolean("CoverFromGoogle", true);
			setBoolean("ShowAlbumCover", true);
			setBoolean("PlayRandom", true);
			setString("FontSize", "12");
			setString("QueueMaxSize", "0");
			
			setString("Id3v1DefaultCharset", defaultCharset);
			setString("Id3v2DefaultCharset", defaultCharset);
			save();
		}
	}
		
	// ....................................................................
	// load
	// ....................................................................
	private static boolean load() {
		boolean ok = false;
		try {
			File file = new File(AppConfig.settingsFile);
			FileInputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
			ok = true;
		} catch (Exception ignored) {}
		return ok;
	}
	
	
	// ....................................................................
	// hasKey
	// ....................................................................
	public static boolean hasKey(String key) {
		// A key stored with an empty value still counts as present.
		String value = props.getProperty(key, null);
		if (value != null) { return true; }
		return false;
	}
	
	
	// ....................................................................
	// isFlagSet
	// ....................................................................
	public static boolean isFlagSet(String key){
		// Only exactly "1" is true; a missing key, "true" or "yes" give false.
		String value = props.getProperty(key, "");
		return (value.equals("1")); 
	}
	
	
	
	// ....................................................................
	// getBoolean
	// ....................................................................
	public static boolean getBoolean(String key, boolean defaultValue) {
		// The default is turned into its stored form, so a missing key with default true reads "1"
		// and returns true.
		String defaultStr = (defaultValue) ? "1" : "0";
		String value = props.getProperty(key, defaultStr);
		return (value.equals("1")); 
	}
	
	// ....................................................................
	// getString
	// ....................................................................
	public static String getString(String key) {
		return props.getProperty(key, null);
	}
	
	public static String getStringOrDefault(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
	
	public static int getInt(String key, int defaultValue) {
		try {
			// A missing key gives null and a text such as "12a" is not a number; parseInt throws
			// in both cases and the default is returned.
			String value = props.getProperty(key, null);
			return Integer.parseInt(value);
		} catch (Exception ignore) {}
		return defaultValue;
	}
	
	// ....................................................................
	// setBoolean
	// ....................................................................
	public static void setBoolean(String key, boolean value){
		String strValue = "0";
		if (value) { strValue = "1"; }
		props.setProperty(key, strValue); 
	}


	// ....................................................................
	// setString
	// ....................................................................
	public static void setString(String key, String value) {
		// Properties rejects a null value with a NullPointerException.
		props.setProperty(key, value);
	}

	// ....................................................................
	// encrypt/decrypt
	// ....................................................................
	public static String encrypt(String str) throws Exception {
		// Example: "A" is byte 65, becomes 131 (0x83) and is written as "83"; bytes wrap, so 0xC8
		// becomes 0x0A.
		byte[] bytes = str.getBytes("UTF-8");
		
		obfuscateBytes(bytes);
		return bytesToHex(bytes);
	}
	
	public static String decrypt(String encStr) throws Exception {
		// Reverses encrypt: hex pairs to bytes, subtract 66 with the same wraparound, decode as
		// UTF-8. encStr must be hex of even length.
		byte[] bytes = hexToBytes(encStr);

		unobfuscateBytes(bytes);
		return (new String(bytes, "UTF-8"));
	}
	
	private static void obfuscateBytes(byte[] bytes) {
		for (int i=0; i < bytes.length; i++) {
			bytes[i] += 66;
		}
	}
	

	private static void unobfuscateBytes(byte[] bytes) {
		for (int i=0; i < bytes.length; i++) {
			bytes[i] -= 66;
		}
	}
	

	
	// ....................................................................
	// hexToBytes
	// ....................................................................
	private static byte[] hexToBytes(String hexencoded) {
		// Every two hex characters give one byte; parseInt yields 0..255 and the cast folds
		// 128..255 to negative, so "83" becomes -125.
		byte[] bytes = new byte[hexencoded.length()/2];
		for (int i=0; i < hexencoded.length(); i+=2) {		
			String twodigits = hexencoded.substring(i, i+2);
			int digit = Integer.parseInt(twodigits, 16);
			bytes[i/2] = (byte)digit;
		}
		
		return bytes;
	}
	

	
	// ....................................................................
	// bytesToHex
	// ....................................................................
	private static String bytesToHex(byte[] bytes) {
		StringBuffer str = new StringBuffer(2*bytes.length);
		for (int i=0; i < bytes.length; i++) {
			// Masking gives the unsigned value, and single digits get a leading zero: 10 becomes
			// "0a".
			int n = (0x000000FF & bytes[i]);
			String hex = Integer.toHexString(n);
			if (hex.length() == 1) { str.append("0"); }
			str.append(hex);
		}
		return str.toString();
	}
	
	
	// ....................................................................
	// save
	// ....................................................................
	public static void save() {
		try {
			File f = new File(AppConfig.dataDir);
			// The data directory is created first, so the first save works even when it is
			// missing; failures are logged, not thrown, so callers can't tell whether the write
			// succeeded.
			f.mkdirs();
			
			File file = new File(AppConfig.settingsFile);
			FileOutputStream out = new FileOutputStream(file);
			try {
				props.store(out, "[JavaTunes Settings]");
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			dk.cyvatec.common.Log.logException(ex);
		}
	}
}
