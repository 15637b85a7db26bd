/*
 * Plays one track through a BasicPlayer with no user interface. decrypt() writes a decrypted
 * temporary copy of the track, and play() then opens and starts that copy. play() is also called
 * from run() when a Timer schedules this task. Once playback starts, BasicPlayer calls progress()
 * back. That callback turns bytes read into elapsed time, sets the gain from a VolumeLookup fade
 * curve, and stops playback and deletes the temporary file once the fade-out is done. The started
 * flag is set by play() and cleared on failure or at the end.
 */
package jaldarix.player;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

import org.apache.log4j.Logger;

import trackdatabase.core.CryptoUtils;
import trackdatabase.core.Track;

/**
 * Headless player plays a track without any view
 */
public class HeadlessPlayer extends TimerTask implements ChangeListener, BasicPlayerListener {

    private static Logger logger = Logger.getLogger(HeadlessPlayer.class.getName());

    private Track referenceTrack;
    private Track decryptedTrack;
    /**
     * Holds the decrypted copy. It is deleted only in processProgress when playback ends, so
     * deleteOnExit in decrypt() covers runs that never get there.
     */
    File tmpTrackFile;
    private boolean started;
    private BasicPlayer player;
    private BasicController control;
    /**
     * Turns BasicPlayer status codes into names for getStatusDesc.
     */
    Map<Integer, String> statusMap;

    VolumeLookup volume;

    /**
     * Elapsed time in the same units as the track duration, estimated from bytes read rather than
     * from the decoder's microseconds.
     */
    private long currentTime;
    private long totalLengthBytes;
    private long microseconds;

    public HeadlessPlayer(Track track) {
        referenceTrack = track;
        decryptedTrack = null;
        started = false;

        statusMap = new HashMap<Integer, String>();
        statusMap.put(BasicPlayer.OPENED, "opened");
        statusMap.put(BasicPlayer.PAUSED, "paused");
        statusMap.put(BasicPlayer.PLAYING, "playing");
        statusMap.put(BasicPlayer.SEEKING, "seeking");
        statusMap.put(BasicPlayer.STOPPED, "stopped");
        statusMap.put(BasicPlayer.UNKNOWN, "unknown");

        player = new BasicPlayer();
        // Registering this object as a listener is what routes decoder progress into
        // processProgress, which drives fades and the automatic stop.
        player.addBasicPlayerListener(this);
        control = player;

        logger.trace("Created player for track [" + referenceTrack.getTrackId() + "] " + referenceTrack.getDesc());
    }

    /**
     * Decrypts a track from a secure location and writes it to a temporary location
     */
    public void decrypt() {
        logger.trace("Decrypt track [" + referenceTrack.getTrackId() + "] started");
        try {
            tmpTrackFile = File.createTempFile("tmptrack", "bin");
            // Backstop for files that processProgress never deletes, such as after stop() or a
            // failed open.
            tmpTrackFile.deleteOnExit();
            CryptoUtils.decryptFile(new File("tracks", referenceTrack.getClientFilename()), tmpTrackFile, new File("conf", "machine.key"));
            logger.trace("Decrypt track [" + referenceTrack.getTrackId() + "] completed");
            // Set only after decryption completes. On IOException it stays null, and play() then
            // plays nothing, so decrypt() must run first.
            decryptedTrack = new Track(tmpTrackFile);
        } catch (IOException ex) {
            logger.error("Error occured while decrypting track [" + referenceTrack.getTrackId() + "]", ex);
        }
    }

    /**
     * Plays a decrypted track
     */
    public void play() {
        started = true;

        if (referenceTrack.getFadeOutStart() == 0) {
            // A fadeOut start of 0 means no fade out: the track plays its whole length
            referenceTrack.setFadeOutStart((int) referenceTrack.getDuration());
        }

        volume = new VolumeLookup(referenceTrack.getFadeInStart(),
                referenceTrack.getFadeInDuration(),
                referenceTrack.getFadeOutStart(),
                referenceTrack.getFadeOutDuration());

        if (decryptedTrack == null) {
            // decrypt() failed and logged why; there is nothing to play
            started = false;
            return;
        }

        /*
         * Loads decrypted MP3
         */
        try {
            // Stored as the denominator that processProgress uses to turn bytes read into a
            // fraction of the track.
            totalLengthBytes = decryptedTrack.getMp3LengthBytes().intValue();
            File f = new File(decryptedTrack.getFilename());
            // A failed open is only logged. The play attempt below still runs, and its failure
            // branch resets started.
            control.open(f);

        } catch (BasicPlayerException ex) {
            logger.error("Error opening track [" + referenceTrack.getTrackId() + "]", ex);
        }

        /*
         * Plays MP3
         */
        try {
            control.play();
            logger.info("PLAY [" + referenceTrack.getTrackId() + "] " + referenceTrack.getDesc());
        } catch (BasicPlayerException ex) {
            logger.error("Error playing track [" + referenceTrack.getTrackId() + "]", ex);
            try {
                started = false;
                player.stop();
            } catch (BasicPlayerException ex1) {
                logger.error("Error stopping track [" + referenceTrack.getTrackId() + "] after first exception.", ex1);
            }

        }

    }

    public long getCurrentTime() {
        return currentTime;
    }

    public long getCurrentMicroseconds() {
        return microseconds;
    }

    private void processProgress(int bytesRead, long microseconds, byte[] pcmData, Map properties) {
        // Callbacks while paused or seeking are ignored, so time and gain keep their last values.
        if (player.getStatus() == BasicPlayer.PLAYING) {
            try {
                // For example, 500000 of 2000000 bytes gives 0.25, and with a duration of 200000
                // currentTime becomes 50000.
                float progress = (bytesRead * 1.0f) / totalLengthBytes;
                currentTime = Math.round(progress * referenceTrack.getDuration());
                // getVolume returns 0 to 100, and dividing by 100 gives BasicPlayer a gain from
                // 0.0 to 1.0, so 75 becomes 0.75.
                control.setGain(volume.getVolume(currentTime) / 100D);
                this.microseconds = microseconds;

                // Stops 2500 past the fade-out start, or at the full duration. When play() set the
                // fade-out start to the duration, the duration test is reached first.
                if ((currentTime >= (referenceTrack.getFadeOutStart() + 2500)) || (currentTime >= referenceTrack.getDuration()) ) {
                    started = false;
                    player.stop();
                    // The temporary file is removed only here, on the natural end of the track.
                    if (!tmpTrackFile.delete()) {
                        logger.warn("Could not delete temporary file " + tmpTrackFile.getName());
                    }
                    String str = "STOP [";
                    str += referenceTrack.getTrackId() + "] ";
                    str += "@" + currentTime + " " + referenceTrack.getDesc();
                    logger.info(str);
                }
            } catch (BasicPlayerException ex) {
                logger.error("Error processing progress information for track [" + referenceTrack.getTrackId() + "]", ex);
            }
        } else {
            logger.trace("player.getStatus() : " + player.getStatus());
        }
    }

    @Override
    public void stateChanged(final ChangeEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void opened(Object source, Map properties) {
        logger.trace("Opening track [" + referenceTrack.getTrackId() + "] Audio info : " + properties.toString());
    }

    @Override
    public void progress(int bytesRead, long microseconds, byte[] pcmData, Map properties) {
        processProgress(bytesRead, microseconds, pcmData, properties);
    }

    @Override
    public void stateUpdated(BasicPlayerEvent event) {
    }

    @Override
    public void setController(BasicController controller) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Lets a java.util.Timer start playback at a scheduled time. play() then runs on the timer
     * thread.
     */
    @Override
    public void run() {
        play();
    }

    public int getStatus() {
        return player.getStatus();
    }

    public String getStatusDesc() {
        // A status code with no entry in statusMap yields null.
        return statusMap.get(player.getStatus());
    }

    public boolean hasStarted() {
        return started;
    }

    public Track getTrack() {
        return referenceTrack;
    }

    /**
     * Stops playback.
     */
    public void stop() {
        // Unlike the automatic stop in processProgress, this leaves started and the temporary file
        // unchanged.
        try {
            control.stop();
        } catch (BasicPlayerException ex) {
            logger.error("Error while stopping track [" + referenceTrack.getTrackId() + "]", ex);
        }
    }
   }
