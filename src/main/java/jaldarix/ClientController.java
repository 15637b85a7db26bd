/*
 * Plays the tracks of the model's current playlist through two HeadlessPlayer instances, so that
 * the next track begins while the current one fades out, and mirrors the state on the LCD and the
 * optional GUI. loop() runs on the main thread and asks the model each second for the playlist and
 * tracks. Key codes passed to fireKeyPressed move between LCD screens, pick a playlist or trigger
 * updates. resetPlayers synchronizes on the same monitor that loop() holds outside its wait, so
 * player resets land between loop passes. loadUpdateManager must be called after construction to
 * schedule the daily server update on a Timer thread.
 */
package jaldarix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jaldarix.io.LCD;
import jaldarix.player.HeadlessPlayer;
import javazoom.jlgui.basicplayer.BasicPlayer;

import org.apache.log4j.Logger;

import trackdatabase.core.Playlist;
import trackdatabase.core.Track;

public class ClientController {
    private static Logger logger = Logger.getLogger(ClientController.class.getName());
    ClientModel model;
    ClientView gui;
    Thread thread;
    /**
     * pOne is the track currently heard; pTwo is the decrypted next track, started during pOne's
     * fade-out and promoted to pOne when pOne stops.
     */
    private HeadlessPlayer pOne;
    private HeadlessPlayer pTwo;
    private String port;
    private ArrayList playlistMenu;
    /**
     * Playlist indexes chosen on the playlist screen; -1 means automatic mode, so next ranges from
     * -1 to model.size()-1.
     */
    private int current = -1;
    private int next = -1;
    private int currentScreen;
    LCD lcd = null;
    /**
     * Read once in the constructor; the LCD text setters rely on it, while close() asks the LCD
     * again.
     */
    private boolean connectedToLCD;
    private int state = OFF;
    private UpdateManager updateManager;
    private Timer updateTimer;
    public static final int OFF = 0;
    public static final int RUNNING = 1;
    public static final int STOPPED = 2;
    public static final int PLAYING = 3;
    public static final int KEY_UP = 0;
    public static final int KEY_DOWN = 1;
    public static final int KEY_LEFT = 2;
    public static final int KEY_RIGHT = 3;
    public static final int KEY_CIRCLE = 4;
    public static final int KEY_SQUARE = 5;

    public ClientController(ClientView gui, ClientModel model, LCD lcd) {
        this.model = model;
        this.gui = gui;
	this.lcd = lcd;

	//create and init the updateManager
	updateManager = new UpdateManager(model);

	//creating the menu
	playlistMenu = new ArrayList();
	playlistMenu.add("Automatic");
	playlistMenu.add(model.getPlaylists());

	//look at the LCD connection state
	connectedToLCD = lcd.isConnected();

        state = RUNNING;

	// start on the first screen
	currentScreen = LCD.SCR_NOW_PLAYING;
    }

    public void loadUpdateManager() {
	    //create timedTask 
	    updateTimer = new Timer();
	    //schedule task for projected update, repeated once a day
	    if(model.getUpdateTime() != null) {
		    // 86400000 ms is 24 hours, so the first run is at getNextUpdate's date and later runs
		    // follow daily; with no update time nothing is scheduled, but the Timer thread is
		    // still created.
		    updateTimer.scheduleAtFixedRate(new UpdateManagerTask(),
				    model.getNextUpdate(model.getUpdateTime()),
				    86400000L);
	    }
    }

    /**
     * Polls once a second. stop is never set, so this only ends through System.exit in close().
     * It holds the lock that resetPlayers takes, except during the pause.
     */
    public synchronized void loop() {
        // Keep running
        boolean stop = false;

        while (!stop) {
            //Start a new playlist
            Playlist currentPlaylist = model.getCurrentPlaylist();
	    setNextPlaylist(model.getNextPlaylist());

            if (currentPlaylist != null) {
                setCurrentPlaylist(currentPlaylist);
                // Both players are empty only at startup, after resetPlayers or after a swap with
                // no preloaded track, so this starts playback from scratch; decrypt runs before
                // play.
                if (pOne == null && pTwo == null) {
                    Track track1 = model.pollNextTrack();
                    if (track1 != null) {
                        setCurrentTrack(track1);
                        pOne = new HeadlessPlayer(track1);
                        pOne.decrypt();
                        pOne.play();
                    }
                }

                // STOPPED: player has finished
                if (pOne != null && (pTwo == null || pTwo.getStatus() == BasicPlayer.STOPPED)) {
                    Track track2 = model.pollNextTrack();
                    if (track2 != null) {
                        pTwo = new HeadlessPlayer(track2);
                        pTwo.decrypt();
                    }
                }

                //check when the second player should start
                if (pTwo != null && !pTwo.hasStarted()) {
                    long currenttime = pOne.getCurrentTime();
                    Long overlap = model.getOverlapLookup().getOverlap(pOne.getTrack().getFadeOutHardness(),
                            pTwo.getTrack().getFadeInHardness());
                    // 2500 ms is the overlap used when the lookup has no entry for this pair of
                    // fade hardness values.
                    if (overlap == null) {
                        overlap = 2500L;
                    }
                    // Starting pTwo at this time of pOne means pTwo reaches its fade-in point
                    // overlap ms before pOne's fade-out begins; for example, fade-out start
                    // 180000, overlap 2500 and fade-in start 1000 give 176500.
                    long start = pOne.getTrack().getFadeOutStart() - overlap - pTwo.getTrack().getFadeInStart();
                    if (currenttime >= start) {
                        pTwo.play();
                        String msg = "Player two started at " + start + " ms in player one duration\t";
                        msg = msg + "fade out start    = " + pOne.getTrack().getFadeOutStart() + "\t";
                        msg = msg + "fade out hardness = " + pOne.getTrack().getFadeOutHardness() + "\t";
                        msg = msg + "fade in start     = " + pTwo.getTrack().getFadeInStart() + "\t";
                        msg = msg + "fade in hardness  = " + pTwo.getTrack().getFadeInHardness() + "\t";
                        msg = msg + "overlap           = " + overlap + "\t";
                        msg = msg + "start time        = " + start + "\t";
                        msg = msg + "current time      = " + currenttime;
                        logger.info(msg);
                    }
                }

                //player one ended, swap p1 and p2 so we don't need to create a new extra player!
                if (pOne != null && pOne.getStatus() == BasicPlayer.STOPPED) {
                    logger.trace("Swapping players");
                    pOne = pTwo;
                    pTwo = null;
                    setCurrentTrack(pOne != null ? pOne.getTrack() : null);
                }

                refreshScreen();

            } else if (pOne == null || pOne.getStatus() != BasicPlayer.PLAYING) {
                //No playlist, reset
                setCurrentTrack(null);
                setNextTrack(null);
                pOne = null;
                pTwo = null;
		setNextPlaylist(model.getNextPlaylist());
                setCurrentPlaylist(null);
                refreshScreen();
            }

	    // wait releases the monitor, which lets resetPlayers run from another thread; nothing here
	    // calls notify, so each pass lasts about a second, and an interrupt is logged and the loop
	    // continues.
	    try {wait(1000);  } catch( InterruptedException e) { 
		logger.warn("Thread interrupted in loop()"); }
        }
    }

    public long getPlayerProgress() {
        if (pOne != null) {
            // Percentage of the span between fade-in start and fade-out start, clamped to 0..100.
            // Example: 90000 into a span of 180000 gives 50.
            // An empty span (equal starts) counts as complete.
            long span = pOne.getTrack().getFadeOutStart() - pOne.getTrack().getFadeInStart();
            long completion = (span != 0) ? 100 * pOne.getCurrentTime() / span : 100;
            if (completion < 0) {
                return 0;
            } else if (completion > 100) {
                return 100;
            } else {
                return completion;
            }
        } else {
            return 0;
        }
    }

    public Track getCurrentTrack() {
        return (pOne != null) ? pOne.getTrack() : null;
    }

    public ClientModel getModel() {
        return model;
    }

    public boolean isPlaying() {
        if (pOne != null && pOne.hasStarted()) {
            return true;
        } else {
            return false;
        }
    }

    public LCD getLCD() {
        return lcd;
    }

    public boolean isConnectedToLCD() {
        return connectedToLCD;
    }

    /**
     * Codes other than the six KEY_ constants are ignored.
     */
    public void fireKeyPressed(int keypressed)
    {
        logger.trace(keypressed + " pressed");
        switch (keypressed)
        {
            case KEY_UP:
                moveUpPlaylistChoice();
                break;
            case KEY_DOWN:
                moveDownPlaylistChoice();
                break;
            case KEY_LEFT:
                scrollMenuToLeft();
                break;
            case KEY_RIGHT:
                scrollMenuToRight();
                break;
            case KEY_CIRCLE:
                validateCircleChoice();
                break;
            case KEY_SQUARE:
                validateSquareChoice();
                break;
            default:
                break;
        }
    }

    // screens are numbered 0 to 4 and wrap around
    public void scrollMenuToRight()
    {
       if(currentScreen < LCD.SCR_UPDATE_MANAGER){
            currentScreen = currentScreen + 1;
       }else{
           currentScreen = LCD.SCR_NOW_PLAYING;
       }
	setCurrentScreen(currentScreen);
    }

    public void scrollMenuToLeft()
    {
       if(currentScreen > LCD.SCR_NOW_PLAYING){
            currentScreen = currentScreen - 1;
       }else{
           currentScreen = LCD.SCR_UPDATE_MANAGER;
       }
       
	setCurrentScreen(currentScreen);
    }

    /**
     * Unlike the text setters, this redraws whenever lcd is non-null, regardless of
     * connectedToLCD.
     */
    private void setCurrentScreen(int screen) {
	    currentScreen = screen;
	    if (lcd != null) {
		    this.lcd.setCurrentScreen(currentScreen);
		    this.lcd.refreshScreen();
	    }
    }

    // screen 2 is the playlist selection screen
    public void moveUpPlaylistChoice()
    {
        // With three playlists, pressing up from index 0 reaches -1, which is shown as automatic
        // mode, and further presses do nothing.
        if(currentScreen == LCD.SCR_PLAYLISTS && next > -1){
            next--;
            if(next == -1){
                this.lcd.setSelectPlaylist("[Automatic mode]");
            }else{
                this.lcd.setSelectPlaylist(model.getPlaylistDesc(next));
            }
            this.lcd.refreshScreen();
        }
    }

    public void moveDownPlaylistChoice()
    {
        if(currentScreen == LCD.SCR_PLAYLISTS && next < model.size()-1){
            next++;
            this.lcd.setSelectPlaylist(model.getPlaylistDesc(next));
            this.lcd.refreshScreen();
        }
    }

    public void validateCircleChoice()
    {
        switch(currentScreen){
            case LCD.SCR_PLAYLISTS:
		// Both players are stopped before the model switches, so on its next pass loop() finds
		// them empty and starts the new playlist's first track.
		if(model.hasPlaylists()) {
			//we can switch playlist
			current = next;
			resetPlayers();
			model.setPlaylist(current);
			setNextPlaylist(null);
			//refresh will be made calling setCurrentScreen()
			setCurrentScreen(LCD.SCR_NOW_PLAYING);
		}
                break;
	   // screen 4 holds the update utilities
	   case LCD.SCR_UPDATE_MANAGER:
		// On the update screen, circle starts a disk update and square (see validateSquareChoice)
		// starts a server update.
		updateManager.fireDiskUpdate();
		break;
            default:
                break;
        }
    }

    public void validateSquareChoice()
    {
        switch(currentScreen){
	   case LCD.SCR_UPDATE_MANAGER:
		updateManager.fireServerUpdate();
		break;
            default:
                break;
        }
    }

    public void resetPlayers()
    {
        // Blocks until loop() releases the monitor in its wait, so the stop never races a swap or
        // preload inside the loop.
        synchronized (this) {
                // End old players if they are not ended:
                if (pOne != null) { pOne.stop(); pOne = null; }
                if (pTwo != null) { pTwo.stop(); pTwo = null; }
        }
    }

    // LCD lines are indexed from 0
    public void setCurrentPlaylist(Playlist playlist) {
        if (connectedToLCD) {
            if (playlist != null) {
		lcd.setCurrentPlaylist(playlist);
                lcd.setText(0, ">" + playlist.getName());
            } else {
		lcd.setCurrentPlaylist(null);
                lcd.setText(0, "");
            }
        }
    }
    
    public void setCurrentTrack(Track track) {
        if (connectedToLCD) {
            if (track != null) {
		lcd.setCurrentTrack(track);
                lcd.setText(2, track.getAuthor());
                lcd.setText(3, track.getTitle());
            } else {
		lcd.setCurrentTrack(null);
                lcd.setText(2, "");
                lcd.setText(3, "");
            }
        }
    }

    public void setNextTrack(Track track) {
        if (connectedToLCD) {
            if (track != null) {
                lcd.setText(3, "^>" + track.getDesc());
            } else {
                lcd.setText(3, "");
            }
        }
    }

    public void setNextPlaylist(Playlist playlist) {
	    if (lcd != null) {
		    lcd.setNextPlaylist(playlist);
	    }
    }

    public void refreshScreen() {
        // The GUI is notified even when no LCD is connected.
        if (connectedToLCD && lcd != null) {
	    lcd.refreshScreen();
        }
        if (gui != null) {
            gui.fireModelChanged();
        }
    }

    public void close() {
	// The IOException is only logged, so the JVM still exits; System.exit(0) also ends the polling
	// loop and the update Timer thread.
	if (lcd.isConnected()) {
		try {
			lcd.showLogo();
			lcd.close();
		} catch(IOException ex) {
			logger.warn("Warning: IOException: LCDController can" +
				   " not show logo when closing application");
		}
        }
        logger.info("SHUTTING DOWN CLIENT APPLICATION.");
        System.exit(0);
    }

    public UpdateManager getUpdateManager() {
	    return updateManager;
    }

    /**
     * Runs on the Timer's thread, not the loop thread, and calls the same updateManager that the
     * square key uses.
     */
    private class UpdateManagerTask extends TimerTask {
	    @Override
	    public void run() {
		    updateManager.fireServerUpdate();
	    }
    }
}
