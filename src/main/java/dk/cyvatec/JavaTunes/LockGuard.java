package dk.cyvatec.JavaTunes;

import java.awt.Frame;

/**
 * While locked, the functions that change what plays ask for LoginDialog's password first.
 */
final class LockGuard {
	public static boolean locked = false;

	/**
	 * True while unlocked or while a login is remembered; else the modal LoginDialog asks.
	 */
	public static boolean checkAccess(Frame owner) {
		if (!locked) return true;
		return confirmLockChange(owner);
	}

	public static boolean confirmLockChange(Frame owner) {
		// A remembered login skips the dialog.
		if (LoginDialog.isRemembered()) return true;
		LoginDialog dlg = new LoginDialog(owner, true);
		// The dialog is modal, so this blocks until it closes.
		dlg.setVisible(true);
		return dlg.isPasswordCorrect();
	}
}
