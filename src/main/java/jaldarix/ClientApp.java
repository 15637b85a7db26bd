/*
 * Starts the client application and then hands control to the controller for good. It creates the
 * working folders in the current directory and logs the version and every system property. It
 * builds the model, loads its properties, playlists and pending queue, and reads the command-line
 * options for the LCD port and model and for running without a GUI. It then wires the optional
 * view, the LCD and the controller, schedules updates and blocks in the controller's polling loop.
 * The model must be fully loaded before the controller is built, because the controller's
 * constructor reads its playlists.
 */
package jaldarix;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import jaldarix.io.LCD;

import org.apache.log4j.Logger;

/**
 * Main class for Client application
 * 
 */
public class ClientApp {
    private static Logger logger = Logger.getLogger(ClientApp.class.getName());

    public static void main(String[] args) {
        ClientView gui = null;
	boolean hasGUI = true;

	//Check if needed folders exists
	createFolder("audit");
	// Relative names resolve against the working directory, so the folders appear wherever the
	// client is launched from.
	createFolder("logs");
	createFolder("tmp");
	createFolder("tracks");
	createFolder("playlists");

	logger.info("STARTING CLIENT APPLICATION v" + ClientModel.version);
	logger.debug("Calendar.getInstance(): " + Calendar.getInstance());
	logger.debug("Current Date(): " + new Date());

	Properties prop = System.getProperties();
	// propertyNames() returns a raw Enumeration, hence the cast to String.
	for (Enumeration e = prop.propertyNames(); e.hasMoreElements();) {
		String key = (String) e.nextElement();
		logger.debug("System property: " + key + " = ["
				+ prop.getProperty(key) + "]");
	}
	
        //create the model
        ClientModel model = new ClientModel();
	//load configuration
	model.loadClientProperties();
	//load playlists
	model.loadPlaylists();
	//maybe there are unfinished playings since last time
	model.loadQueue();
	String port = null;
	LCD.LcdModel typeOfLCD = null;
	boolean forceLcdModel = false;

	//process command line params
	for (int i=0; i<args.length; i++) {
		logger.debug("Command line argument: " + args[i]);
		if(args[i].startsWith("--lcd-port=")) {
			// The prefix "--lcd-port=" is 11 characters, so "--lcd-port=X" yields "X".
			port = args[i].substring(11);
		} else if(args[i].equalsIgnoreCase("--no-gui")) {
			hasGUI = false;
		} else if(args[i].startsWith("--lcd-model=")) {
			// The prefix "--lcd-model=" is 12 characters; valueOf is case-sensitive, so the value
			// must match an LcdModel constant name exactly.
			String param = args[i].substring(12);
			try {
				typeOfLCD = LCD.LcdModel.valueOf(param);
			} catch(IllegalArgumentException ex) {
				logger.warn("Invalid LCD model specified in command line paramter --lcd-model=" +
					   param);
			}
		} else if(args[i].equals("--force-lcd-model")) {
			forceLcdModel = true;
		} else {
			logger.warn("Incorrect parameter in command-line: " +
					   args[i]);
		}
	}

	//create the gui
	if(hasGUI) {
		gui = new ClientView(model);
	}

	// This only warns, because the check below applies the flag only when a valid model was
	// parsed.
	if(forceLcdModel && typeOfLCD == null) {
		logger.warn("Parameter --force-lcd-model in command-line is ignored" +
			   " because an invalid LCD model or no LCD model was" +
			   " specified.");
	}

	LCD lcd;
	// If a model is given without a port, the default constructor is used and the model takes
	// effect only through --force-lcd-model.
	if(typeOfLCD != null && port != null) {
		lcd = new LCD(port,typeOfLCD);
	} else
	if(port != null) {
		lcd = new LCD(port);
	} else {
		lcd = new LCD();
	}

	if(forceLcdModel && typeOfLCD != null)
		lcd.forceLcdModel(typeOfLCD);
        
        //create the controller
        ClientController controller = new ClientController(gui, model,lcd);
	// gui stays null with --no-gui, and the controller accepts a null view.
	if(hasGUI)
		gui.setController(controller);

	lcd.setController(controller);
        //then give the controller the updateManager to manage updates
        controller.loadUpdateManager();
	
	logger.info("Machine ID [" + model.getMachineId() + "] started.");

	// Never returns normally; the process ends through the controller's close().
	controller.loop();
    }

    /**
     * Create a folder
     */
    private static void createFolder(String name) {
	    File folder = new File(name);
	    if(!folder.exists())
		    folder.mkdir();
    }
}
