/*
 * Asks for the lock password in a small dialog and closes itself when the typed text equals the
 * stored password. A ticked checkbox records a time, 20 seconds ahead, in a static field, and any
 * caller can check it through isRemembered to skip the prompt.
 */
package dk.cyvatec.JavaTunes;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;

/*
	Gets a password to authenticate us
*/
public final class LoginDialog extends DialogBase implements KeyListener
{
	/**
	 * Expiry time in epoch milliseconds; -1 means no login is remembered.
	 */
	public static long loginExpiry = -1;
	
	JPasswordField passwordField = new JPasswordField(20);
	JCheckBox rememberBox = new JCheckBox("Remember login for 20 seconds");
	
	/**
	 * Read once, when the dialog is built, from the LockPassword setting, with a fallback when it
	 * is not set.
	 */
	private String expectedPassword = Settings.getStringOrDefault("LockPassword", "changeme");
	
	public LoginDialog(Frame owner, boolean modal ){
		super( owner, modal );
		this.setTitle("Login");
		
		passwordField.addKeyListener( this );
		getContentPane().add( passwordField, BorderLayout.PAGE_START );
		getContentPane().add( rememberBox, BorderLayout.PAGE_END );
		this.pack();
		DialogUtils.center(this);
	}
	
	public static boolean isRemembered(){
		long remaining = loginExpiry - System.currentTimeMillis();
		if( remaining > 0 ){
			return true;
		}
		return false;
	}

	private boolean matchesPassword( String s ){
		if( expectedPassword.equals(s) ){
			return true;
		}
		return false;
	}
	
	public final boolean isPasswordCorrect(){
		String pwd = new String( passwordField.getPassword() );
		return this.matchesPassword( pwd );
	}
	
	protected final void close(){
		this.dispose();
	}
	
	// ----------------KeyListener--------------
	
	public final void keyPressed( KeyEvent e ) {}
	public final void keyReleased( KeyEvent e ) {}
	public final void keyTyped( KeyEvent e ) {
		char c = e.getKeyChar();
		c = Character.toLowerCase( c );
		
		// Escape clears the field instead of closing the dialog.
		if( c == (char)27 ) // escape pressed
		{
			passwordField.setText("");
			return;
		}
		
		// The typed character is not yet in the field when this listener runs, so it is added here
		// to test the text as it will be.
		String pwd = new String( passwordField.getPassword() );
		pwd = pwd + c;
		if( matchesPassword( pwd ) ){
			if( rememberBox.isSelected() )
			{
				loginExpiry = System.currentTimeMillis() + 20000;
			}
			this.dispose();
		} 
	}
}
