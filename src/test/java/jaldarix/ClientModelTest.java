/*
 * Tests ClientModel against workspaces prepared by the Workspace helpers: settings from
 * client.properties, decryption failures, playlist loading, the current and next playlist chosen
 * by the schedule, and the next update time. Each test except the last rebuilds the workspace with
 * reset before creating its model.
 */
package jaldarix;

import static jaldarix.Workspace.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

import trackdatabase.core.CryptoUtils;
import trackdatabase.core.Track;

public class ClientModelTest {

    /**
     * 03:30:00 in the default locale's medium time format; the assertion below formats the model's
     * value the same way, so the locale does not matter.
     */
    private static final String UPDATE_TIME = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(
            new Calendar.Builder().setTimeOfDay(3, 30, 0).build().getTime());

    @Test
    public void startReadsEncryptedSettings() throws Exception {
        reset("machine.id=7", "update.retries=2", "update.retrydelay=30", "update.time=" + UPDATE_TIME,
                "overlap.0=100", "overlap.1=200", "overlap.2=2500");
        writeSchedule();
        ClientModel model = new ClientModel();
        model.loadClientProperties();

        assertEquals(7, model.getMachineId());
        assertEquals(2, model.getUpdateNumberOfRetries());
        assertEquals(30, model.getUpdateRetryDelay());
        assertEquals(UPDATE_TIME, DateFormat.getTimeInstance(DateFormat.MEDIUM).format(model.getUpdateTime()));
        // Expects the overlap.2 value, 2500, for the pair (1, 1).
        assertEquals(Long.valueOf(2500), model.getOverlapLookup().getOverlap(1, 1));
        assertNotNull(model.getFtp());
    }

    @Test
    public void wrongKeyFailsWithGeneralSecurityException() throws Exception {
        reset();
        Properties properties = new Properties();
        properties.load(new FileInputStream("conf/client.properties"));
        // Checks that the real key decrypts property A before the failure cases run.
        assertEquals("localhost", CryptoUtils.decrypt(properties.getProperty("A"), new File("conf/machine.key")));

        File wrongKey = new File("tmp/wrong.key");
        // Sixteen bytes is a valid AES key length, so the key is accepted and the expected
        // GeneralSecurityException must come from decryption itself.
        Files.write(wrongKey.toPath(), new byte[] {2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        try {
            CryptoUtils.decrypt(properties.getProperty("A"), wrongKey);
            fail("decrypted with a wrong key");
        } catch (GeneralSecurityException expected) {
        }
        try {
            // The space and the '!' are outside the Base64 alphabet, so decoding fails before any
            // key is read.
            CryptoUtils.decrypt("not base64!", new File("conf/machine.key"));
            fail("decrypted a broken value");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void loadPlaylistsDropsMissingTracksAndSkipsBadNames() throws Exception {
        reset();
        writeSchedule();
        writeTrack(1);
        // Only track 1 has a file, so track 2 must be dropped from the playlist.
        writePlaylist(5, "Morning", track(1, 1000), track(2, 1000));
        // Valid content under a name that is not "<id>.xml" is skipped, so the count stays at one.
        write("playlists/notes.xml", "<playlist id=\"9\" name=\"Notes\"/>");
        ClientModel model = new ClientModel();
        model.loadPlaylists();

        assertEquals(1, model.size());
        assertEquals(5, model.getPlaylist(0).getPlaylistId());
        assertEquals(1, model.getPlaylist(0).getTracks().size());
        assertEquals(1, model.getPlaylist(0).getTracks().get(0).getTrackId());

        // a playlist whose tracks are all missing is kept, and queues nothing
        writePlaylist(5, "Morning", track(2, 1000));
        // Reloading picks up the rewritten playlist 5, now listing only the missing track 2.
        model.loadPlaylists();
        model.setPlaylist(0);
        assertEquals(0, model.getPlaylist(0).getTracks().size());
        assertNull(model.pollNextTrack());
    }

    @Test
    public void automaticModePlaysTheRecordOnNow() throws Exception {
        reset();
        writeTrack(1);
        writePlaylist(5, "Today", track(1, 1000));
        writePlaylist(6, "Tomorrow", track(1, 1000));
        writeSchedule(record(0, "00:00:00", "23:59:59", 5), record(1, "00:00:00", "23:59:59", 6));
        ClientModel model = new ClientModel();
        model.loadPlaylists();

        // Record 0 yields the current playlist and record 1 the next one.
        assertEquals(5, model.getCurrentPlaylist().getPlaylistId());
        assertEquals(6, model.getNextPlaylist().getPlaylistId());
        // The queue is filled before pollNextTrack can return a track.
        model.loadQueue();
        Track track = model.pollNextTrack();
        assertEquals(1, track.getTrackId());

        writeSchedule(record(1, "00:00:00", "23:59:59", 6));
        model.getSchedule().reload();
        // After reload nothing covers now, yet the remaining record is still found as the next
        // one.
        assertNull(model.getCurrentPlaylist());
        assertEquals(6, model.getNextPlaylist().getPlaylistId());
    }

    @Test
    public void nextUpdateIsTheNextUpdateTimeOfDay() throws Exception {
        ClientModel model = new ClientModel();
        // The parsed time carries only 03:30:00; the assertions expect the next occurrence of that
        // time of day.
        Date next = model.getNextUpdate(DateFormat.getTimeInstance(DateFormat.MEDIUM).parse(UPDATE_TIME));
        Calendar c = Calendar.getInstance();
        c.setTime(next);

        assertEquals(3, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertEquals(0, c.get(Calendar.SECOND));
        long wait = next.getTime() - System.currentTimeMillis();
        // The lower bound allows a second of slack for the time between the call and this check;
        // the upper bound is one day.
        assertTrue(wait > -1000 && wait <= 24 * 60 * 60 * 1000L);
    }
}
