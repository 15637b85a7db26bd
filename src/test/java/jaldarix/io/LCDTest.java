/*
 * Starts the Python panel script for each test, points the serial-port property at the link it
 * prints, and builds an LCD on that link. The tests check the detected model, the rendering layout
 * and the firmware, drive a ClientController whose screen refreshes the script prints as frames,
 * and send key letters to the script's stdin. Screens are matched by reading frames until one
 * fits, so a screen that never appears fails only through the 30 s test timeout. Each test calls
 * reset() first, so conf, playlists and tmp hold only what that test writes.
 */
package jaldarix.io;

import static jaldarix.Workspace.*;
import static org.junit.Assert.*;

import gnu.io.CommPortIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jaldarix.ClientController;
import jaldarix.ClientModel;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the panel stand-in, stubs/lcd_panel.py, which prints its rows after each change.
 */
public class LCDTest {

    private Process panel;
    private BufferedReader output;

    @After
    public void stopPanel() {
        // Every test starts a panel through startPanel or connect, so panel is set by the time
        // this runs.
        panel.destroy();
    }

    private String startPanel(String model) throws Exception {
        String link = new File("tmp/panel").getAbsolutePath();
        panel = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/lcd_panel.py", link, "--model", model).start();
        output = new BufferedReader(new InputStreamReader(panel.getInputStream(), StandardCharsets.UTF_8));
        // The script's first line must name the link, and reading it makes the test wait until the
        // script is up before anything opens the port.
        assertTrue(output.readLine().contains(link));
        return link;
    }

    private LCD connect(String model, LCD.LcdModel preferred) throws Exception {
        String link = startPanel(model);
        // RXTX builds its port list from this property, so it is set before the LCD is
        // constructed, or the link would not be found.
        System.setProperty("gnu.io.rxtx.SerialPorts", link);
        // A null preference uses the one-argument constructor; the unknown-panel test passes a
        // layout to fall back on.
        LCD lcd = (preferred == null) ? new LCD(link) : new LCD(link, preferred);
        assertTrue(lcd.isConnected());
        return lcd;
    }

    private ClientController controller(LCD lcd) throws Exception {
        ClientModel model = new ClientModel();
        // Playlists are read from the playlists folder here, so tests write them before calling
        // this method.
        model.loadPlaylists();
        ClientController controller = new ClientController(null, model, lcd);
        lcd.setController(controller);
        return controller;
    }

    /**
     * Reads the printed panel until it shows these rows, padded to the panel's width.
     */
    private void awaitRows(String... rows) throws Exception {
        List<String> shown = new ArrayList<String>();
        String line;
        while ((line = output.readLine()) != null) {
            if (line.startsWith("|")) {
                // A row line has its first and last characters cut off and its padding trimmed, so
                // "|Lunch   |" becomes "Lunch".
                shown.add(line.substring(1, line.length() - 1).trim());
            } else if (line.startsWith("+") && !shown.isEmpty()) {
                if (shown.equals(Arrays.asList(rows))) {
                    return;
                }
                // A frame that does not match is dropped and reading goes on to the next one.
                shown.clear();
            }
        }
        // Reached only when the script's output ends.
        fail("panel never showed " + Arrays.asList(rows));
    }

    private void press(String key) throws Exception {
        panel.getOutputStream().write(key.getBytes(StandardCharsets.US_ASCII));
        // The process stream may buffer, so the key is flushed to reach the script at once.
        panel.getOutputStream().flush();
    }

    @Test(timeout = 30000)
    public void cw12832IsDetectedAndDrawsFourRows() throws Exception {
        reset();
        writeSchedule();
        writePlaylist(3, "Lunch");
        LCD lcd = connect("CW12832", null);
        assertEquals("CW12832", lcd.getModelNumber());
        assertEquals("CW12832", lcd.getRenderingModel());
        assertEquals("1.4", lcd.getFirmwareVersion());

        ClientController controller = controller(lcd);
        controller.refreshScreen();
        // With nothing scheduled, the four-row layout puts the waiting text on two rows and leaves
        // two empty.
        awaitRows("Player waiting for", "next schedule...", "", "");
        // a playlist with no track yet
        controller.setCurrentPlaylist(controller.getModel().getPlaylist(0));
        controller.refreshScreen();
        awaitRows("Lunch", "Now playing 0%", "--", "--");
        lcd.showLogo();
        // Waits for the script to report the logo command; the timeout fails the test if it never
        // comes.
        while (!output.readLine().equals("[panel] show logo")) {
        }
    }

    @Test(timeout = 30000)
    public void cw1602KeysMoveScreensAndChooseAPlaylist() throws Exception {
        reset();
        writeSchedule();
        writeTrack(1);
        writePlaylist(3, "Lunch", track(1, 10000));
        LCD lcd = connect("CW1602", null);
        assertEquals("CW1602", lcd.getModelNumber());
        ClientController controller = controller(lcd);

        // D with no next playlist shows "No playlist scheduled"; after setNextPlaylist and a
        // refresh, the same screen shows the name.
        press("D");
        awaitRows("No playlist", "scheduled");
        controller.setNextPlaylist(controller.getModel().getPlaylist(0));
        controller.refreshScreen();
        awaitRows("Next playlist:", "Lunch");
        press("D");
        // The chooser's second row stays empty until B moves to the first playlist, and E confirms
        // it.
        awaitRows("Choose playlist:", "");
        press("B");
        awaitRows("Choose playlist:", "Lunch");
        press("E");
        awaitRows("Waiting for", "next schedule...");
        assertEquals(ClientModel.PLAYLIST_MODE, controller.getModel().getMode());
        assertEquals("Lunch", controller.getModel().getCurrentPlaylist().getName());
        // the playlist starts before its first track
        controller.setCurrentPlaylist(controller.getModel().getCurrentPlaylist());
        controller.refreshScreen();
        awaitRows("Lunch", "--");
    }

    @Test(timeout = 30000)
    public void portThatDoesNotAnswerIsClosedAndTheNextOneTried() throws Exception {
        reset();
        String silent = new File("tmp/silent").getAbsolutePath();
        // The script opens a pseudo-terminal, links its slave end to the silent path, prints one
        // empty line and then sleeps without answering.
        Process port = new ProcessBuilder("python3", "-c", "import os, pty, sys, time; m, s = pty.openpty(); "
                + "os.symlink(os.ttyname(s), sys.argv[1]); print(flush=True); time.sleep(60)", silent).start();
        try {
            // Reading that line ensures the link exists before the LCD scans ports.
            port.getInputStream().read();
            String link = startPanel("CW1602");
            // The silent port is listed first, so it is probed first; the LCD must end on the
            // panel's link and release the silent port.
            System.setProperty("gnu.io.rxtx.SerialPorts", silent + File.pathSeparator + link);
            LCD lcd = new LCD();
            assertTrue(lcd.isConnected());
            assertEquals(link, lcd.getPortName());
            assertFalse(CommPortIdentifier.getPortIdentifier(silent).isCurrentlyOwned());
        } finally {
            port.destroy();
        }
    }

    @Test(timeout = 30000)
    public void unknownPanelIsDrawnWithThePreferredOrForcedLayout() throws Exception {
        reset();
        writeSchedule();
        // "100x40" reports as UNKNOWN and is drawn with the preferred CW1602 layout until
        // forceLcdModel replaces it.
        LCD lcd = connect("100x40", LCD.LcdModel.CW1602);
        assertEquals("UNKNOWN", lcd.getModelNumber());
        assertEquals("CW1602", lcd.getRenderingModel());

        lcd.forceLcdModel(LCD.LcdModel.CW12832);
        assertEquals("CW12832", lcd.getRenderingModel());
        controller(lcd).refreshScreen();
        awaitRows("Player waiting for", "next schedule...", "", "");
    }
}
