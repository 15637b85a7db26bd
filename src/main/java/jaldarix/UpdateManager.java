/*
 * Runs two background update jobs for a client: one pulls the schedule, its playlists and their
 * tracks from an FTP server and then pushes logs and audit files back; the other copies playlists,
 * tracks and schedule.xml from a configured update path such as a CD. Each job runs on its own
 * thread, claims the manager through the synchronized startRun, and publishes its state through
 * status, progress, errorLevel and currentTrack, which a poller reads with getMessage and
 * hasChanged. Every FTP step retries the connection a configured number of times and returns 0 or
 * one ERR_ code, which the run ORs into errorLevel. A lost connection ends the run early, and
 * every run that reaches processStop finishes by reloading the model's schedule and playlists.
 */
package jaldarix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import trackdatabase.core.NetworkUtils;
import trackdatabase.core.Playlist;
import trackdatabase.core.Track;
import trackdatabase.core.scheduling.Schedule;

public class UpdateManager {

    private static Logger logger = Logger.getLogger(UpdateManager.class.getName());
    /**
     * FTP helper taken from the model once, in the constructor; every step shares this one
     * connection, and connectToFTP reuses it while it still answers.
     */
    private NetworkUtils ftp;
    private ClientModel model;
    /**
     * Schedule parsed from the freshly downloaded conf/schedule.xml, kept apart from the model's
     * schedule so the playlist and track steps can read it without replacing the live one. It is
     * never reset to null, so a later run whose download fails reuses the schedule from an earlier
     * successful run rather than falling back to the model's.
     */
    private Schedule dummySchedule = null;
    /**
     * Percentage from 0 to 100, computed by setProgress from the current loop position.
     */
    private int progress = 0;
    /**
     * Track being downloaded, shown by getMessage in the DOWNLOAD state; null when no track is in
     * flight.
     */
    private Track currentTrack = null;
    /**
     * Dirty flag: every state change sets it and getMessage clears it, so a poller can skip
     * redrawing when nothing moved. It starts true so the first poll always reads a message.
     */
    private boolean hasChanged = true;
    /**
     * volatile so a status written by a worker thread is seen by getStatus and getMessage on other
     * threads.
     */
    private volatile int status = IDLE;
    /**
     * Values of status; IDLE and COMPLETED both mean no run is active and a new one may start.
     */
    public static final int IDLE = 0;
    public static final int CONNECT = 1;
    public static final int DOWNLOAD = 2;
    public static final int UPLOAD = 3;
    public static final int CDCOPY = 4;
    public static final int COMPLETED = 5;
    /**
     * Compared against errorLevel, not status: it is 0, meaning no error bit is set.
     */
    public static final int COMPLETED_WITHOUT_ERROR = IDLE;
    /**
     * Bit mask of every ERR_ code raised since the last resetErrorLevel.
     */
    private int errorLevel = 0;
    /**
     * Each code is a distinct power of two so several can be held at once in errorLevel; for
     * example 16 | 64 = 80 means both the schedule and a track were missing.
     */
    public static final int ERR_NO_CD_IN_DRIVE = 2;
    public static final int ERR_NO_FTP_CONNECTION = 4;
    public static final int ERR_INCORRECT_FILE = 8;
    public static final int ERR_SCHEDULE_NOT_ON_FTP = 16;
    public static final int ERR_PLAYLIST_NOT_ON_FTP = 32;
    public static final int ERR_TRACK_NOT_ON_FTP = 64;
    public static final int ERR_LOGS_NOT_UPLOADED = 128;
    public static final int ERR_AUDIT_NOT_UPLOADED = 256;
    /**
     * Time stamp shown by getMessage; it keeps this placeholder until the first setStatus or
     * setErrorLevel call replaces it.
     */
    private String updateTimeCompleted = "--:--:--";

    public UpdateManager(ClientModel model) {
        this.model = model;
        ftp = model.getFtp();
    }

    /**
     * Returns true when the connection is usable. An open connection is probed with a NOOP, and an
     * IOException from the probe counts as dead; a closed one is opened afresh. On false the
     * callers disconnect and retry.
     */
    private boolean connectToFTP() {
        //Try to check if ftp connection is still alive
        if (ftp.isConnected()) {
            try {
                return ftp.sendNoOp();
            } catch (IOException ex) {
                return false;
            }
        } else {
            return ftp.connectToFTP();
        }
    }

    /**
     * Returns at once. A call made while a run is active still starts a thread, but that thread
     * exits at startRun without doing anything.
     */
    public void fireServerUpdate() {
        new FireServerUpdateThread().start();
    }

    private class FireServerUpdateThread extends Thread {

        @Override
        public void run() {
            // Every step sets CONNECT, DOWNLOAD or UPLOAD while it works.
            if (!startRun(CONNECT)) {
                // Another run holds the manager; errorLevel and progress are left untouched.
                return;
            }
            //Reset error level
            resetErrorLevel();
            //Download schedule.xml file from server
            setProgress(0, 0);
            // Only 0, ERR_NO_FTP_CONNECTION and ERR_SCHEDULE_NOT_ON_FTP come back from
            // downloadSchedule.
            int resultSchedule = downloadSchedule();
            switch (resultSchedule) {
                case 0: //DL schedule success;
                    break;
                // Connection loss aborts the whole run; processStop still marks it COMPLETED and
                // reloads the current schedule.
                case ERR_NO_FTP_CONNECTION:
                    setErrorLevel(ERR_NO_FTP_CONNECTION);
                    processStop();
                    return;
                // Missing schedule is recorded but not fatal: the run continues with whatever
                // schedule is available.
                case ERR_SCHEDULE_NOT_ON_FTP:
                    setErrorLevel(ERR_SCHEDULE_NOT_ON_FTP);
                    break;
                // Falls through to default, so this code is only logged and never added to
                // errorLevel.
                case ERR_INCORRECT_FILE:
                default:
                    logger.info("Errorlevel " + resultSchedule + " not handled returned by downloadSchedule()");
                    break;
            }
            //Download playlists from a dummySchedule Object to not overwrite the actual schedule
            //If schedule has not been downloaded will try to use actual schedule.xml
            if (dummySchedule == null) {
                // No schedule has been downloaded in this or any earlier run, so the playlists
                // named by the model's current schedule are refreshed instead.
                dummySchedule = model.getSchedule();
            }
            Integer[] ids = dummySchedule.getPlaylistIds();
            for (int i = 0; i < ids.length; i++) {
                // Each id is fetched on its own, with its own retries; one missing playlist only
                // sets a bit and the loop moves on.
                int result = downloadPlaylist(ids[i]);
                // Progress is set after download i with i starting at 0, so it lags one item:
                // after the last of 4 playlists it reads 3 * 100 / 4 = 75.
                setProgress(i, ids.length);
                switch (result) {
                    case 0: //OK no error
                        break;
                    case ERR_NO_FTP_CONNECTION:
                        setErrorLevel(ERR_NO_FTP_CONNECTION);
                        processStop();
                        return;
                    case ERR_PLAYLIST_NOT_ON_FTP:
                        setErrorLevel(ERR_PLAYLIST_NOT_ON_FTP);
                        break;
                    default:
                        logger.info("Errorlevel " + result + " not handled returned by downloadPlaylist()");
                }
            }
            // Built from the playlist files just written to the local playlists directory, so it
            // depends on the downloads above having finished.
            ArrayList<Track> tracksList = getTracksList(dummySchedule);
            int count = 0;
            int total = tracksList.size();
            for (Track track : tracksList) {
                int result = downloadTrack(track);
                // Post-increment passes the index of the track just handled, giving the same
                // one-item lag as the playlist loop.
                setProgress(count++, total);
                switch (result) {
                    case 0:
                        break;
                    case ERR_NO_FTP_CONNECTION:
                        setErrorLevel(ERR_NO_FTP_CONNECTION);
                        processStop();
                        return;
                    case ERR_TRACK_NOT_ON_FTP:
                        setErrorLevel(ERR_TRACK_NOT_ON_FTP);
                        break;
                    default:
                        logger.info("Errorlevel " + result + " not handled returned by downloadTrack()");
                }
            }
            //Upload logs to FTP
            int resultUpload = uploadLogs();
            // An upload failure is recorded but does not stop the audit upload that follows.
            switch (resultUpload) {
                case 0:
                    break;
                case ERR_NO_FTP_CONNECTION:
                    setErrorLevel(ERR_NO_FTP_CONNECTION);
                    processStop();
                    return;
                case ERR_LOGS_NOT_UPLOADED:
                    setErrorLevel(ERR_LOGS_NOT_UPLOADED);
                    break;
                default:
                    logger.info("Errorlevel " + resultUpload + " not handled returned by uploadLogs()");
            }
            //Upload audit files to FTP
            int resultUploadAudit = uploadAuditFiles();
            // Last step; a connection loss here ends the run through processStop just as the
            // normal path below does.
            switch (resultUploadAudit) {
                case 0:
                    break;
                case ERR_NO_FTP_CONNECTION:
                    setErrorLevel(ERR_NO_FTP_CONNECTION);
                    processStop();
                    return;
                case ERR_AUDIT_NOT_UPLOADED:
                    setErrorLevel(ERR_AUDIT_NOT_UPLOADED);
                    break;
                default:
                    logger.info("Errorlevel " + resultUploadAudit + " not handled returned by uploadAudit()");
            }
            //Update completed
            processStop();
        }
    }

    /**
     * A new run starts only when no run is in progress, i.e. in IDLE or COMPLETED. The check and
     * the claim are one step, so two requests at once start one run.
     */
    private synchronized boolean startRun(int firstStatus) {
        // COMPLETED counts as free, so a new run may start straight after a finished one without
        // first returning to IDLE.
        if (status != IDLE && status != COMPLETED) {
            logger.trace("Update Manager is already running.");
            return false;
        }
        logger.info("Update Manager starting");
        setStatus(firstStatus);
        return true;
    }

    /**
     * Clears the track first so getMessage stops showing it, then marks the run done and reloads
     * the model so it picks up the new files. setStatus stamps the completion time shown in the
     * COMPLETED message, and a reload error raised afterwards restamps it.
     */
    private void processStop() {
        currentTrack = null;
        setStatus(COMPLETED);
        logger.info("Update Manager stopped.");
        reloadSchedule();
    }

    /**
     * Same start rule as fireServerUpdate, shared through startRun, so a disk copy and an FTP
     * update never run together.
     */
    public void fireDiskUpdate() {
        new FireDiskUpdateThread().start();
    }

    private class FireDiskUpdateThread extends Thread {

        //Copies files to the filesystem playlists and tracks directories
        @Override
        public void run() {
            // CDCOPY is the only status this job sets while it works, so getMessage shows the
            // update path throughout.
            if (!startRun(CDCOPY)) {
                return;
            }
            //Reset error level
            resetErrorLevel();
            setProgress(0, 0);

            //Check if update path exists
            File updatePath = model.getUpdatePath();
            // This branch returns with status IDLE and skips processStop, so the schedule is not
            // reloaded and getMessage shows the idle text while errorLevel holds
            // ERR_INCORRECT_FILE.
            if (updatePath == null) {
                logger.warn("no update.path key in client.properties file");
                setStatus(IDLE);
                setErrorLevel(ERR_INCORRECT_FILE);
            } else {
                if (updatePath.exists()) {
                    logger.info("Downloading updates from " + updatePath.getPath());

                    // Source and target share the same layout: the update path and the working
                    // directory each hold playlists, tracks and conf subdirectories.
                    File sourcePlaylists = new File(updatePath, "playlists");
                    File sourceTracks = new File(updatePath, "tracks");
                    File sourceConf = new File(updatePath, "conf");
                    File target = new File(".");
                    File targetPlaylists = new File(target, "playlists");
                    File targetTracks = new File(target, "tracks");
                    File targetConf = new File(target, "conf");
                    // Both the playlists and tracks directories must exist before anything is
                    // copied; conf is not checked here, so a missing schedule.xml surfaces as an
                    // IOException from the copy below.
                    if (sourcePlaylists.exists() && sourceTracks.exists()) {
                        try {
                            //Copy files from CD to tracks directory
                            FileUtils.copyDirectory(sourcePlaylists, targetPlaylists);
                            logger.info("Playlists copied from CD");
                            // Copies run in order, and earlier copies are not undone when a later
                            // one fails, so a failure can leave new playlists beside old tracks or
                            // schedule.
                            FileUtils.copyDirectory(sourceTracks, targetTracks);
                            logger.info("Tracks copied from CD");
                            FileUtils.copyFileToDirectory(new File(sourceConf, "schedule.xml"), targetConf);
                            logger.info("schedule.xml copied from CD");
                            logger.info("SuccessFully copied playlists, tracks and schedule from [" + updatePath + "]");
                            setStatus(IDLE);
                            // The schedule is reloaded here and again by processStop at the end of
                            // this method.
                            reloadSchedule();
                        } catch (IOException ex) {
                            logger.error("ERROR coyping playlists and tracks from [" + updatePath + "] to [" + target + "]", ex);
                            setStatus(IDLE);
                            setErrorLevel(ERR_INCORRECT_FILE);
                        }
                    } else {
                        logger.error("Incorrect playlist or track files.");
                        setStatus(IDLE);
                        setErrorLevel(ERR_INCORRECT_FILE);
                    }
                } else {
                    logger.warn("No CD in drive [" + updatePath.getPath() + "]");
                    setStatus(IDLE);
                    setErrorLevel(ERR_NO_CD_IN_DRIVE);
                }
                // Runs after every branch under a non-null update path, moving the status from
                // IDLE to COMPLETED so the error code or success time is displayed.
                processStop();
            }
        }
    }

    /**
     * Reloads the model's schedule, then its playlists; an exception from the first call skips the
     * second. Any parse or read failure only adds ERR_INCORRECT_FILE, so the caller carries on.
     */
    private void reloadSchedule() {
        try {
            model.getSchedule().reload();
            model.loadPlaylists();
        } catch (ParserConfigurationException ex) {
            setErrorLevel(ERR_INCORRECT_FILE);
            logger.error("ParserConfigurationException while loading schedule.xml.", ex);
        } catch (SAXException ex) {
            setErrorLevel(ERR_INCORRECT_FILE);
            logger.error("SAXException while loading schedule.xml.", ex);
        } catch (FileNotFoundException ex) {
            // FileNotFoundException must be caught before IOException because it is a subclass; in
            // the other order this clause would not compile.
            setErrorLevel(ERR_INCORRECT_FILE);
            logger.error("FileNotFoundException while loading schedule.xml.", ex);
        } catch (IOException ex) {
            setErrorLevel(ERR_INCORRECT_FILE);
            logger.error("IOException while loading schedule.xml.", ex);
        }
    }

    /**
     * Downloads schedule file to working directory After download creates a
     * schedule object that holds the updated schedule
     *
     * @return 0 if download is ok, else an error checked with
     * getErrorMessage(value)
     */
    private int downloadSchedule() {
        logger.trace("Downloading schedule file from FTP");
        setStatus(CONNECT);

        // Read on every call, so a change in the model's settings takes effect at the next step
        // without restarting.
        int maxRetries = model.getUpdateNumberOfRetries();
        int retryDelay = model.getUpdateRetryDelay();
        boolean retrySchedule = true;
        int retriesSchedule = 0;
        // Counts failed connection attempts only. With maxRetries = 2 the loop makes up to three
        // attempts, sleeping between them, and then falls out to ERR_NO_FTP_CONNECTION.
        while (retrySchedule && retriesSchedule <= maxRetries) {
            logger.trace("Schedule : Trying to connect " + retriesSchedule + "/" + maxRetries);
            if (connectToFTP()) {
                //Connection is successful
                setStatus(DOWNLOAD);
                logger.trace("downloading schedule...");
                // Once connected there is no retry: a failed download returns immediately.
                boolean result = ftp.downloadSchedule(model.getMachineId());
                if (result) {
                    try {
                        File fSchedule = new File("conf", "schedule.xml");
                        // Parses the downloaded file into the separate dummySchedule, leaving the
                        // model's schedule as it was.
                        dummySchedule = new Schedule(fSchedule);
                        dummySchedule.reload();
                    } catch (ParserConfigurationException ex) {
                        logger.error("ParserConfigurationException while loading schedule.xml.", ex);
                        retrySchedule = false;
                        // A parse or read failure of the downloaded file is reported with the
                        // connection code, which makes run() stop after this step.
                        return ERR_NO_FTP_CONNECTION;
                    } catch (SAXException ex) {
                        logger.error("SAXException while loading schedule.xml.", ex);
                        retrySchedule = false;
                        return ERR_NO_FTP_CONNECTION;
                    } catch (IOException ex) {
                        logger.error("IOException while loading schedule.xml.", ex);
                        retrySchedule = false;
                        return ERR_NO_FTP_CONNECTION;
                    }
                    logger.trace("Schedule file downloaded successfully.");
                    return 0;
                } else {
                    logger.warn("Error downloading schedule file.");
                    // Reported as a missing schedule, not a connection loss, so run() continues
                    // with another schedule.
                    return ERR_SCHEDULE_NOT_ON_FTP;
                }
            } else {
                // A failed connection is closed before the next attempt so the following
                // connectToFTP opens it from scratch.
                retriesSchedule++;
                logger.warn("FTP error downloading schedule.xml " + ftp.getReplyString());
                ftp.disconnectFromFTP();
                if (retriesSchedule <= maxRetries) {
                    try {
                        // The delay is in seconds, and the sleep is skipped after the last failed
                        // attempt so the method returns at once. An interrupt is only logged and
                        // the loop goes on.
                        Thread.sleep(retryDelay * 1000);
                    } catch (InterruptedException ex) {
                        logger.error(ex);
                    }
                }
            }
        }
        return ERR_NO_FTP_CONNECTION;
    }

    /**
     * Download a playlist from FTP server
     *
     * @param id the playlist id as int
     * @return 0 if download ok or one of the ERR_ values:
     * ERR_PLAYLIST_NOT_ON_FTP ERR_NO_FTP_CONNECTION
     */
    private int downloadPlaylist(int id) {
        // Same retry scheme as downloadSchedule: only connection failures are retried, and any
        // answer from the server returns at once.
        hasChanged = true;
        logger.trace("Downloading playlist [" + id + "] from FTP");
        setStatus(CONNECT);

        int maxRetries = model.getUpdateNumberOfRetries();
        int retryDelay = model.getUpdateRetryDelay();
        boolean retry = true;
        int retries = 0;
        while (retry && retries <= maxRetries) {
            logger.trace("Playlist [" + id + "] : Trying to connect " + retries + "/" + maxRetries);
            if (connectToFTP()) {
                //Connection is successful
                setStatus(DOWNLOAD);
                logger.trace("downloading playlist...");
                // Success of the transfer alone is not enough; the file must also be present
                // locally afterwards, which the check below confirms.
                boolean result = ftp.downloadPlaylist(id, true);
                if (result) {
                    // The local file name comes from the same NetworkUtils mapping that
                    // getTracksList uses to read it back.
                    File playlistFile = new File("playlists", NetworkUtils.playlistToXmlFilename(id));
                    if (playlistFile.exists()) {
                        logger.trace("Playlist [" + id + "] downloaded successfully...");
                        return 0;
                    } else {
                        logger.warn("Playlist [" + id + "] doesn't exist on server...");
                        return ERR_PLAYLIST_NOT_ON_FTP;
                    }
                } else {
                    logger.warn("Cannot download playlist from server...");
                    // A failed transfer and an absent local file both give
                    // ERR_PLAYLIST_NOT_ON_FTP.
                    return ERR_PLAYLIST_NOT_ON_FTP;
                }
            } else {
                retries++;
                logger.warn("FTP error downloading schedule.xml " + ftp.getReplyString());
                ftp.disconnectFromFTP();
                if (retries <= maxRetries) {
                    try {
                        Thread.sleep(retryDelay * 1000);
                    } catch (InterruptedException ex) {
                        logger.error(ex);
                    }
                }
            }
        }
        return ERR_NO_FTP_CONNECTION;
    }

    /**
     * Iterates through schedule playlists and builds a list with all their
     * tracks
     *
     * @param schedule the schedule whose playlists are read
     * @return The list of tracks used by the schedule playlists
     */
    private ArrayList<Track> getTracksList(Schedule schedule) {
        // A track used by several playlists is added once per playlist, so the track loop in run()
        // counts and handles it each time.
        ArrayList<Track> tracks = new ArrayList<Track>();
        //Iterate through schedule
        Integer[] ids = schedule.getPlaylistIds();
        for (int i = 0; i < ids.length; i++) {
            try {
                // A playlist file that is missing or unparseable is logged and skipped, so its
                // tracks are simply not downloaded.
                Playlist playlist = new Playlist(new File("playlists", NetworkUtils.playlistToXmlFilename(ids[i])));
                tracks.addAll(playlist.getTracks());
            } catch (ParserConfigurationException ex) {
                logger.warn("ParserConfigurationException parsing playlist " + ids[i]);
            } catch (SAXException ex) {
                logger.warn("SAXException parsing playlist " + ids[i]);
            } catch (IOException ex) {
                logger.warn("IOException parsing playlist " + ids[i]);
            }
        }
        return tracks;
    }

    /**
     * Returns 0, ERR_TRACK_NOT_ON_FTP when the connected transfer fails, or ERR_NO_FTP_CONNECTION
     * when every connection attempt fails.
     */
    private int downloadTrack(Track track) {
        hasChanged = true;
        logger.trace("Downloading track [" + track.getTrackId() + "] from FTP");
        setStatus(CONNECT);

        int maxRetries = model.getUpdateNumberOfRetries();
        int retryDelay = model.getUpdateRetryDelay();
        boolean retry = true;
        int retries = 0;
        while (retry && retries <= maxRetries) {
            logger.trace("Track [" + track.getTrackId() + "] : Trying to connect " + retries + "/" + maxRetries);
            if (connectToFTP()) {
                setStatus(DOWNLOAD);
                logger.trace("Downloading track...");
                //for the GUI
                currentTrack = track;
                // currentTrack is set before this call so getMessage shows the track while it is
                // transferring.
                boolean result = ftp.downloadTrack(track, false);
                if (result) {
                    // currentTrack stays set on success until the next track replaces it or
                    // processStop clears it.
                    return 0;
                } else {
                    // Cleared on failure so the message does not keep naming a track that was not
                    // downloaded.
                    currentTrack = null;
                    logger.error("Error download " + track.getDesc() + " id: " + track.getTrackId());
                    return ERR_TRACK_NOT_ON_FTP;
                }
            } else {
                retries++;
                logger.warn("FTP error downloading track [" + track.getTrackId() + "] " + ftp.getReplyString());
                ftp.disconnectFromFTP();
                if (retries <= maxRetries) {
                    try {
                        Thread.sleep(retryDelay * 1000);
                    } catch (InterruptedException ex) {
                        logger.error(ex);
                    }
                }
            }
        }
        return ERR_NO_FTP_CONNECTION;
    }

    /**
     * Returns 0, ERR_LOGS_NOT_UPLOADED or ERR_NO_FTP_CONNECTION, retrying only the connection as
     * the download steps do.
     */
    private int uploadLogs() {
        hasChanged = true;
        logger.trace("Uploading logs to FTP");
        setStatus(CONNECT);

        int maxRetries = model.getUpdateNumberOfRetries();
        int retryDelay = model.getUpdateRetryDelay();
        boolean retry = true;
        int retries = 0;
        while (retry && retries <= maxRetries) {
            logger.trace("uploadLogs : Trying to connect " + retries + "/" + maxRetries);
            if (connectToFTP()) {
                //Connection is successful
                setStatus(UPLOAD);
                // Logs are uploaded under this machine's id, the same id used to fetch its
                // schedule.
                boolean result = ftp.uploadLogFiles(model.getMachineId());
                if (result) {
                    logger.trace("Uploaded application logs successfully.");
                    return 0;
                } else {
                    // run() sets this bit again from the return value; OR-ing the same bit twice
                    // leaves errorLevel unchanged.
                    setErrorLevel(ERR_LOGS_NOT_UPLOADED);
                    logger.error("Error while uploading application logs.");
                    return ERR_LOGS_NOT_UPLOADED;
                }
            } else {
                retries++;
                logger.warn("FTP error uploading logs. " + ftp.getReplyString());
                ftp.disconnectFromFTP();
                if (retries <= maxRetries) {
                    try {
                        Thread.sleep(retryDelay * 1000);
                    } catch (InterruptedException ex) {
                        logger.error(ex);
                    }
                }
            }
        }
        return ERR_NO_FTP_CONNECTION;
    }

    /**
     * Same shape as uploadLogs, with ERR_AUDIT_NOT_UPLOADED as its failure code.
     */
    private int uploadAuditFiles() {
        hasChanged = true;
        logger.trace("Uploading audit files to FTP");
        setStatus(CONNECT);

        int maxRetries = model.getUpdateNumberOfRetries();
        int retryDelay = model.getUpdateRetryDelay();
        boolean retry = true;
        int retries = 0;
        while (retry && retries <= maxRetries) {
            logger.trace("UploadAudit : Trying to connect " + retries + "/" + maxRetries);
            if (connectToFTP()) {
                //Connection is successful
                setStatus(UPLOAD);
                // Audit files go up under the same machine id as the logs.
                boolean result = ftp.uploadAuditFiles(model.getMachineId());
                if (result) {
                    logger.trace("Uploaded audit files successfully.");
                    return 0;
                } else {
                    setErrorLevel(ERR_AUDIT_NOT_UPLOADED);
                    logger.error("Error while uploading audit files.");
                    return ERR_AUDIT_NOT_UPLOADED;
                }
            } else {
                retries++;
                logger.warn("FTP error uploading audit files. " + ftp.getReplyString());
                ftp.disconnectFromFTP();
                if (retries <= maxRetries) {
                    try {
                        Thread.sleep(retryDelay * 1000);
                    } catch (InterruptedException ex) {
                        logger.error(ex);
                    }
                }
            }
        }
        return ERR_NO_FTP_CONNECTION;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Each change of status also restamps the time shown by getMessage, so in COMPLETED it reads
     * when the run ended.
     */
    private void setStatus(int status) {
        updateTimeCompleted = getCurrentTimeString();
        this.status = status;
        hasChanged = true;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * A value of 0 short-circuits to 0 without dividing, which covers setProgress(0, 0) at the
     * start of a run. Otherwise integer division truncates: 2 of 3 gives 200 / 3 = 66, and the
     * result is capped at 100.
     */
    private void setProgress(int value, int max) {
        hasChanged = true;
        if (value == 0) {
            progress = 0;
        } else {
            progress = (value * 100) / max;
            if (progress > 100) {
                progress = 100;
            }
        }
    }

    /**
     * Formats the local time as zero-padded HH:mm:ss, for example 9:05:03 becomes "09:05:03".
     */
    private String getCurrentTimeString() {
        Calendar now = Calendar.getInstance();
        String str = "";
        if (now.get(Calendar.HOUR_OF_DAY) < 10) {
            str += "0";
        }
        str += now.get(Calendar.HOUR_OF_DAY) + ":";
        if (now.get(Calendar.MINUTE) < 10) {
            str += "0";
        }
        str += now.get(Calendar.MINUTE) + ":";
        if (now.get(Calendar.SECOND) < 10) {
            str += "0";
        }
        str += now.get(Calendar.SECOND);
        return str;
    }

    //Set error level
    private void setErrorLevel(int code) {
        hasChanged = true;
        // Bits accumulate until the next resetErrorLevel, so one run can report several failures
        // at once.
        errorLevel |= code; //error level or operator
        logger.debug("Setting error level to " + code + " " + getErrorMessage(code));
        logger.debug("New errorlevel is " + errorLevel + " " + getErrorMessage(errorLevel));
        updateTimeCompleted = getCurrentTimeString();
    }

    //Reset error level
    private void resetErrorLevel() {
        hasChanged = true;
        errorLevel = 0;
    }

    /**
     * Decodes every set bit of level into a three-letter tag, always in this fixed order and each
     * followed by a space; 4 | 64 = 68 gives "FTP TRK ". A level of 0 gives the empty string.
     */
    public String getErrorMessage(int level) {
        String msg = "";
        if ((level & ERR_NO_FTP_CONNECTION) == ERR_NO_FTP_CONNECTION) {
            msg += "FTP ";
        }
        if ((level & ERR_NO_CD_IN_DRIVE) == ERR_NO_CD_IN_DRIVE) {
            msg += "NCD ";
        }
        if ((level & ERR_INCORRECT_FILE) == ERR_INCORRECT_FILE) {
            msg += "IFL ";
        }
        if ((level & ERR_SCHEDULE_NOT_ON_FTP) == ERR_SCHEDULE_NOT_ON_FTP) {
            msg += "SCH ";
        }
        if ((level & ERR_PLAYLIST_NOT_ON_FTP) == ERR_PLAYLIST_NOT_ON_FTP) {
            msg += "PLY ";
        }
        if ((level & ERR_TRACK_NOT_ON_FTP) == ERR_TRACK_NOT_ON_FTP) {
            msg += "TRK ";
        }
        if ((level & ERR_LOGS_NOT_UPLOADED) == ERR_LOGS_NOT_UPLOADED) {
            msg += "LGS ";
        }
        if ((level & ERR_AUDIT_NOT_UPLOADED) == ERR_AUDIT_NOT_UPLOADED) {
            msg += "ADT ";
        }
        return msg;
    }

    /**
     * Returns four display lines for the current status and clears the dirty flag, so a poller
     * should call hasChanged first and this only when it returns true.
     */
    public String[] getMessage() {
        hasChanged = false;
        String[] str = new String[4];
        // An unknown status is only logged, and all four entries of the array are then left null.
        switch (status) {
            case IDLE:
                str[0] = "Update Manager idle";
                str[1] = "";
                str[2] = "";
                str[3] = "";
                break;
            case CONNECT:
                str[0] = "Update Manager";
                str[1] = "connecting...";
                str[2] = "";
                str[3] = "";
                break;
            case DOWNLOAD:
                str[0] = "Update Manager";
                str[1] = "downloading " + getProgress() + "%";
                // Read once into a local so the null check and the two getters below use the same
                // track, even if the worker thread changes currentTrack in between.
                Track track = currentTrack;
                if (track != null) {
                    str[2] = track.getAuthor();
                    str[3] = track.getTitle();
                } else {
                    str[2] = "";
                    str[3] = "";
                }
                break;
            case UPLOAD:
                str[0] = "Update Manager";
                // Both uploadLogs and uploadAuditFiles set UPLOAD, so this text appears during the
                // audit upload as well.
                str[1] = "uploading logs...";
                str[2] = "";
                str[3] = "";
                break;
            case CDCOPY:
                str[0] = "Update Manager";
                str[1] = "";
                str[2] = "copying from CD...";
                // Shows the configured path, or an empty line when none is set.
                str[3] = getUpdatePath();
                break;
            case COMPLETED:
                str[0] = "Update Manager idle";
                // errorLevel is 0 only when no bit was set during the run, so this branch shows
                // the success time; otherwise the numeric code and its tags are shown.
                if (errorLevel == COMPLETED_WITHOUT_ERROR) {
                    str[1] = "";
                    str[2] = "last successful";
                    str[3] = "update at: " + updateTimeCompleted;
                } else {
                    str[1] = "error at: " + updateTimeCompleted;
                    str[2] = "code " + getErrorLevel();
                    str[3] = getErrorMessage(errorLevel);
                }
                break;
            default:
                logger.error("Incorrect message level in UpdateManager: " + status);
                break;
        }
        return str;
    }

    public int getErrorLevel() {
        return errorLevel;
    }

    public String getUpdateTimeCompleted() {
        return updateTimeCompleted;
    }

    public String getUpdatePath() {
        // Returns an empty string instead of null when no update path is configured.
        return Objects.toString(model.getUpdatePath(), "");
    }

    /**
     * True after any state change since the last getMessage call.
     */
    public boolean hasChanged() {
        return hasChanged;
    }
}
