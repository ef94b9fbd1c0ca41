/*
 * Replaces the main window with a 400 x 18 strip centred at the top of the screen. The strip holds
 * previous, play/pause and next buttons, the current title, an optional vertical volume slider and
 * a restore button. Hovering over the strip shows an InfoPopup for the current song; a
 * double-click or the restore button shows the main window again and disposes both windows. Button
 * presses and slider values are forwarded to MainWindow. Newer Java keeps the strip on top with
 * setAlwaysOnTop; on Windows with older Java, a native helper reached by reflection does it after
 * its library is extracted.
 */
package dk.cyvatec.JavaTunes;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import dk.cyvatec.common.Log;
import dk.cyvatec.common.ValueCallback;

public final class MiniPlayerWindow extends JDialog implements ActionListener, MouseListener, ValueCallback
{
   /** String containing name of java utility class */
   String   utilClassName = "JUtil";

   Icon     playIcon  = new ImageIcon(ClassLoader.getSystemResource("play.gif"));
   Icon     pauseIcon = new ImageIcon(ClassLoader.getSystemResource("pause.gif"));
   JButton  prevButton    = new JButton(new ImageIcon(ClassLoader.getSystemResource("prev.gif")));
   JButton  playButton    = new JButton(playIcon);
   JButton  nextButton    = new JButton(new ImageIcon(ClassLoader.getSystemResource("next.gif")));
   JButton  restoreButton = new JButton(new ImageIcon(ClassLoader.getSystemResource("restore.gif")));
   JLabel   titleLabel    = new JLabel();
   VolumeSlider volumeControl = new VolumeSlider(this);
   MainWindow    mainWindow;
   /**
    * Created on the first mouseEntered and reused after that; closePopup disposes it and sets the
    * field to null.
    */
   InfoPopup detailPopup  = null;
   int windowWidth = 400;
   int windowHeight = 18;
   /**
    * Gap in pixels between the screen top and the strip, set to 23 on macOS. The popup is placed
    * 18 px below it.
    */
   int topOffset = 0;

   /**
    * Class object for String, filled on the first getWindowHandle call.
    */
   static Class stringClass;

   public MiniPlayerWindow(MainWindow mainWindow,boolean playing)
   {
      // makes sure the platform information is initialised
      new AppConfig();

      this.mainWindow = mainWindow;

      setSize(windowWidth,windowHeight);
      getContentPane().setLayout(null);

      prevButton.setBounds(0,0,19,windowHeight);
      playButton.setBounds(19,0,19,windowHeight);
      nextButton.setBounds(38,0,19,windowHeight);
      // The title starts 5 px after the next button, at x 62. It is 400-38-19-10-19-19 = 295 px
      // wide, so it ends 5 px before the volume slider at x 362; restore sits at x 381.
      titleLabel.setBounds(38 + 19 + 5,0,windowWidth - 38 - 19 - 10 - 19 - 19,windowHeight);
      volumeControl.setBounds(windowWidth - 19 - 19,0,19,windowHeight);
      restoreButton.setBounds(windowWidth - 19,0,19,windowHeight);

      if (playing) playButton.setIcon(pauseIcon);

      getContentPane().add(prevButton);
      getContentPane().add(playButton);
      getContentPane().add(nextButton);

      // The slider is always sized and initialised below, but it is added to the window only when
      // the VolumeControl setting is true.
      if (Settings.getBoolean("VolumeControl",true)) getContentPane().add(volumeControl);

      getContentPane().add(restoreButton);
      getContentPane().add(titleLabel);

      volumeControl.setVertical();
      volumeControl.setVolume(mainWindow.player.getVolume());

      prevButton.addActionListener(this);
      playButton.addActionListener(this);
      nextButton.addActionListener(this);
      restoreButton.addActionListener(this);

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      if (AppConfig.isMacOs) topOffset = 23;
      setLocation((screenSize.width-getWidth())/2,topOffset);

      // getWindowHandle looks the window up by this exact title, so the two strings must stay
      // equal.
      setTitle("JavaTunes Minimized");

      // Without undecorated support the window keeps its frame and is enlarged to 408 x 45.
      if (AppConfig.javaVersionMajor > 13) setUndecorated(true);
      else setSize(windowWidth+8,windowHeight+27);

      addMouseListener(this);

      updateTitle();

   }

   /** Callback for the volume slider - applies the new value to the player volume control */
   public final void onValue( Object object, String sender )
   {
      // The slider passes an Integer; any other type throws ClassCastException.
      mainWindow.setVolume(((Integer)object).intValue());
   }

   public final void updateTitle()
   {
      Song song;
      if ((song = mainWindow.currentSong) != null)
      {
         // A non-empty displayName field is shown as is; otherwise displayName() builds the text.
         // With no current song, the label keeps its old text.
         if (song.displayName.length() > 0) titleLabel.setText(song.displayName);
         else titleLabel.setText(song.displayName());
      }
      repaint();
   }

   ///////////////////////////////////////////////////////////////////
   //////////////////// START SetOnTop Methods ///////////////////////
   ///////////////////////////////////////////////////////////////////

   private void extractNativeDll()
   {
      // Copies the bundled JUtil.dll to AppConfig.utilLibrary at most once per run. The flag
      // utilLibraryExtracted is set before copying, so a failed copy is not retried, and an
      // existing file is never overwritten.
      InputStream  dis  = null;
      FileOutputStream fos = null;
      if(AppConfig.utilLibraryExtracted) return;
      AppConfig.utilLibraryExtracted = true;

      boolean exists;
      if(exists = AppConfig.fileExists(AppConfig.utilLibrary)) return;

      try
      {
         dis = getClass().getResourceAsStream("/JUtil.dll");
         fos = new FileOutputStream(AppConfig.utilLibrary);
         byte []  array = new byte[4096];
         int len = 0;
         while ((len = dis.read(array)) > 0)
         {
            fos.write(array, 0, len);
            Thread.sleep(5);
         }
         exists = true;
      }
      catch (Exception ex)
      {
         Log.logError("createDll Error: " + ex);
      }
      finally
      {
         try
         {
            if(dis!=null) dis.close();
            if(fos!=null) fos.close();
            // A copy cut short is removed, so that a later run copies it again.
            if(!exists) new java.io.File(AppConfig.utilLibrary).delete();
         }
         catch(Exception ex){}
      }
      return;
   }

   /**
    * Calls JUtil.getHwnd(String) by reflection with the window title and returns the handle. It
    * returns 0 when the class, the method or the call fails.
    */
   private int getWindowHandle()
   {
      int hwnd = 0;
      try
      {
         Object[] arglist  = {"JavaTunes Minimized"};
         Class[] arglistClasses =  {stringClass == null? (stringClass = loadClass("java.lang.String")):stringClass  };
         Object newObj = Class.forName(utilClassName).newInstance();
         java.lang.reflect.Method getHwnd = newObj.getClass().getMethod("getHwnd",arglistClasses);
         hwnd = ((Integer)(getHwnd.invoke(newObj, arglist))).intValue();
      }
      catch (Exception ex)
      {
         Log.logError("setOnTop : " + ex);
      }
      return hwnd;
   }

   public final void applyAlwaysOnTop()
   {
      // On older Java outside Windows, nothing happens.
      try
      {
         // Java version 1.5 or higher
         if(AppConfig.javaVersionMajor>=15) setAlwaysOnTop(true);

         else if(AppConfig.isWindows) setNativeAlwaysOnTop();
      }
      catch (Exception ex)
      {
         Log.logError("setOnTop : " + ex);
      }
   }

   private void setNativeAlwaysOnTop()
   {
      // extractNativeDll copies the library before JUtil is instantiated. Any reflection or native
      // failure is printed and leaves the window as it was.
      extractNativeDll();
      try
      {
         Class[] arglistClasses =
         {
            int.class,
            boolean.class
         };
         Object newObj = Class.forName(utilClassName).newInstance();
         java.lang.reflect.Method setOnTop = newObj.getClass().getMethod("setWindowAlwaysOnTop",arglistClasses);
         // The handle comes from getWindowHandle and is 0 if that lookup failed.
         Object[] arglist =
         {
            new Integer(getWindowHandle()),
            new Boolean(true)
         };
         setOnTop.invoke(newObj, arglist);
      }
      catch (Exception ex)
      {
         System.out.println("setOnTopNative : " + ex);
      }
   }

   //////////////////////////////////////////////////////////////////
   //////////////////// END SetOnTop Methods ///////////////////////
   //////////////////////////////////////////////////////////////////

   private void closePopup()
   {
     // Setting the field to null makes the next mouseEntered build a new popup.
     if (detailPopup!=null)
     {
       detailPopup.setVisible(false);
       detailPopup.dispose();
       detailPopup = null;
     }
   }

   public final void mouseClicked(MouseEvent e)
   {
      if (e.getClickCount() > 1)
      {
         // Copies the player's current volume into the main window's slider before that window is
         // shown.
         mainWindow.volumeSlider.setVolume(mainWindow.player.getVolume());
         mainWindow.setVisible(true);
         closePopup();
         dispose();
      }
   }

   public final void mouseEntered(MouseEvent e)
   {
      if (detailPopup==null)
      {
         // The first hover builds the popup; later hovers show it again and pass it the current
         // song.
         detailPopup = new InfoPopup(topOffset);
         detailPopup.setSong(mainWindow.currentSong);
         detailPopup.setVisible(true);
      }
      else
      {
         detailPopup.setVisible(true);
         detailPopup.setSong(mainWindow.currentSong);
      }
   }

   public final void mouseExited(MouseEvent e)
   {
     // Restore and double-click release the popup before the strip's exit event arrives.
     if (detailPopup!=null)
       detailPopup.setVisible(false);
   }


   public final void mouseReleased(MouseEvent e) { }

   public final void mousePressed(MouseEvent e) { }

   public final void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == prevButton)
      {
         // Previous and next always show the pause icon. Play/pause takes its icon from
         // playCurrentOrResume: true gives pause, false gives play.
         playButton.setIcon(pauseIcon);
         mainWindow.playPrevious();
      }
      else if (e.getSource() == restoreButton)
      {
         mainWindow.setVisible(true);
         closePopup();
         dispose();
      }
      else if (e.getSource() == playButton)
      {
         playButton.setIcon (mainWindow.playCurrentOrResume() ? pauseIcon : playIcon);
      }
      else if (e.getSource() == nextButton)
      {
         playButton.setIcon(pauseIcon);
         mainWindow.playNext();
      }
   }

   private static Class loadClass (String className)
   {
      try { return Class.forName (className); }
      catch (ClassNotFoundException x)
      {
         // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
         // lazy initialiser in getWindowHandle can call this inline.
         throw new NoClassDefFoundError (x.getMessage());
      }
   }

}
