/*
 * Drives a serial character display and forwards its keys to a controller. Each constructor scans
 * the gnu.io ports and opens them at 19200 baud, keeping the first port that answers a model query
 * and then a version query; the model reply sets the rendering model and the row and column sizes.
 * After setController starts the thread, run turns single-letter key chunks into controller key
 * events until close() clears the loop flag, and then closes the streams and the port. Callers
 * push state through setters that raise change flags only when a value differs. refreshScreen
 * chooses a layout by rendering model and repaints only the rows whose flags are set, then clears
 * those flags.
 */
package jaldarix.io;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;

import jaldarix.ClientController;
import jaldarix.ClientModel;
import jaldarix.UpdateManager;

import org.apache.log4j.Logger;

import trackdatabase.core.Playlist;
import trackdatabase.core.Track;
import trackdatabase.core.scheduling.Schedule;

/**
 * Low level display driver of the CW12832 and CW1602 LCD models
 * 
 */
public class LCD extends Thread {

	private static Logger logger = Logger.getLogger(LCD.class.getName());
	
	private ClientController controller = null;
	private CommPort commPort = null;
    private SerialPort serialPort = null;
    /**
     * Cleared only by close(); run tests it after each read returns, not while a read is blocked.
     */
    private boolean loop = true;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Set from the result of connect during port scanning; it stops the scan and decides whether
     * run reads keys.
     */
    private boolean connected = false;
    
    /**
     * Allocated by updateLcdDimensions with one entry per row and written by setText; it is never
     * sent to the device directly.
     */
    private String[] lcdlines;
    /**
     * These defaults match the CW12832 layout until updateLcdDimensions replaces them; printLine
     * ignores rows at or past numRows and pads every row to numCols.
     */
    private int numRows = 4;
    private int numCols = 21;
    /**
     * Milliseconds slept after each command write so the panel can finish before the next bytes
     * arrive.
     */
    private long delay = 20;
    
    /**
     * Values for currentScreen, each handled by one case in both refresh methods; NBR_OF_SCR
     * equals the count of ids, 0 to 4.
     */
    public static final int SCR_NOW_PLAYING    = 0;
    public static final int SCR_NEXT_PLAYLIST  = 1;
    public static final int SCR_PLAYLISTS      = 2;
    public static final int SCR_SYSTEM         = 3;
    public static final int SCR_UPDATE_MANAGER = 4;
    public static final int NBR_OF_SCR         = 5;
    
    public enum LcdModel {
    	CW12832,
    	CW1602,
    	UNKNOWN;
    }
    
    /**
     * lcdModel is what the firmware reported, or UNKNOWN for unrecognised sizes; renderingModel
     * picks the layout and dimensions, and preferredLcdModel is the fallback that readFirmware
     * uses for unrecognised sizes.
     */
    private LcdModel lcdModel = LcdModel.UNKNOWN;
    private LcdModel renderingModel = LcdModel.CW12832;
    private String lcdVersion = "unknown";
    private LcdModel preferredLcdModel = null;
    
    /**
     * Every flag starts true, so the first refresh paints each row. A setter raises its flag only
     * on a real change, and the refresh methods clear the flag once the row is written.
     */
    private int currentScreen = 0;
    private boolean currentScreenChanged = true;
    private Playlist currentPlaylist = null;
    private boolean currentPlaylistChanged = true;
    private Playlist nextPlaylist = null;
    private boolean nextPlaylistChanged = true;
    private Track currentTrack = null;
    private boolean currentTrackChanged = true;
    private String selectPlaylist = null;
    private boolean selectPlaylistChanged = true;

    /**
     * Scans every port and keeps the first one that answers.
     */
    public LCD() {
    	tryAllPorts();
    }
    /**
     * Tries the named port first and falls back to a full scan if it does not answer.
     */
    public LCD(String portName) {
    	tryPort(portName);
    }
    /**
     * UNKNOWN is rejected because it cannot serve as a layout. The preference is stored before
     * tryPort so that readFirmware can apply it when the panel reports unrecognised dimensions.
     */
    public LCD(String portName, LcdModel lcdModel) {
    	if (lcdModel != LcdModel.UNKNOWN) {
	    	
	    	preferredLcdModel = lcdModel;
	    	
	    	tryPort(portName);
	    	
    	} else {
    		throw new IllegalArgumentException("Invalid LCD model: " + lcdModel.name());
    	}
    }
    
    
    /**
     * Port names are compared without regard to case, and connect is attempted only on a match. If
     * nothing matched or answered, tryAllPorts rescans with a new enumeration, and that rescan
     * includes the named port again. With no ports at all there is no fallback.
     */
    private void tryPort(String portName) {
		//connect to requested port
    	Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		if (!portList.hasMoreElements()) {
        	logger.warn("Could not connect, port " + portName + " not found, no other port found either.");
        } else {
			//try to connect to the requested port
			while (!connected && portList.hasMoreElements()) {
				CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
				if (portId.getName().equalsIgnoreCase(portName)) {
					connected = connect(portId);
					if (connected) {
						break;
					}
				}
			}
			if (!connected) {
				logger.warn("Could not connect to port " + portName);
				//if connection to requested port unsuccessful, try all ports 
				tryAllPorts();
			}
        }
	}
    
    /**
     * Stops at the first port that connect accepts; connected stays false if every port fails or
     * none exist.
     */
    private void tryAllPorts() {
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		if (!portList.hasMoreElements()) {
        	logger.warn("Could not connect, no port found.");
        } else {
			while (!connected && portList.hasMoreElements()) {
				CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
				connected = connect(portId);
				if (connected) {
					break;
				}
			}
			if (!connected) {
				logger.warn("Could not connect to any of the ports found.");
			}
        }
	}
    
    
    /**
     * start() is called even when no port answered, and run then only logs a warning. Since a
     * Thread can start only once, a second call throws IllegalThreadStateException.
     */
    public void setController(ClientController cc) {
    	controller = cc;
    	//start LCD listening thread if connected
    	start();
    }
    
    /**
     * Connects to a specific port
     * @param portId identifier of the port to open
     * @return true if the connection succeeded
     */
    private boolean connect(CommPortIdentifier portId) {

    	logger.debug("Attempting to connect to LCD on port " + portId.getName());
    	
    	try {
    		// The owner name is this class's name; the 10 ms timeout is how long open waits for
    		// ownership before it throws PortInUseException.
    		commPort = portId.open(this.getClass().getName(), 10); 
    	} catch (PortInUseException e) {
    		logger.error("Could not open " + portId.getName() + " because port is already in use");
    		return false;
    	}
    	if (commPort != null) {
    		if (commPort instanceof SerialPort) {
    			serialPort = (SerialPort)commPort;
                try {
					// The panel link uses 19200 baud, 8 data bits, 1 stop bit and no parity.
					serialPort.setSerialPortParams(19200, 
					                     SerialPort.DATABITS_8,
					                     SerialPort.STOPBITS_1,
					                     SerialPort.PARITY_NONE);
					// A read waits at most this long, so a port without a panel gives no reply.
					serialPort.enableReceiveTimeout(1000);
                    try {
						outputStream = serialPort.getOutputStream();
						inputStream = serialPort.getInputStream();
					} catch (IOException e) {
						// Each failure branch after a successful open closes the port, so a
						// rejected port is not left held while the scan moves on.
						logger.error("IOException, can not connect to port : " + portId.getName());
						commPort.close();
						return false;
					}
				} catch (UnsupportedCommOperationException e) {
    				logger.error("Port is not supported : " + portId.getName());
    				commPort.close();
    				return false;
				}
    		} else {
    			logger.error("Could not open " + portId.getName() + " because port is not a serial");
    			commPort.close();
    			return false;
    		}
    	} else {
    		logger.error("Could not open " + portId.getName());
    		return false;
    	}
    	
    	// Firmware is queried only after both streams exist, because the query writes and then
    	// reads a reply. It also sets numRows, numCols and lcdlines. A port that does not answer
    	// is closed and not used.
    	if (!readFirmware()) {
    		commPort.close();
    		return false;
    	}
    	
        logger.debug("Connected to port=" + getPortName() + " model=" + getModelNumber() + " version=" + getFirmwareVersion());

        return true;
    }
    
    
    /**
     * Runs on its own thread after setController and returns at once when no port was connected.
     */
    public void run() {
    	if (connected) {
	    	logger.debug("LCD listening thread started");
	    	byte[] buffer = new byte[1024];
	        int len = -1;
	        
	    	try {
				// The loop flag is checked only after read returns, so close() takes effect on the
				// next chunk received, the next receive timeout (an empty chunk) or at end of
				// stream. Each chunk is compared as a whole. Only
				// a read returning exactly one of A to F, in either case, fires a key, mapped to
				// KEY_UP to KEY_SQUARE. A chunk such as "AB" matches none of them.
				while((len = this.inputStream.read(buffer)) > -1 && loop) {
					// Bytes are decoded with the platform default charset before the one-letter
					// comparisons.
					String resp = new String(buffer, 0, len);
					
					if (resp.equalsIgnoreCase("A")) {
						controller.fireKeyPressed(ClientController.KEY_UP);	
					}
					if (resp.equalsIgnoreCase("B")) {
						controller.fireKeyPressed(ClientController.KEY_DOWN);		
					}
					if (resp.equalsIgnoreCase("C")) {
						controller.fireKeyPressed(ClientController.KEY_LEFT);		
					}
					if (resp.equalsIgnoreCase("D")) {
						controller.fireKeyPressed(ClientController.KEY_RIGHT);		
					}
					if (resp.equalsIgnoreCase("E")) {
						controller.fireKeyPressed(ClientController.KEY_CIRCLE);		
					}
					if (resp.equalsIgnoreCase("F")) {
						controller.fireKeyPressed(ClientController.KEY_SQUARE);		
					}
				}
			} catch (IOException e) {
				logger.error("IOException occured while reading key strokes from LCD display", e);
			}
			
			try {
				// Closing runs on this thread after the loop ends. If the output stream close
				// throws, the later closes are skipped.
				this.outputStream.close();
				this.inputStream.close();
				this.commPort.close();
				logger.debug("LCD listening thread stopped");
			} catch (IOException e) {
				logger.error("IOException occured while closing connection to LCD display", e);
			}
	        
	        
	        
    	} else {
    		logger.warn("LCD keys listening thread can not start because it is not connected.");
    	}
    }

    

    
    /**
     * Sends a five-byte positioning frame for column 0 and the given row, waits delay, then writes
     * exactly numCols bytes. For example, on a CW1602, printLine(1, "Hello") sends the frame with
     * row 1 and then "Hello" followed by 11 spaces. A row of 2 or more on that model writes
     * nothing.
     */
    protected void printLine(int line, String str) throws IOException { 
    	if (line < numRows) {
    		logger.trace("printLine " + line + " [" + str + "]");
    		byte[] data = new byte[5];
    		data[0] = (byte)0xFE; //prefix
    		data[1] = 0x47; //command
    		data[2] = 0x00; //col
    		
    		data[3] = (byte)line; //row
    		
    		data[4] = (byte)0xFD; //suffix
    		
    		outputStream.write(data);
    		safewait(delay);
    		outputStream.write(this.string2byte(str, numCols));
    	}
    }
    /**
     * Only stores text in lcdlines; nothing reaches the device here, and rows at or past numRows
     * are ignored.
     */
    public synchronized void setText(int line, String str) {
		if (line < numRows) {
			lcdlines[line] = str;
		}
	}
	
    
    
    
    /**
     * Not synchronized itself; both layout methods it calls are synchronized, so refreshes and
     * setText calls do not overlap.
     */
    public void refreshScreen() {
		switch (renderingModel) {
		case CW12832:{
			refreshScreen_CW12832();
			break; }
		case CW1602:{
			refreshScreen_CW1602();
			break; }
		default:
			logger.error("Invalid LCD type " + lcdModel);
		}
    }
    
    
    /**
     * Two-row layout. A screen change clears the display and repaints it in full, and otherwise
     * only flagged rows are rewritten. An IOException aborts the rest of the refresh, and flags
     * not yet cleared stay set so the next refresh retries those rows.
     */
    private synchronized void refreshScreen_CW1602() {
    	try {
    		switch (currentScreen) {
    		case SCR_NOW_PLAYING:{
    			if (currentScreenChanged) {
    				this.clearDisplay();
    				if (currentPlaylist == null) {
    					this.printLine(0, "Waiting for");
    					this.printLine(1, "next schedule...");
    				} else {
    					this.printLine(0, currentPlaylist.getName());
        				if (currentTrack != null) {
        					this.printLine(1, shortTrackDesc(currentTrack));
        				} else {
        					this.printLine(1, "--");
        				}
    				}
    				currentScreenChanged = false;
    			} else {
    				if (currentPlaylist != null) {
    					if (currentPlaylistChanged) {
        					this.printLine(0, currentPlaylist.getName());
        					currentPlaylistChanged = false;
        				}
        				if (currentTrackChanged) {
        					// Row 1 holds the short author-and-title form, which fits the 16
        					// columns.
        					this.printLine(1, (currentTrack != null) ? shortTrackDesc(currentTrack) : "--");
        					currentTrackChanged = false;
        				}
    				} else {
    					if (currentPlaylistChanged) {
    						printLine(0, "Waiting for");
    						printLine(1, "next schedule...");
    						currentPlaylistChanged = false;
    					}
    				}
    			}
    			break; }
    		// When there is no next playlist, the mode text is rewritten on every refresh, not
    		// only when a flag is set. controller must already be set.
    		case SCR_NEXT_PLAYLIST: {
    			if (currentScreenChanged) {
    				this.clearDisplay();
    				if (nextPlaylist != null) {
    					this.printLine(0, "Next playlist:");
    					this.printLine(1, nextPlaylist.getName());
    				} else {
    					if (controller.getModel().getMode() == ClientModel.AUTOMATIC_MODE) {
    						this.printLine(0, "No playlist");
        					this.printLine(1, "scheduled");
    					} else {
    						this.printLine(0, "Player in");
    						this.printLine(1, "manual mode");
    					}
    				}
    				currentScreenChanged = false;
    			} else {
    				if (nextPlaylist != null) {
    					if (nextPlaylistChanged) {
        					this.printLine(0, "Next playlist:");
        					this.printLine(1, nextPlaylist.getName());
        					nextPlaylistChanged = false;
        				}
    				} else {
    					if (controller.getModel().getMode() == ClientModel.AUTOMATIC_MODE) {
    						this.printLine(0, "No playlist");
    						this.printLine(1, "scheduled");
    					} else {
    						this.printLine(0, "Player in");
    						this.printLine(1, "manual mode");
    					}
    				}
    			}
    			break; }
    		case SCR_PLAYLISTS: {
    			if (currentScreenChanged) {
    				this.clearDisplay();
    				this.printLine(0, "Choose playlist:");
					this.printLine(1, selectPlaylist);
					// Raising the flag here makes the block below write row 1 again in the same
					// call and clear the flag.
					selectPlaylistChanged = true;
					currentScreenChanged = false;
    			}
    			if (selectPlaylistChanged) {
    				this.printLine(1, selectPlaylist);
    				selectPlaylistChanged = false;
    			}
    			break; }
    		case SCR_SYSTEM: {
    			// Day and time are rewritten on every refresh while this screen is shown;
    			// getCurrentWeekday indexes Schedule.dayNames.
    			Schedule sc = controller.getModel().getSchedule();
    			this.printLine(0, Schedule.dayNames[sc.getCurrentWeekday()]);
    			this.printLine(1, getCurrentTimeString());
    			break; }
    		case SCR_UPDATE_MANAGER: {
    			UpdateManager um = controller.getUpdateManager();
    			//only refresh if the screen or the status changed
    			if (currentScreenChanged || um.hasChanged()) {
    				currentScreenChanged = false;
    				this.clearDisplay();
    				switch (um.getStatus()) {
    				case UpdateManager.IDLE:
    					this.printLine(0, "UM idle");
    					this.printLine(1, "");
    					break;
    				case UpdateManager.CONNECT:
    					this.printLine(0, "UM connecting");
    					this.printLine(1, "");
    					break;
    				case UpdateManager.DOWNLOAD:
    					this.printLine(0, "UM downloading");
    					// The progress value is shown with a percent sign, for example 42 gives
    					// "42%".
    					this.printLine(1, um.getProgress() + "%");
    					break;
    				case UpdateManager.UPLOAD:
    					this.printLine(0, "UM uploading");
    					this.printLine(1, "");
    					break;
    				case UpdateManager.CDCOPY:
    					this.printLine(0, "UM cd copy");
    					this.printLine(1, um.getUpdatePath());
    					break;
    				case UpdateManager.COMPLETED:
    					// COMPLETED without error shows the completion time. Any other level
    					// shows that level's message.
    					if (um.getErrorLevel() == UpdateManager.COMPLETED_WITHOUT_ERROR) {
    						this.printLine(0, "UM completed at");	
    						this.printLine(1, um.getUpdateTimeCompleted());
    					} else {
    						//ERROR!
    						this.printLine(0, "UM error");	
    						this.printLine(1, um.getErrorMessage(um.getErrorLevel()));
    					}
    					break;
    				default: 
    					logger.error("Unhandled value for UpdateManager status : " + um.getStatus());
    				}
    			}	
    			currentScreenChanged = false;
    			break;
    		 } // end of update manager		
    		default: logger.warn("Incorrect screen in refreshscreen()");
    		}
    	} catch (IOException e) {
    		logger.error("IOException in refreshScreen()");
    	}
    }
    
    /**
     * Four-row layout with the same flag rules as the two-row one: row 0 is the playlist, rows 2
     * and 3 are author and title, and row 1 holds status or progress.
     */
    private synchronized void refreshScreen_CW12832() {
    	try {
    		switch (currentScreen) {
    		case SCR_NOW_PLAYING:{
    			if (currentScreenChanged) {
    				this.clearDisplay();
    				if (currentPlaylist == null) {
    					this.printLine(0, "Player waiting for");
    					this.printLine(1, "next schedule...");
    				} else {
    					this.printLine(0, currentPlaylist.getName());
        				if (currentTrack != null) {
        					this.printLine(2, currentTrack.getAuthor());
        					this.printLine(3, currentTrack.getTitle());
        				} else {
        					this.printLine(2, "--");
        					this.printLine(3, "--");
        				}
    				}
    				currentScreenChanged = false;
    			} else {
    				if (currentPlaylist != null) {
    					if (currentPlaylistChanged) {
        					this.printLine(0, currentPlaylist.getName());
        					currentPlaylistChanged = false;
        				}
        				if (currentTrackChanged) {
        					this.printLine(2, (currentTrack != null) ? currentTrack.getAuthor() : "--");
        					this.printLine(3, (currentTrack != null) ? currentTrack.getTitle() : "--");
        					currentTrackChanged = false;
        				}
						// While a playlist is set, row 1 is rewritten on every refresh with the
						// controller's progress, for example "Now playing 37%".
						this.printLine(1, "Now playing " + controller.getPlayerProgress() + "%");
    				} else {
    					if (currentPlaylistChanged) {
    						printLine(0, "Player waiting for");
    						printLine(1, "next schedule...");
    						currentPlaylistChanged = false;
    					}
    					if (currentTrackChanged) {
    						// A null row is written as numCols spaces by string2byte, which blanks
    						// author and title.
    						printLine(2, null);
        					printLine(3, null);
        					currentTrackChanged = false;
    					}
    				}
    			}
    			break; }
    		case SCR_NEXT_PLAYLIST: {
    			if (currentScreenChanged) {
    				this.clearDisplay();
    				this.printLine(0, "Next playlist:");
    				if (nextPlaylist != null) {
    					this.printLine(1, nextPlaylist.getName());
    					// Weekday name and start time both come from the model's next schedule
    					// record.
    					this.printLine(2, nextPlaylistWeekdayString() + " " + nextPlaylistTimeString());
    					this.printLine(3, "current time " + getCurrentTimeString());
    				} else {
    					this.printLine(1, null);
    					if (controller.getModel().getMode() == ClientModel.AUTOMATIC_MODE) {
        					this.printLine(2, "");
        					this.printLine(3, "No playlist scheduled");
    					} else {
    						this.printLine(2, "Player in manual mode");
    						this.printLine(3, "Schedule disabled.");
    					}
    				}
    				currentScreenChanged = false;
    			} else {
    				if (nextPlaylist != null) {
    					if (nextPlaylistChanged) {
        					this.printLine(1, nextPlaylist.getName());
        					this.printLine(2, nextPlaylistWeekdayString() + " " + nextPlaylistTimeString());
        					this.printLine(3, "current time " + getCurrentTimeString());
        					nextPlaylistChanged = false;
        				} else {
        					// The current-time row is refreshed on each call even when the next
        					// playlist has not changed.
        					this.printLine(3, "current time " + getCurrentTimeString());
        				}
    				} else {
    					// Without a next playlist these rows are rewritten on every refresh.
    					// AUTOMATIC_MODE shows the no-schedule text and any other mode shows manual mode.
    					this.printLine(1, null);
    					if (controller.getModel().getMode() == ClientModel.AUTOMATIC_MODE) {
        					this.printLine(2, "");
        					this.printLine(3, "No playlist scheduled");
    					} else {
    						this.printLine(2, "Player in manual mode");
    						this.printLine(3, "Schedule disabled.");
    					}
    				}
    			}
    			break; }
    		case SCR_PLAYLISTS: {
    			if (currentScreenChanged) {
    				this.clearDisplay();
    				this.printLine(0, "Choose playlist:");
    				this.printLine(1, selectPlaylist);
    				this.printLine(2, "scroll up/down");
    				this.printLine(3, "press O to select");
					selectPlaylistChanged = true;
					currentScreenChanged = false;
    			}
    			if (selectPlaylistChanged) {
    				this.printLine(1, selectPlaylist);
    				selectPlaylistChanged = false;
    			}
    			break; }
    		case SCR_SYSTEM: {
    			Schedule sc = controller.getModel().getSchedule();
    			if (currentScreenChanged) {
    				//number of playlists
    				String playlistCount = "";
    				
    				// The count gets a plural s only above one, so 1 gives "1 playlist", 3 gives
    				// "3 playlists" and 0 gives "0 playlist".
    				playlistCount += controller.getModel().getPlaylists().size();
    				playlistCount += " playlist";
    				if (controller.getModel().getPlaylists().size() > 1) {
    					playlistCount += "s";
    				}
    				
    				this.printLine(0, "System:");
    				this.printLine(1, Schedule.dayNames[sc.getCurrentWeekday()]);
    				this.printLine(2, getCurrentTimeString());
    				this.printLine(3, playlistCount);
    				currentScreenChanged = false;
    			} else {
    				this.printLine(1, Schedule.dayNames[sc.getCurrentWeekday()]);
    				this.printLine(2, getCurrentTimeString());
    			}
    			break; }
    		case SCR_UPDATE_MANAGER: {
    			UpdateManager um = controller.getUpdateManager();
    			//only refresh if the screen or the status changed
    			if (currentScreenChanged || um.hasChanged()) {
    				currentScreenChanged = false;
    				this.clearDisplay();

    				// The four message entries map one to one onto the four rows, so getMessage
    				// must return at least four elements.
    				this.printLine(0, um.getMessage()[0]);
					this.printLine(1, um.getMessage()[1]);
					this.printLine(2, um.getMessage()[2]);
					this.printLine(3, um.getMessage()[3]);

    			}	
    			currentScreenChanged = false;
    			break;
    		 } // end of update manager		
    		default: logger.warn("Incorrect screen in refreshscreen()");
    		}
    	} catch (IOException e) {
    		logger.error("IOException in refreshScreen()");
    	}
    }
    

    
    // truncates or pads the line with spaces to exactly numCols characters
	protected byte[] string2byte(String line, int numCols) {
    	// A null line is treated as empty and so becomes a full row of spaces. For example, with
    	// numCols 16, "Hello" becomes 5 letters plus 11 spaces, and a 20-character line is cut to
    	// its first 16. Bytes use the platform default charset.
    	if (line==null) {
    		line=new String();
    	}
    	
    	String res;
    	if (line.length()>numCols) { //remove extra chars
			res = line.substring(0, numCols);
		} else {   //add extra spaces
			res = line;
			for (int i=line.length(); i<numCols; i++) {
				res = res.concat(" ");
			}
		}
		
		return res.getBytes();
	}
    
	
    /**
     * Like the other command writers, it sleeps for delay after the write so the next frame is not
     * sent too early.
     */
    public void clearDisplay() throws IOException {
    	this.outputStream.write(cmdClearDisplay());
        safewait(delay);
    }
    
    /**
	 * Shows logo stored in memory.
	 * @throws IOException 
	 */
	public void showLogo() throws IOException {
		this.outputStream.write(cmdShowLogo());
        safewait(delay);
	}
	/**
	 * Saves logo currently on display in memory for later retrieval.
	 * @throws IOException 
	 */
	public void saveLogo() throws IOException {
		this.outputStream.write(cmdSaveLogo());
        safewait(delay);
	}
	/**
	 * Resets display to bootup state.
	 * @throws IOException 
	 */
	public void softReset() throws IOException {
		this.outputStream.write(cmdSoftReset());
        safewait(delay);
	}
	/**
	 * Replaces the logo stored in memory with the default logo.
	 * @throws IOException 
	 */
	public void resetLogo() throws IOException {
		this.outputStream.write(cmdResetLogo());
        safewait(delay);
	}
	/**
	 * Quiet thread sleep of x milliseconds
	 * @param millisecs
	 */
	private void safewait(long millisecs) {
		// An interrupt ends the sleep early and is only logged, so the caller carries on with its
		// command sequence.
		try {
        	Thread.sleep(millisecs);
        } catch (InterruptedException e) {
        	logger.trace("safewait() interrupted");
        }
	}

	
	//desc: clear screen, command: FE 58
	private byte[] cmdClearDisplay() {
		// Every command frame built here is three bytes: the 0xFE prefix, one command byte and the
		// 0xFD suffix, the same framing printLine uses around its column and row.
		byte b[] = new byte[3];
		b[0] = (byte)0xFE;   //Prefix
		b[1] = 0x58;			//Command
		b[2] = (byte)0xFD;
		return b;
	}
	
	//desc: soft reset of display
	private byte[] cmdSoftReset() {
		byte b[] = new byte[3];
		b[0] = (byte)0xFE;  //Prefix
		b[1] = 0x56;		 //Command
		b[2] = (byte)0xFD;
		return b;
	}
	//desc: show logo
	private byte[] cmdShowLogo() {
		byte b[] = new byte[3];
		b[0] = (byte)0xFE;
		b[1] = 0x69;
		b[2] = (byte)0xFD;
		return b;
	}
	//desc: save logo
	private byte[] cmdSaveLogo() {
		byte b[] = new byte[3];
		b[0] = (byte)0xFE;
		b[1] = 0x6A;
		b[2] = (byte)0xFD;
		return b;
	}
	//desc: reset logo to default
	private byte[] cmdResetLogo() {
		byte b[] = new byte[3];
		b[0] = (byte)0xFE;
		b[1] = 0x6B;
		b[2] = (byte)0xFD;
		return b;
	}

	/**
	 * Selecting the screen already shown leaves the flag untouched, so there is no repaint. Ids
	 * outside 0 to 4 reach the default branch of the refresh switch, which only logs a warning.
	 */
	public void setCurrentScreen(int currentScreen) {
		if (this.currentScreen != currentScreen) {
			currentScreenChanged = true;
		    this.currentScreen = currentScreen;
		}
	}

	/**
	 * Playlists are compared by reference, so a distinct but equal object still counts as a
	 * change; null is accepted and marks a change only if a playlist was set.
	 */
	public void setCurrentPlaylist(Playlist currentPlaylist) {
		if (currentPlaylist != null) {
			if (this.currentPlaylist != currentPlaylist) {
				currentPlaylistChanged = true;
				this.currentPlaylist = currentPlaylist;
			}
		} else {
			if (this.currentPlaylist != null) {
				currentPlaylistChanged = true;
				this.currentPlaylist = null;
			}
		}
	}

	public void setNextPlaylist(Playlist nextPlaylist) {
		if (this.nextPlaylist != nextPlaylist) {
			nextPlaylistChanged = true;
		    this.nextPlaylist = nextPlaylist;
		}
	}

	/**
	 * Compared with equals and null-safe on the old value: null to null is no change, and "A" to
	 * null or null to "A" raises the flag.
	 */
	public void setSelectPlaylist(String selectPlaylist) {
		if ((this.selectPlaylist == null) ? (selectPlaylist != null) : !this.selectPlaylist.equals(selectPlaylist)) {
			selectPlaylistChanged = true;
			this.selectPlaylist = selectPlaylist;
		}
	}
	
	/**
	 * Each field is zero-padded to two digits on the 24-hour clock, for example 9:05:03 becomes
	 * "09:05:03".
	 */
	protected String getCurrentTimeString() {
		Calendar now = Calendar.getInstance();
		String str = "";
		if (now.get(Calendar.HOUR_OF_DAY)<10) str += "0";
		str += now.get(Calendar.HOUR_OF_DAY) + ":";
		if (now.get(Calendar.MINUTE)<10) str += "0";
		str += now.get(Calendar.MINUTE) + ":";
		if (now.get(Calendar.SECOND)<10) str += "0";
		str += now.get(Calendar.SECOND);
		return str;
	}


	/**
	 * Takes at most 7 characters of author, a space and at most 7 of title, so the result is at
	 * most 15 characters. For example, author "Unknown Band" and title "Song" give "Unknown Song".
	 */
	private String shortTrackDesc(Track t) {
		String res = "";
		if (t.getAuthor().length()<=7) {
			res = t.getAuthor();
		} else {
			res = t.getAuthor().substring(0, 7);
		}
		res += " ";
		if (t.getTitle().length()<=7) {
			res += t.getTitle();
		} else {
			res += t.getTitle().substring(0, 7);
		}
		return res;
	}

	/**
	 * Uses the start value's own toString; the model must have a next schedule record.
	 */
	protected String nextPlaylistTimeString() {
		return controller.getModel().getNextScheduleRecord().getStart().toString();
	}

	protected String nextPlaylistWeekdayString() {
		// The weekday id indexes Schedule.dayNames directly.
		int dayId = controller.getModel().getNextScheduleRecord().getWeekdayId();
		return Schedule.dayNames[dayId];
	}
	
	public void setCurrentTrack(Track currentTrack) {
		// Compared by reference, as for playlists; null clears the track and raises the flag if a
		// track was set.
		if (this.currentTrack != currentTrack) {
			currentTrackChanged = true;
		    this.currentTrack = currentTrack;
		}
	}

	/**
	 * Only requests a stop: the reader thread leaves its loop once its current read returns and
	 * then closes the port itself.
	 */
	public void close() {
		this.loop = false;
	}
	public boolean isConnected() {
		return connected;
	}
	
	public String getModelNumber() {
		return lcdModel.name();
	}
	
	public String getFirmwareVersion() {
		return lcdVersion;
	}
	
	public String getRenderingModel() {
		return renderingModel.name();
	}
	
	public String getPortName() {
		// Gives "n/a" only while no port has been opened.
		return (commPort != null) ? commPort.getName() : "n/a";
	}
	
	/**
	 * Sends the model query and reads two bytes as matrix columns and rows: 128 by 32 selects
	 * CW12832, 16 by 2 selects CW1602, and anything else leaves lcdModel UNKNOWN and renders as
	 * the preferred model or else CW12832. The version query then follows. Any IOException,
	 * including a short reply, returns false, so connect rejects the port.
	 */
	private boolean readFirmware() {
        try {
            byte[] buffer = new byte[2];

            // Read the model type
            byte[] getModel = new byte[3];
            getModel[0] = (byte)0xFE;
            getModel[1] = 0x30;
            getModel[2] = (byte)0xFD;
            // The same two-byte buffer is reused for the version reply below, which
            // overwrites these bytes. The model is therefore decoded into matrixColumns and
            // matrixRows before the second command is sent.
            outputStream.write(getModel);
            safewait(delay);
            readReply(buffer);
            // Masking turns the signed byte into 0 to 255; without it a reply byte of 0x80 reads
            // as -128 and never matches 128.
            int matrixColumns = buffer[0] & 0xFF;
            int matrixRows    = buffer[1] & 0xFF;
            
            // Setup LCD model and parameters
            if (matrixColumns==128 && matrixRows==32) {
            	lcdModel = renderingModel = LcdModel.CW12832;
            } else if (matrixColumns==16 && matrixRows==2) {
            	lcdModel = renderingModel = LcdModel.CW1602;
            } else {
            	logger.warn("Unknown LCD firmware " + matrixColumns + "-" + matrixRows + ", attempting to use " + preferredLcdModel);
            	if (preferredLcdModel == null || preferredLcdModel == LcdModel.UNKNOWN) {
            		lcdModel = LcdModel.UNKNOWN;
                	renderingModel = LcdModel.CW12832;
            	} else {
            		lcdModel = LcdModel.UNKNOWN;
            		renderingModel = preferredLcdModel;
            	}
            }
            
            // Also reassigns renderingModel and allocates a new lcdlines array for the chosen
            // layout.
            updateLcdDimensions(renderingModel);

            // Read the firmware version
            byte[] getVersion = new byte[3];
            getVersion[0] = (byte)0xFE;
            getVersion[1] = 0x31;
            getVersion[2] = (byte)0xFD;
            outputStream.write(getVersion);
            safewait(delay);
            readReply(buffer);
            // The two version bytes are shown as unsigned numbers joined by a dot, for example
            // bytes 1 and 4 give "1.4".
            this.lcdVersion = (buffer[0] & 0xFF) + "." + (buffer[1] & 0xFF);
            return true;
    } catch (IOException ex) {
            logger.error("IOException occured when reading firmware information from LCD");
            return false;
    }
	}

	/**
	 * Fills the reply buffer, which may arrive in parts; a read that times out ends it.
	 * @throws IOException when the reply is shorter than the buffer
	 */
	private void readReply(byte[] reply) throws IOException {
		// A read that returns 0 or -1, meaning a receive timeout or end of stream, stops the loop.
		// A reply split as 1 and 1 byte fills the buffer, while 1 byte followed by a timeout
		// throws "LCD replied 1 of 2 bytes".
		int count = 0;
		int len;
		while (count < reply.length && (len = inputStream.read(reply, count, reply.length - count)) > 0) {
			count += len;
		}
		if (count < reply.length) {
			throw new IOException("LCD replied " + count + " of " + reply.length + " bytes");
		}
	}
	
	
	/**
	 * Changes the layout and dimensions without querying the device or touching lcdModel. No
	 * change flag is raised, so rows already painted stay until their own flags change. UNKNOWN
	 * throws.
	 */
	public void forceLcdModel(LcdModel model) {
    	logger.debug("Forcing LCD model to " + model.name());
    	updateLcdDimensions(model);
    }
	
	/**
	 * Replacing lcdlines discards any text stored by setText under the previous dimensions.
	 */
	private void updateLcdDimensions(LcdModel model) {
		switch (model) {
		case CW12832: {
			numRows = 4;
            numCols = 21;
            lcdlines = new String[numRows];
            renderingModel = model;
			break;
			}
		case CW1602: {
			numRows = 2;
            numCols = 16;
            lcdlines = new String[numRows];
			renderingModel = model;
			break;
			}
		default:
			throw new IllegalArgumentException("Invalid LCD model: " + model.name());
		}
	}

	
}
