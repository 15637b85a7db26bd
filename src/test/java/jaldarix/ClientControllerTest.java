/*
 * Runs the controller loop on its own thread against a workspace in which playlist 4 holds two
 * 10000 ms tracks and is scheduled for the whole day. Playback is followed through an appender
 * that captures the controller's and HeadlessPlayer's log lines. The finally block empties the
 * schedule and resets the players, so the loop thread, which is never stopped, goes idle for the
 * tests that follow.
 */
package jaldarix;

import static jaldarix.Workspace.*;
import static org.junit.Assert.*;

import java.io.StringWriter;

import jaldarix.player.HeadlessPlayer;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class ClientControllerTest {

    @Test
    public void loopCrossfadesFromTrackToTrackOfTheScheduledPlaylist() throws Exception {
        // The 7500 ms awaited below equals the 10000 ms track duration minus this 2500 ms overlap.
        reset("overlap.0=0", "overlap.1=1000", "overlap.2=2500");
        writeTrack(1);
        writeTrack(2);
        writePlaylist(4, "Shop", track(1, 10000), track(2, 10000));
        writeSchedule(record(0, "00:00:00", "23:59:59", 4));
        ClientModel model = new ClientModel();
        model.loadClientProperties();
        model.loadPlaylists();
        // No view is passed, so the controller runs without a window.
        ClientController controller = new ClientController(null, model, lcdWithoutPanel());

        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger(ClientController.class.getName()).addAppender(appender);
        Logger.getLogger(HeadlessPlayer.class.getName()).addAppender(appender);
        // Daemon, so the endless loop does not keep the JVM alive after the tests end.
        Thread loop = new Thread(controller::loop);
        loop.setDaemon(true);
        loop.start();
        try {
            waitFor(() -> log.toString().contains("Player two started at 7500 ms"), 30000);
            // Splitting on "PLAY [" yields more than two parts only after at least two PLAY lines
            // have been logged.
            waitFor(() -> log.toString().split("PLAY \\[").length > 2, 30000);
            assertTrue(log.toString().contains("STOP ["));
        } finally {
            // no record on now: the loop idles
            writeSchedule();
            // The schedule keeps its old records until reload, so rewriting the file alone would
            // not stop the loop.
            model.getSchedule().reload();
            controller.resetPlayers();
            // Detaches the appender so later tests do not write into this test's log.
            Logger.getLogger(ClientController.class.getName()).removeAppender(appender);
            Logger.getLogger(HeadlessPlayer.class.getName()).removeAppender(appender);
        }
    }
}
