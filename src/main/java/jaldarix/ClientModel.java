/*
 * Holds the client's playback state. That state is the playlists loaded from the playlists folder,
 * a random queue of upcoming tracks, a history of recent picks used to avoid repeats, and settings
 * read from conf/client.properties. The constructor only loads the schedule from
 * conf/schedule.xml. loadClientProperties and loadPlaylists must run before the queue or playlist
 * lookups are used, because playlists and ftp stay null and nonrepeat stays 0 until then. In
 * automatic mode the current playlist comes from the schedule, and in playlist mode from an
 * explicit choice. loadQueue draws tracks from that playlist, and pollNextTrack hands out the head
 * of the queue and refills it.
 */
package jaldarix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.ParserConfigurationException;

import jaldarix.player.OverlapLookup;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import trackdatabase.core.CryptoUtils;
import trackdatabase.core.NetworkUtils;
import trackdatabase.core.Playlist;
import trackdatabase.core.Track;
import trackdatabase.core.scheduling.Schedule;
import trackdatabase.core.scheduling.ScheduleRecord;

public class ClientModel {

    private static Logger logger = Logger.getLogger(ClientModel.class.getName());
    public static final String version = "1.0.3.4";
    /**
     * Replaced as a whole by loadPlaylists. Positions in this list are the indexes used by
     * setPlaylist, getPlaylist and the view's playlist menu.
     */
    private ArrayList<Playlist> playlists;
    private NetworkUtils ftp;
    private Properties clientProperties;
    /**
     * Only the time of day matters, because getNextUpdate takes just hour, minute and second from
     * it. It is null when update.time is absent or cannot be parsed.
     */
    private Date updateTime;
    private int updateRetries;
    /**
     * Delay between update retries, kept within 0..3600 by loadClientProperties with 300 as the
     * fallback.
     */
    private int updateRetryDelay;
    /**
     * Optional. Path used for CD/DVD updates, null if not configured.
     */
    private File updatePath; 
    /**
     * Decides whether getCurrentPlaylist asks the schedule or returns currentPlaylist.
     */
    private int mode = AUTOMATIC_MODE; // by default, automatic mode
    public static final int AUTOMATIC_MODE = 0;
    public static final int PLAYLIST_MODE = 1;
    /**
     * Holds the explicit choice in playlist mode. In automatic mode it only mirrors the scheduled
     * playlist as of the last setPlaylist or loadQueue call.
     */
    private Playlist currentPlaylist;
    private Schedule schedule;
    private OverlapLookup overlapLookup;
    private int machineId;
    /**
     * Size of the played-track history; loadQueue trims playedTracks to this many entries,
     * dropping the oldest first.
     */
    private int nonrepeat;
    /**
     * Tracks waiting to be played, topped up to at least two by loadQueue.
     */
    private ConcurrentLinkedQueue<Track> queue;
    /**
     * Recent picks in the order they were queued. loadQueue avoids these when drawing, but only
     * for a limited number of tries.
     */
    public ConcurrentLinkedQueue<Track> playedTracks;

    /**
     * Schedule load failures are only logged, so the model is still constructed even when no
     * schedule could be read.
     */
    public ClientModel() {
        File fSchedule = new File("conf", "schedule.xml");
        schedule = new Schedule(fSchedule);

        try {
            schedule.reload();
        } catch (ParserConfigurationException ex) {
            logger.error("ParserConfigurationException while loading schedule.xml. No schedule loaded.", ex);
        } catch (SAXException ex) {
            logger.error("SAXException while loading schedule.xml. No schedule loaded.", ex);
        } catch (IOException ex) {
            logger.error("IOException while loading schedule.xml. No schedule loaded.", ex);
        }

        queue = new ConcurrentLinkedQueue<Track>();
        playedTracks = new ConcurrentLinkedQueue<Track>();
    }

    /**
     * Keeps at least two tracks queued from the current playlist, picking each one at random. With
     * no current playlist, or one whose tracks are all missing, nothing is queued.
     */
    public void loadQueue() {
        // In automatic mode this asks the schedule on every call, so the playlist can change
        // between calls. The result is stored in currentPlaylist.
        Playlist current = getCurrentPlaylist();

        if (current != null) {
            currentPlaylist = current;

            // The size check stops a playlist emptied by loadPlaylists (all its tracks missing)
            // from looping forever. Each pass adds one track, so an empty queue gets two tracks
            // and a queue of one gets one.
            while (queue.size() < 2 && current.getTracks().size() > 0) {
                // At most max_counter + 1 draws look for a track not in playedTracks. The eleventh
                // draw brings counter to 11, which ends the loop, and that draw is queued even if
                // it was played recently. This way a playlist smaller than the history still
                // yields tracks.
                int counter = 0;
                int max_counter = 10;
                Track test;

                do {
                    counter++;
                    int rnd = random(current.getTracks().size());
                    // getting some track from playlist
                    test = current.getTracks().get(rnd);
                    logger.trace("loadQueue() testing if track [" + test.getTrackId() + "] was played already");
                } while (playedTracks.contains(test) && counter <= max_counter);
                logger.debug("Queuing track [" + test.getTrackId() + "]");
                queue.add(test);
                // Tracks are recorded as played when queued, not when polled, so both queued
                // tracks count against repeats straight away.
                playedTracks.add(test);
            }

            // Drops the oldest history entries. With nonrepeat 10 and 12 entries, two polls leave
            // the 10 most recent. With nonrepeat 0 or below, the history is emptied on every call.
            while (playedTracks.size() > nonrepeat) {
                playedTracks.poll();
            }

            //debug info: played tracks and queued tracks
            printPlayedTracksToLog();
            printQueueToLog();
        } else {
            logger.debug("loadQueue() : current playlist is null");
        }
    }

    /**
     * Builds one debug line from the queue in order, e.g. "2 tracks queued: [5] [9]".
     */
    private void printQueueToLog() {
        Iterator<Track> it = queue.iterator();
        String str = queue.size() + " tracks queued:";

        while (it.hasNext()) {
            Track next = it.next();
            str += " [" + next.getTrackId() + "]";
        }
        logger.debug(str);
    }

    private void printPlayedTracksToLog() {
        Iterator<Track> it = playedTracks.iterator();
        String str = playedTracks.size() + " tracks played:";

        while (it.hasNext()) {
            Track next = it.next();
            str += " [" + next.getTrackId() + "]";
        }
        logger.debug(str);
    }

    /**
     * Returns the queue head, or null when the queue is empty, and always calls loadQueue
     * afterwards. A caller that got null can therefore poll again once a playlist is available.
     */
    public Track pollNextTrack() {
        Track result = queue.poll();
        if (result != null) {
            logger.debug("Polling track [" + result.getTrackId() + "]");
        } else {
            logger.debug("Polling track failed, no tracks in queue");
        }

        loadQueue();
        return result;
    }

    /**
     * Connects, then uploads log files and audit files for machineId and disconnects. If the
     * connection did not come up, nothing is sent. File errors are only logged. ftp must already
     * have been created by loadClientProperties.
     */
    public void uploadLogFiles() {
        try {
            ftp.connectToFTP();
            if (ftp.isConnected()) {
                ftp.uploadLogFiles(machineId);
                ftp.uploadAuditFiles(machineId);
                ftp.disconnect();
            }
        } catch (FileNotFoundException ex) {
            logger.error("One of the audit or log files was not found");
        } catch (IOException ex) {
            logger.error("One of the audit or log files caused IOException");
        }
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public int getUpdateNumberOfRetries() {
        return updateRetries;
    }

    public int getUpdateRetryDelay() {
        return updateRetryDelay;
    }

    public File getUpdatePath() {
        return updatePath;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public int getMachineId() {
        return machineId;
    }

    public NetworkUtils getFtp() {
        return ftp;
    }

    public int getMode() {
        return mode;
    }

    /** 
     * @param playlist position in the model's playlist array or  -1 for automatic mode
     */
    public void setPlaylist(int playlist) {
        // Any index other than -1 must be valid for playlists, otherwise ArrayList.get throws
        // IndexOutOfBoundsException.
        if (playlist == -1) {
            this.mode = AUTOMATIC_MODE;
            currentPlaylist = getCurrentPlaylist();
        } else {
            this.mode = PLAYLIST_MODE;
            currentPlaylist = this.playlists.get(playlist);
        }
        // Clearing the queue keeps tracks from the previous playlist from being played.
        // playedTracks keeps its history across the switch.
        queue.clear();
        loadQueue();
    }

    /**
     * Takes today's date and sets its hour, minute and second from updateTime's, in the default
     * time zone. If that moment has already passed today, the result moves one day ahead.
     */
    public Date getNextUpdate(Date updateTime) {
        // Example: updateTime 03:30:00 at a current time of 14:00 gives tomorrow at 03:30:00,
        // while at 02:00 it gives today at 03:30:00. Milliseconds keep the value from the current
        // clock.
        Calendar calendar = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTime(updateTime);
        calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, time.get(Calendar.SECOND));
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTime();
    }

    public ArrayList getPlaylists() {
        return this.playlists;
    }

    public Playlist getPlaylist(int index) {
        return this.playlists.get(index);
    }

    /**
     * Only guards against an empty list; a non-empty list still needs a valid index.
     */
    public String getPlaylistDesc(int index) {
        if (playlists.size() > 0) {
            return getPlaylist(index).getName();
        } else {
            return "no playlist";
        }
    }

    /**
     * Linear search that returns the first playlist with this id, or null when none matches. That
     * includes an id the schedule names but which was not loaded from disk.
     */
    public Playlist getPlaylistById(int playlistId) {
        for (Playlist p : playlists) {
            if (p.getPlaylistId() == playlistId) {
                return p;
            }
        }
        return null;
    }

    public Playlist getCurrentPlaylist() {
        if (this.mode == AUTOMATIC_MODE) {
            Playlist current = getPlaylistById(getSchedule().getCurrentPlaylistId());
            if (current != null) {
                logger.trace("getCurrentPlaylist() AUTOMATIC_MODE current playlist : " + current.getName());
            } else {
                logger.trace("getCurrentPlaylist() AUTOMATIC_MODE no current playlist");
            }
            return current;
        } else {
            logger.trace("getCurrentPlaylist() PLAYLIST_MODE current playlist : " + currentPlaylist.getName());
            return currentPlaylist;
        }
    }

    /**
     * Only automatic mode has a next playlist; in playlist mode this always returns null.
     */
    public Playlist getNextPlaylist() {
        if (this.mode == AUTOMATIC_MODE) {
            Playlist next = getPlaylistById(getSchedule().getNextPlaylistId());
            if (next != null) {
                logger.trace("getNextPlaylist() AUTOMATIC_MODE next playlist : " + next.getName());
                return next;
            } else {
                logger.trace("getNextPlaylist() AUTOMATIC_MODE next playlist is null. no valid playlists or next schedule");
                return null;
            }
        } else {
            logger.trace("getNextPlaylist() PLAYLIST_MODE next playlist is null");
            return null;
        }
    }

    public ScheduleRecord getNextScheduleRecord() {
        return getSchedule().getNextScheduleRecord();
    }

    public OverlapLookup getOverlapLookup() {
        return overlapLookup;
    }

    public int size() {
        return this.playlists.size();
    }

    /**
     * Rebuilds playlists from the files in the playlists folder and drops each track whose bin
     * file is missing under tracks/. A file whose name yields no positive id is skipped with a
     * warning, and a file that fails to load is skipped. A playlist left with no tracks is still
     * kept.
     */
    public void loadPlaylists() {

        ArrayList newPlaylists = new ArrayList();
        // getting directory with playlist files and their names
        File pFolder = new File("playlists");
        File[] files = pFolder.listFiles();
        // listFiles returns null when the folder is missing or cannot be read. That case is
        // treated as an empty folder, which leaves no playlists.
        if (files == null) {
            files = new File[0];
        }

        Playlist p;
        for (int i = 0; i < files.length; i++) {
            int playlistId = NetworkUtils.playlistFromXmlFilename(files[i].getName());
            logger.debug("Found playlist file " + files[i].getName() + " on disk.");
            if (playlistId > 0) {
                // The playlist is reopened by the filename that playlistToXmlFilename builds from
                // the id, not through files[i] itself.
                p = getPlaylistFromDisk(playlistId);
                logger.debug("Loading playlist [" + playlistId + "] from disk.");

                // if playlist with such id is successfully loaded from disk
                if (p != null && p.getTracks() != null) {
                    Iterator<Track> it = p.getTracks().iterator();
                    // Missing tracks are collected here and removed after the iteration ends,
                    // rather than while iterating over the same track list.
                    Vector remove = new Vector();
                    while (it.hasNext()) {
                        Track track = it.next();
                        File fTrack = new File("tracks/" + NetworkUtils.trackToBinFilename(track.getTrackId()));

                        if (!fTrack.exists()) {
                            String msg = "Track is not on client local drive [" + track.getTrackId() + "] " + track.getDesc();
                            remove.add(track);
                            logger.warn(msg);
                        }
                    }
                    p.removeAll(remove);
                    newPlaylists.add(p);
                }
            } else {
                logger.warn("Cannot extract playlist id from playlist file " + files[i].getName());
            }
        }
        // Assigned only after every file is processed, so the previous list stays in place until
        // the new one is complete.
        playlists = newPlaylists;
        logger.info("Loading complete. " + playlists.size() + " playlists in total.");
    }

    public boolean hasPlaylists() {
        return (this.playlists.size() > 0);
    }

    /**
     * Returns a value in 0..n-1. A fresh Random is created on each call.
     */
    private int random(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        Random rnd = new Random();
        return rnd.nextInt(n);
    }

    /**
     * Returns null when the file is absent or cannot be parsed. Parse and read errors are logged;
     * an absent file is not.
     */
    private Playlist getPlaylistFromDisk(int playlistId) {
        File file = new File("playlists", NetworkUtils.playlistToXmlFilename(playlistId));

        if (file.exists()) {
            try {
                return new Playlist(file);
            } catch (ParserConfigurationException ex) {
                logger.error("XML parsing error while downloading playlist [" + playlistId + "]");
                return null;
            } catch (SAXException ex) {
                logger.error("XML processing error while downloading playlist [" + playlistId + "]");
                return null;
            } catch (IOException ex) {
                logger.error("Cannot load playlist id= " + playlistId + " from file " + file.getName(), ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fills the settings from conf/client.properties and decrypts entries A to E with
     * conf/machine.key. A missing key file, a missing properties file, or a decryption or read
     * failure ends the process with status -1. Each optional setting falls back to a logged
     * default when it is absent or not a number.
     */
    public void loadClientProperties() {
        File fConf = new File("conf");

        // Creating conf here does not prevent the exit below, because a freshly made folder holds
        // no machine.key.
        if(!fConf.exists()) {
            fConf.mkdir();
        }
        
        // reading client key from machine.key first
        File fKey = new File(fConf, "machine.key");
        if (!fKey.exists()) {
            logger.error("ERROR loading client properties: machine.key file missing");
            System.exit(-1);
        }

        try {
            InputStream is = new FileInputStream("conf/client.properties");
            clientProperties = new Properties();
            clientProperties.load(is);

            // The decrypted A, C, D and E values become the server, user, password and directory
            // of the NetworkUtils instance built at the end.
            String server = CryptoUtils.decrypt(clientProperties.getProperty("A"), fKey);
            CryptoUtils.decrypt(clientProperties.getProperty("B"), fKey);
            String user = CryptoUtils.decrypt(clientProperties.getProperty("C"), fKey);
            String pwd = CryptoUtils.decrypt(clientProperties.getProperty("D"), fKey);
            String directory = CryptoUtils.decrypt(clientProperties.getProperty("E"), fKey);

            if(clientProperties.containsKey("update.path")) {
                updatePath = new File(clientProperties.getProperty("update.path"));
            } else {
                logger.warn("client.properties : No update.path defined, CD/DVD updates not possible");
                updatePath = null;
            }
            
            if(clientProperties.containsKey("update.time")) {
                try {
                    // Parsed with the default locale's medium time format, so the accepted text
                    // depends on the machine's locale. Only the time of day is used later.
                    this.updateTime = DateFormat.getTimeInstance(DateFormat.MEDIUM).parse(clientProperties.getProperty("update.time"));
                } catch (ParseException ex) {
                    logger.warn("client.properties : Incorrect update.time defined : " + ex.getMessage() + ", no automatic update set");
                    this.updateTime = null;
                }
            } else {
                this.updateTime = null;
                logger.warn("client.properties : No update.time defined, no automatic update set");
            }

            if(clientProperties.containsKey("update.retries")) {
                try {
                    this.updateRetries = Integer.parseInt(clientProperties.getProperty("update.retries"));
                } catch (NumberFormatException ex) {
                    logger.warn("client.properties : Incorrect update.retries defined : " + ex.getMessage() + ", using default = 5 retries");
                    this.updateRetries = 5;
                }
            } else {
                logger.warn("client.properties : No update.retries defined, using default = 5 retries");
                this.updateRetries = 5;
            }
            // A count that parses but is negative also falls back to 5; zero is accepted.
            if(updateRetries < 0){
                logger.warn("client.properties : Incorrect update.retries defined : " + updateRetries + ", using default = 5 retries");
                this.updateRetries = 5;
            }

            if(clientProperties.containsKey("update.retrydelay")) {
                try {
                    this.updateRetryDelay = Integer.parseInt(clientProperties.getProperty("update.retrydelay"));
                } catch (NumberFormatException ex) {
                    logger.warn("client.properties : Incorrect update.retrydelay defined : " + ex.getMessage() + ", using default = 300 seconds");
                    this.updateRetryDelay = 300;
                }
            } else {
                logger.warn("client.properties : No update.retrydelay defined, using default = 300 seconds");
                this.updateRetryDelay = 300;
            }
            // Values outside 0..3600 fall back to 300; 0 and 3600 themselves are accepted.
            if(updateRetryDelay >3600 || updateRetryDelay < 0){
                logger.warn("client.properties : Incorrect update.retrydelay defined : " + updateRetryDelay + ", using default = 300 seconds");
                this.updateRetryDelay = 300;
            }
            
            if(clientProperties.containsKey("machine.id")) {
                try {
                    machineId = Integer.parseInt(clientProperties.getProperty("machine.id"));
                } catch (NumberFormatException ex) {
                    logger.warn("client.properties : Incorrect machine.id defined : " + ex.getMessage() + ", using default = 0");
                    machineId = 0;
                }
            } else {
                logger.warn("client.properties : No machine.id defined, using default = 0");
                machineId = 0;
            }
            
            if (clientProperties.containsKey("nonrepeat.number")) {
                try {
                    // Any integer is accepted here. A zero or negative value makes loadQueue empty
                    // the played history on every call.
                    nonrepeat = Integer.parseInt(clientProperties.getProperty("nonrepeat.number"));
                    logger.info("client.properties : Value for nonrepeat.number = " + nonrepeat);
                } catch (NumberFormatException e) {
                    nonrepeat = 10; 
                    logger.warn("client.properties : Incorrect nonrepeat.number defined, using default = 10");
                }
            } else {
                nonrepeat = 10;
                logger.warn("client.properties : No value for nonrepeat.number defined, using default = 10");
            }

            // OverlapLookup receives the same properties object that was just loaded.
            this.overlapLookup = new OverlapLookup(clientProperties);
            is.close();

            this.ftp = new NetworkUtils(server, user, pwd, directory);
        } catch (GeneralSecurityException ex) {
            logger.error("GeneralSecurityException when loading client.properties");
            System.exit(-1);
        } catch (FileNotFoundException ex) {
            logger.error("ERROR loading client properties: client.properties not found");
            System.exit(-1);
        } catch (IOException ex) {
            logger.error("IOException when loading client.properties");
            System.exit(-1);
        }
    }
}
