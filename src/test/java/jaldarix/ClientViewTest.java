/*
 * Drives the Swing view by clicking its playlists menu and its reload item, checking the model's
 * mode and current playlist after each click. Clicks run on the event thread through
 * invokeAndWait, so their handlers have finished before each assertion.
 */
package jaldarix;

import static jaldarix.Workspace.*;
import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Needs a display; .ci/run gives it one with Xvfb.
 */
public class ClientViewTest {

    @Test
    public void playlistsMenuSwitchesModeAndReloadRebuildsIt() throws Exception {
        // Skips rather than fails on a JVM without a display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        reset();
        writeTrack(1);
        writePlaylist(3, "Lunch", track(1, 10000));
        writeSchedule();
        ClientModel model = new ClientModel();
        model.loadClientProperties();
        model.loadPlaylists();
        ClientView view = new ClientView(model);
        view.setController(new ClientController(view, model, lcdWithoutPanel()));
        try {
            // With one playlist loaded, the item at index 2 selects "Lunch".
            SwingUtilities.invokeAndWait(() -> view.menuPlaylists.getItem(2).doClick());
            assertEquals(ClientModel.PLAYLIST_MODE, model.getMode());
            assertEquals("Lunch", model.getCurrentPlaylist().getName());

            SwingUtilities.invokeAndWait(() -> view.menuPlaylists.getItem(0).doClick());
            assertEquals(ClientModel.AUTOMATIC_MODE, model.getMode());
            // The schedule was written empty, so automatic mode finds no current playlist.
            assertNull(model.getCurrentPlaylist());

            writePlaylist(8, "Evening", track(1, 10000));
            model.loadPlaylists();
            SwingUtilities.invokeAndWait(() -> view.menuItemReload.doClick());
            // The reload rebuilds the menu from the model, which now holds a second playlist,
            // giving four items.
            assertEquals(4, view.menuPlaylists.getItemCount());
        } finally {
            // Closes the window even when an assertion failed.
            view.dispose();
        }
    }
}
