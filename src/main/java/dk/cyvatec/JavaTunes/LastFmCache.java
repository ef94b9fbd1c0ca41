package dk.cyvatec.JavaTunes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import dk.cyvatec.common.Log;

/**
 * <p> This class is responsible for caching and retrieving LastFm requests
 */
final class LastFmCache
{
	private static String topTracksTag = "topTracksByTag";
	private static String topTracksDir = "toptracks";
	private static String similarDir = "similar";
	
	/**
	 * Set even when mkdirs fails, so a failed creation is never retried.
	 */
	private static boolean dirsCreated = false;
	
	/**
	 * <p> Checks if the cache directories are created
	 */
	private static void ensureCacheDirs()
	{
		if( dirsCreated ){
			return;
		} 
		// create directory for toptracks if it does not exist yet
		try {
			File topTracksCache = new File( AppConfig.lastFmCacheDir+topTracksDir+AppConfig.fileSeparator );
			topTracksCache.mkdirs();
			// create directory for SimilarArtists if it does not exist yet
			File similarCache = new File( AppConfig.lastFmCacheDir+similarDir+AppConfig.fileSeparator );
			similarCache.mkdirs();
			
			File tagCache = new File( AppConfig.lastFmCacheDir+topTracksTag+AppConfig.fileSeparator );
			tagCache.mkdirs();
		} catch( Exception e ){
			Log.log("ex:"+e);
		}
		
		dirsCreated = true;
	}
	
	/**
	 * <p> Returns the cache file path for the artist inside the given cache directory
	 */
	private static String cacheFilePath( String artist, String dir )
	{
		ensureCacheDirs();
		// lastFmCacheDir already ends in a separator, so an extra separator is inserted. The
		// canonical-path check below normalises this.
		String path = dir + AppConfig.fileSeparator + artist + ".xml";
		path = AppConfig.lastFmCacheDir + AppConfig.fileSeparator + path;
		File base = new File( AppConfig.lastFmCacheDir + AppConfig.fileSeparator + dir );
		// Rejects names such as "../x" that would resolve outside the cache directory, before the
		// path is used for reading or writing.
		if( !isInsideDir( base, new File( path ) ) ){
			throw new IllegalArgumentException( "Invalid cache name: " + artist );
		}
		return path;
	}
	
	/**
	 * <p> Checks that the file resolves to a location below the given directory
	 */
	private static boolean isInsideDir( File base, File file )
	{
		try {
			// The trailing separator stops a sibling directory that shares the prefix, such as
			// "similarX", from passing the check.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith( basePath );
		} catch( IOException e ){
			return false;
		}
	}
	
	/**
	 * <p> Loads data for topTracks or Similar from cache without resorting to a web-lookup
	 * 
	 * artist	- The artist to lookup 
	 * dirName - the directory to check for $artist.xml
	 */	
	private static byte[] readCache( String artist, String dirName )
	{
		FileInputStream fileInputStream = null;
		byte[] fileContent = null;
		
		try {
			File f = new File( cacheFilePath( artist, dirName ) );
			// Load data from cache 
			if( !f.exists() || f.length() <= 0 )
			{
				return fileContent;
			} else {
				// Lengths above Integer.MAX_VALUE truncate in the int cast. This is only expected
				// to hold small XML files.
				int fileLen = (int)f.length();
				fileInputStream = new FileInputStream( f ) ;
				fileContent = new byte[fileLen];
				HttpClient.readFully( fileInputStream, fileContent );
				fileInputStream.close();
			}	
		} catch( Exception e ){
			Log.log("Loading error : " + e );
			try { fileInputStream.close(); } catch( Exception ex ){}
		}
		return fileContent;
	}
	
	/**
	 * <p> Performs a lookup for topTracks or Similar info on the web
	 * This method ensures caching of the result
	 */
	private static byte[] fetchFromWeb( String artist, String dirName )
	{
		byte[] buffer = null;
		// fetch from web
		String lookup;
		
		try {
			lookup = artist;
			if( dirName.equals(topTracksDir) || dirName.equals(similarDir) )
			{
				// Only artist lookups are resolved through the library. Tag names pass through
				// unchanged.
				lookup = SongLibrary.resolveArtist( artist, true );
			}
			// replace &
			lookup = dk.cyvatec.common.StringUtils.replaceAll( lookup, "&", "and" );
			
			lookup = lookup.trim();
			lookup = URLEncoder.encode( lookup, "UTF-8" );

			String path = "http://ws.audioscrobbler.com/1.0/artist/"+lookup+"/"+dirName+".xml";
			if( dirName.equals(topTracksTag) )
			{ 
				// tags are looked up by their own top tracks path
				path = "http://ws.audioscrobbler.com/1.0/tag/"+lookup+"/toptracks.xml";
			}
			
			HttpClient client = new HttpClient( 20 );
			InputStream in = client.openStream( path ); 
			if( client.error == null )
			{
				buffer = HttpClient.readAll( in );
				if( buffer.length > 0 ){
					// The cache is keyed on the name given, as readCache looks it up.
					File f = new File( cacheFilePath( artist, dirName ) );
					FileOutputStream fout = new FileOutputStream( f );
					fout.write( buffer );
					fout.close();
				}		
			} else if( client.shouldNotify() )
			{
				// Shown only when shouldNotify allows it, so repeated failures need not open a
				// dialog each time.
				JOptionPane.showMessageDialog( null, "Requested feature requires Internet access to Last.fm.\nA connection could not be established!", "Error", JOptionPane.INFORMATION_MESSAGE );
			} 
		} catch( Exception ex ){
			Log.logException( ex );
		}
		return buffer;
	}
	
	/**
	 * <p> Loads data for topTracks or Similar either from cache or from Web if necessary
	 * 
	 * artist	- The artist to lookup 
	 * dirName - the directory to check for $artist.xml
	 */
	private static byte[] loadCachedOrFetch( String artist, String dirName )
	{
		byte[] buffer = readCache( artist, dirName );
		// Only a null buffer triggers a fetch, and a failed fetch also returns null. There is no
		// negative caching.
		if( buffer == null ){
			buffer = fetchFromWeb( artist, dirName );
		}
		return buffer;
	}
	
	/**
	 * <p> Gets the plain xml containing Top Tracks for a given Artist or Similar Artists
	 * 
	 * artist	- The artist to lookup 
	 * dirName - the directory to check for $artist.xml
	 */
	private static String fetchText( String artist, String dirName )
	{
		byte[] buffer = loadCachedOrFetch( artist, dirName );
		String xml = null;
		// convert to text
		try {
			if( buffer != null ){
				xml = new String( buffer, "UTF-8" );
			}
		}catch( Exception e ) {
			Log.logException( e );
		}
		return xml;
	}
	
	// ------------------------ topTracks -----------------------
	
	/**
	 * <p> Retrieves songs tagged with given tag
	 */
	public static ArrayList getTracksByTag( String tag )  
	{
		ArrayList searchResult = new ArrayList();
		
		try {
			Log.log("tag:"+tag );

			String plainXml;
			if( (plainXml = fetchText( tag, topTracksTag )) == null ){
				Log.log("Nothing found");
			} else {
				TagTrackParser handler = new TagTrackParser();
				rennodex.XmlParser.parse( handler, new StringReader( plainXml ) );
				// match the songs to library
				for( int i=0;i<handler.artists.size();i++ )
				{
					// iterate
					String artist = (String)handler.artists.get(i);
					String track = (String)handler.tracks.get(i);
					Song song = SongLibrary.findAlbumTrack( artist, track );
					if( song != null ){
						searchResult.add( song );
					}
				}
			}
		} catch( Exception ex ) { 
			Log.logException(ex);
		}
		return searchResult; 
	}
	
	public static ArrayList getTopTracks( String artistName )
	{
		ArrayList searchResult = new ArrayList();
		
		try {
			String plainXml;
			if( (plainXml = fetchText( artistName, topTracksDir )) == null ){
				Log.log("Nothing found");
			} else {
				TrackNameHandler handler = new TrackNameHandler();
				rennodex.XmlParser.parse( handler, new StringReader( plainXml ) );
				
				// match the songs to library
				for( int i=0;i<handler.names.size();i++ )
				{
					// iterate
					String trackName = (String)handler.names.get(i);
					Song song = SongLibrary.findAlbumTrack( artistName, trackName );
					// The same track may appear more than once in the XML. Each song is added only
					// once.
					if( song != null && !searchResult.contains(song) ){
						searchResult.add( song );
					}
				}
			}
		} catch( Exception ex ) { 
			Log.logException(ex);
		}
		return searchResult;
	}
	
	
	// ------------------ Similar ---------------------------
	/**
	 *  Retrieves xml for similar artists
	 */
	public static String getSimilarXml( String artistName )
	{
		Log.log("Load Similar: "+artistName );
		return fetchText( artistName, similarDir );
	}

}
