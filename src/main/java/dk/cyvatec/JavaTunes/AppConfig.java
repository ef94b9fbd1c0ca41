/*
 * Works out, once per run, where the application's files live and which platform and Java runtime
 * it runs on, and keeps the results in static fields for other code to read. The first AppConfig
 * construction finds the directory of the jar or class root and rewrites the relative data, cache,
 * deleted, song, stat, settings and library names into absolute paths below it. Read those fields
 * only after that first construction; before it they hold bare names.
 */
package dk.cyvatec.JavaTunes;

import java.io.File;
import java.net.URI;
import java.security.CodeSource;

public class AppConfig
{
	public static String fileSeparator = System.getProperty("file.separator");
	public static String appName = "JavaTunes";
	public static String version = "2.42";
	public static String releaseDate = "12-NOV-2006";
	/**
	 * Null until the constructor runs; afterwards it always ends with the file separator, so names
	 * can be appended directly.
	 */
	public static String appDir;

	public static String songsFile = "songs.xml";
	public static String statFile = "stat.txt";
	public static String settingsFile = "settings.txt";
	
	public static String dataDir = "data";
	public static String lastFmCacheDir = "lastfmcache";
	public static String deletedDir = "deleted";
	public static String utilLibrary = "JUtil.dll";
	
	static public boolean isWindows = false;
	static public boolean isMacOs = false;
	static public boolean utilLibraryExtracted = false;
	
	/**
	 * Uses one scale for both version schemes: 1.4 gives 14, 1.8 gives 18, and Java 9 and later
	 * give 10 plus the feature number.
	 */
	static public int javaVersionMajor;
	static public String javaVersion;
	
	private static boolean initialized = false;
	
	/**
	 *  gets complete path for appDir ;the directory where jar, dll and data is found
	 */  
	private static void resolveAppDir()
	{
		try {
			CodeSource codeSource = AppConfig.class.getProtectionDomain().getCodeSource();
			URI uri = new URI(codeSource.getLocation().toString() );
			File appPath = new File( uri );
			// The parent of the code location is used, so a jar at /opt/jt/JavaTunes.jar gives
			// /opt/jt/ as appDir.
			AppConfig.appDir = appPath.getParentFile().getAbsolutePath() + fileSeparator;
		} catch( Exception err ){
			// Any failure here, such as a missing code source or a non-file URI, falls back to the
			// working directory.
			AppConfig.appDir = System.getProperty("user.dir") + fileSeparator;
		}
	}
	
	
	public AppConfig()
	{
		// The rewrites below read each field's current value and prefix it. Running them a second
		// time would prefix the paths twice, so the guard keeps them to one run.
		if( !initialized )
		{ 
			AppConfig.resolveAppDir();
			// With appDir /opt/jt/, dataDir becomes /opt/jt/data/ and songsFile becomes
			// /opt/jt/data/songs.xml.
			AppConfig.dataDir = AppConfig.appDir + dataDir + fileSeparator;
			AppConfig.lastFmCacheDir = AppConfig.dataDir + lastFmCacheDir + fileSeparator;
			AppConfig.deletedDir = AppConfig.dataDir + deletedDir + fileSeparator;
			
			AppConfig.songsFile = AppConfig.dataDir + songsFile;
			AppConfig.statFile = AppConfig.dataDir + statFile;
			AppConfig.settingsFile = AppConfig.dataDir + settingsFile;
			
			// path to JUtil.dll
			AppConfig.utilLibrary = AppConfig.appDir + utilLibrary;
			//Check the OS type for externals
			String osName = System.getProperty("os.name").toLowerCase();
			// At most one of the two flags is set; on other systems, such as Linux, both stay
			// false.
			if (osName.indexOf("windows") > -1)
				AppConfig.isWindows = true;
			else if ( osName.indexOf("mac os x") > -1)
				AppConfig.isMacOs = true;
			
			initialized = true;
			// get java version string and numeric version
			AppConfig.javaVersionMajor = 11;
			AppConfig.javaVersion = System.getProperty("java.version");
			if( javaVersion.startsWith("1.2") ){
				AppConfig.javaVersionMajor = 12;
			}
			if( javaVersion.startsWith("1.3") ){
				AppConfig.javaVersionMajor = 13;
			}
			
			if( javaVersion.startsWith("1.4") ){
				AppConfig.javaVersionMajor = 14;
			}
			
			if( javaVersion.startsWith("1.5") ){
				AppConfig.javaVersionMajor = 15;
			}
			if( javaVersion.startsWith("1.6") ){
				AppConfig.javaVersionMajor = 16;
			}
			if( javaVersion.startsWith("1.7") ){
				AppConfig.javaVersionMajor = 17;
			}
			if( javaVersion.startsWith("1.8") ){
				AppConfig.javaVersionMajor = 18;
			}
			if( javaVersion.startsWith("1.9") ){
				AppConfig.javaVersionMajor = 19;
			}
			// Java 9 and later report "9", "17.0.2" and so on, which continue the scale of 1.x.
			if( !javaVersion.startsWith("1.") ){
				// Takes the leading digits: "9" gives 19 and "17.0.2" gives 27.
				AppConfig.javaVersionMajor = 10 + Integer.parseInt(javaVersion.split("[^0-9]")[0]);
			}
			// java.runtime.version is more detailed than java.version
			AppConfig.javaVersion = System.getProperty("java.runtime.version");
		}		
	}
	
	
	public static boolean fileExists( String path )
	{
		return new File(path).exists();
	}
}
