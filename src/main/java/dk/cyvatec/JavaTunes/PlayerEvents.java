package dk.cyvatec.JavaTunes;

import dk.cyvatec.common.ValueCallback;

/**
 * Dispatches mediaplayer events to the registered listener.
 * dk.cyvatec.JavaTunes classes should set <code>listener</code>
 *	to get access to the following mediaplayer notifications
 * 	- 'AudioEnded'
 * 	- 'MetaDataChanged'
 * 	- 'AudioStarted'
 * 	- 'AudioMediaNotFound'
 * 
 */
public final class PlayerEvents
{
	/**
	 * There is a single listener slot: setting it replaces any previous handler. While it is null,
	 * events are dropped.
	 */
	public static ValueCallback listener;
	
	public static void fireAudioStarted( boolean state )
	{
		// The Boolean payload carries the started state. Every other event passes null.
		if( listener != null ) listener.onValue( new Boolean(state), "AudioStarted" );
	}
	
	public static void fireAudioEnded()
	{
		if( listener != null ) listener.onValue( null, "AudioEnded" );
	}
	
	public static void fireMetaDataChanged()
	{
		if( listener != null ) listener.onValue( null, "MetaDataChanged" );
	}
	
	public static void fireAudioMediaNotFound()
	{
		if( listener != null ) listener.onValue( null, "AudioMediaNotFound");
	}
	
}
