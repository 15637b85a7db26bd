/*
 * Writes an encrypted one-track playlist of the tone, decrypts it with HeadlessPlayer, plays it to
 * the end, and checks where playback stops and that the decrypted temporary file is removed. A
 * track with no file must never start.
 */
package jaldarix.player;

import static jaldarix.Workspace.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import trackdatabase.core.Playlist;
import trackdatabase.core.Track;

/**
 * Plays the test tone (41760 ms) on the sound stand-in, stubs/asound.conf.
 */
public class PlaybackTest {

    private HeadlessPlayer playToEnd(int fadeOutStart) throws Exception {
        reset();
        writeTrack(1);
        writePlaylist(1, "Test", track(1, fadeOutStart));
        Track track = new Playlist(new File("playlists/1.xml")).getTracks().get(0);
        HeadlessPlayer player = new HeadlessPlayer(track);
        // decrypt must come first, because play uses tmpTrackFile, whose bytes must equal the
        // plain tone.
        player.decrypt();
        assertArrayEquals(mp3(), Files.readAllBytes(player.tmpTrackFile.toPath()));
        player.play();
        assertTrue(player.hasStarted());
        // Polls every 50 ms until status 2, the value these tests treat as finished, and fails
        // after 30 s.
        waitFor(() -> player.getStatus() == 2, 30000);
        return player;
    }

    @Test
    public void decryptedTrackPlaysUntilItsFadeOutPoint() throws Exception {
        HeadlessPlayer player = playToEnd(10000);
        // Fade-out starts at 10000 ms and lasts 1000 ms, so playback must stop after that point
        // and before the file's end.
        assertTrue(player.getCurrentTime() >= 12500 && player.getCurrentTime() < 41760);
        assertFalse(player.hasStarted());
        assertFalse(player.tmpTrackFile.exists());
    }

    @Test
    public void trackWithoutFadeOutPlaysItsWholeLength() throws Exception {
        HeadlessPlayer player = playToEnd(0);
        // A fadeOutStart of 0 comes back as the full 41760 ms duration.
        assertEquals(41760, player.getTrack().getFadeOutStart());
        assertEquals(0, player.getTrack().getFadeInStart());
        assertTrue(player.getCurrentTime() >= 40000);
    }

    @Test
    public void trackThatCannotBeDecryptedIsNotPlayed() throws Exception {
        reset();
        // No writeTrack call, so tracks/1.bin does not exist.
        writePlaylist(1, "Test", track(1, 10000));
        HeadlessPlayer player = new HeadlessPlayer(new Playlist(new File("playlists/1.xml")).getTracks().get(0));
        player.decrypt();
        player.play();
        assertFalse(player.hasStarted());
    }
}
