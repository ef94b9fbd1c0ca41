/*
 * Loads the application's pictures from the class path into static fields, which MainTabbedPane
 * and PlayerStatusBar read directly. Those fields stay null until one instance has been
 * constructed.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Image;

import javax.swing.ImageIcon;

final class Images {
	public static Image cdImage;	public static Image nodeImage;
	public static Image statImage;
	public static Image iconImage;	public static Image micImage;
	public static Image starImage;  public static Image rssImage;
	public static ImageIcon deleteIcon;
	public static Image activeImage;	public static Image normalImage;
	public static Image backgroundImage;

	/**
	 * Each resource is looked up by name through the system class loader. Building another
	 * instance reloads every field and replaces it.
	 */
	public Images() {
		cdImage = new ImageIcon(ClassLoader.getSystemResource("cd.gif")).getImage();
		nodeImage = new ImageIcon(ClassLoader.getSystemResource("node.gif")).getImage();
		statImage = new ImageIcon(ClassLoader.getSystemResource("stat.gif")).getImage();
		iconImage = new ImageIcon(ClassLoader.getSystemResource("icon.gif")).getImage();
		micImage = new ImageIcon(ClassLoader.getSystemResource("mic.gif")).getImage();
		starImage = new ImageIcon(ClassLoader.getSystemResource("star.gif")).getImage();
		rssImage = new ImageIcon(ClassLoader.getSystemResource("rss.gif")).getImage();
		// Unlike the other fields, this one is kept as an ImageIcon rather than its Image.
		deleteIcon = new ImageIcon(ClassLoader.getSystemResource("delete.gif"));
		activeImage = new ImageIcon(ClassLoader.getSystemResource("active.gif")).getImage();
		normalImage = new ImageIcon(ClassLoader.getSystemResource("normal.gif")).getImage();
		backgroundImage = new ImageIcon(ClassLoader.getSystemResource("background.gif")).getImage();
	}
}
