package dk.cyvatec.JavaTunes;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * JavaTunes music player.
 * Only one instance runs; a second start passes its argument to the running one.
 */
public class JavaTunes  {

  /**
   * Constructs and initializes the MainWindow/
   * Checks arguments and so on
   */
  public static void main(String[] args) {
    AppConfig config = new AppConfig();

    // The loopback port doubles as a single-instance lock. If it cannot be bound, another instance
    // holds it, so this one forwards its arguments and exits before loading settings or songs.
    InstanceServer server = new InstanceServer();
    if( server.startListening() == false) {
      //Instance already running, send args and exit
      if(args.length>0) {
        InstanceServer.sendArgs(args);
      }
      return;
    }
    else {
      //Has created instanceServer/ Watches for more opened instances
      server.start();
    }
    Settings settings = new Settings();
    Images images = new Images();

    String fontName = "Dialog";
    // Font size comes from settings with a default of 12. Menus always stay at 12.
    int fontSize = Settings.getInt("FontSize", 12);

    dk.cyvatec.common.Log.toFile = Settings.isFlagSet("DebugToFile");
    dk.cyvatec.common.Log.logPath = AppConfig.dataDir + "debug.txt";

    FontUIResource font = new FontUIResource(fontName, Font.PLAIN, fontSize);
    FontUIResource menuFont = new FontUIResource(fontName, Font.PLAIN, 12);

    UIManager.put("List.font", font);
    UIManager.put("Label.font", font);
    UIManager.put("Pane.font", font);
    UIManager.put("Menu.font", menuFont);
    UIManager.put("MenuItem.font", menuFont);
    UIManager.put("CheckBoxMenuItem.font", menuFont);

    // Row spacing grows with the font by a third; e.g. size 12 gives 16 and size 15 gives 20.
    BaseCanvas.labelSpacing = fontSize + fontSize / 3;

    ProgressWindow progress = new ProgressWindow("Loading songs...");
    progress.setVisible(true);
    //Load the library
    SongLibrary songLibrary = new SongLibrary();
    songLibrary.listener = progress;
    songLibrary.mode = "load";
    songLibrary.setPriority(Thread.MIN_PRIORITY);
    songLibrary.start();

    // Blocks the startup thread, polling every 75 ms, until the loader reports it is finished.
    // Years and genres are read only after that.
    while(progress.finished == false) {
      try{
        Thread.sleep(75);
      }catch(Exception e){}
    }

    Object[] years = songLibrary.getYears();
    Object[] genres = songLibrary.getGenres();
    progress.onValue(new Integer(0), null);
    progress.setMessage("Initializing");
    MainWindow mainWindow = MainWindow.getInstance();
    mainWindow.initLayout();
    mainWindow.startUpdateTimer();
    mainWindow.setSongLists(SongLibrary.songs, SongLibrary.albums,
                                            SongLibrary.karaokeSongs);
    mainWindow.refreshFilters(genres, years);
    mainWindow.registerListeners();
    mainWindow.setSize(900, 620);
    mainWindow.setIconImage(Images.iconImage);

    Dimension screenSize = DialogUtils.center(mainWindow);
    // On screens narrower than 1000 pixels the 900-wide window is maximized rather than only
    // centered.
    if(screenSize.width<1000) { //Maximize
      int state = mainWindow.getExtendedState();
      mainWindow.setExtendedState(state | JFrame.MAXIMIZED_HORIZ |
                                              JFrame.MAXIMIZED_VERT);
    }
    UpdateChecker checker = UpdateChecker.getInstance();
    checker.start();
    //Hide
    progress.onValue(new Integer(100), null);
    mainWindow.setVisible(true);
    progress.dispose();
    // Player events reach the window once it is shown, before any start argument is added.
    PlayerEvents.listener = mainWindow;
    if(args.length>0) {
      mainWindow.addFileOrFolder(args[0], false);
    }
  }
}
