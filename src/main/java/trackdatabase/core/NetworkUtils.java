/*
 * Wraps an FTP client bound to one server, account and directory, with file names derived from
 * playlist and track ids. connectToFTP must succeed first, since every transfer afterwards uses
 * paths relative to the working directory it selects; disconnectFromFTP ends the session and may
 * be called in any state. Downloads map ids to fixed remote paths and to local files under conf/,
 * playlists/ and tracks/, receiving into tmp/ first. Uploads send each regular file of a local
 * logs or audit folder into a per-machine remote folder.
 */
package trackdatabase.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

/**
 * FTP client of the update server. Under the server directory it reads schedules/<machineId>.xml,
 * playlists/<id>.xml and tracks/<id>.bin, and writes logs/<machineId>/ and audit/<machineId>/.
 * Also names the local playlist and track files.
 */
public class NetworkUtils extends FTPClient {

    private static Logger logger = Logger.getLogger(NetworkUtils.class.getName());
    /**
     * Kept from construction and read again on each connectToFTP, so the same instance can
     * reconnect after disconnectFromFTP.
     */
    private String server;
    private String user;
    private String pwd;
    private String directory;

    public NetworkUtils(String server, String user, String pwd, String directory) {
        this.server = server;
        this.user = user;
        this.pwd = pwd;
        this.directory = directory;
    }

    public static String playlistToXmlFilename(int playlistId) {
        return playlistId + ".xml";
    }

    /**
     * Returns 0 for a name that is not "<id>.xml".
     */
    public static int playlistFromXmlFilename(String filename) {
        // At most nine digits always fit in an int, so parseInt cannot overflow: "12.xml" gives
        // 12, while "notes.xml", "12.XML" and "1234567890.xml" give 0; "007.xml" gives 7 and
        // "0.xml" also gives 0.
        if (filename.matches("[0-9]{1,9}\\.xml")) {
            // Cuts the four characters of ".xml" off the end.
            return Integer.parseInt(filename.substring(0, filename.length() - 4));
        }
        return 0;
    }

    public static String trackToBinFilename(int trackId) {
        return trackId + ".bin";
    }

    /**
     * Connects on the client's default port, logs in, and changes to the server directory in
     * passive binary mode. On any failure the connection is closed again.
     */
    public boolean connectToFTP() {
        try {
            // connect without a port uses the client's default port, which callers can change
            // beforehand with setDefaultPort, as the tests do.
            connect(server);
            // The greeting reply is checked before login is attempted; login returns false rather
            // than throwing when the credentials are refused.
            if (FTPReply.isPositiveCompletion(getReplyCode()) && login(user, pwd)) {
                enterLocalPassiveMode();
                // Binary type keeps the .bin tracks byte for byte, and the directory change makes
                // every relative remote path below resolve under the server directory.
                if (setFileType(BINARY_FILE_TYPE) && changeWorkingDirectory(directory)) {
                    logger.debug("Connected to FTP server " + server);
                    return true;
                }
            }
            // Reached when any step returned false; getReplyString then holds the server's last
            // reply, which explains the refusal.
            logger.warn("FTP server " + server + " refused the connection: " + getReplyString());
        } catch (IOException ex) {
            logger.warn("Cannot connect to FTP server " + server + ": " + ex.getMessage());
        }
        // Drops a half-open session so that the next connectToFTP starts from a fresh connection.
        disconnectFromFTP();
        return false;
    }

    public void disconnectFromFTP() {
        try {
            // Logout needs a live connection; its failure is only traced because the session is
            // being ended anyway.
            if (isConnected()) {
                logout();
            }
        } catch (IOException ex) {
            logger.trace("IOException on FTP logout", ex);
        }
        // Runs even when logout failed, so the socket is released in every case.
        try {
            disconnect();
        } catch (IOException ex) {
            logger.trace("IOException on FTP disconnect", ex);
        }
    }

    public boolean downloadSchedule(int machineId) {
        // Uses the two-argument download, so conf/schedule.xml is replaced on every call, unlike
        // playlists and tracks.
        return download("schedules/" + machineId + ".xml", new File("conf", "schedule.xml"));
    }

    public boolean downloadPlaylist(int playlistId, boolean overwrite) {
        String name = playlistToXmlFilename(playlistId);
        return download("playlists/" + name, new File("playlists", name), overwrite);
    }

    /**
     * With overwrite false a track already on disk is kept and counts as downloaded.
     */
    public boolean downloadTrack(Track track, boolean overwrite) {
        String name = trackToBinFilename(track.getTrackId());
        return download("tracks/" + name, new File("tracks", name), overwrite);
    }

    public boolean uploadLogFiles(int machineId) {
        return upload("logs", machineId);
    }

    public boolean uploadAuditFiles(int machineId) {
        return upload("audit", machineId);
    }

    private boolean download(String remote, File local, boolean overwrite) {
        // An existing local file satisfies the request without contacting the server, whatever its
        // content.
        if (!overwrite && local.exists()) {
            logger.debug(local.getPath() + " already on disk");
            return true;
        }
        return download(remote, local);
    }

    /**
     * The file is received under tmp/ and moved into place only when complete, so a failed
     * transfer leaves nothing behind.
     */
    private boolean download(String remote, File local) {
        // The part name comes from the local file name only, e.g. tracks/12.bin is received as
        // tmp/12.bin.part.
        File part = new File("tmp", local.getName() + ".part");
        boolean ok = false;
        try {
            // mkdirs results are ignored; a directory that cannot be created surfaces as an
            // IOException from FileOutputStream or Files.move.
            part.getParentFile().mkdirs();
            local.getParentFile().mkdirs();
            // The stream is closed before the move, so the part file is complete on disk when it
            // is moved into place.
            try (OutputStream os = new FileOutputStream(part)) {
                ok = retrieveFile(remote, os);
            }
            if (ok) {
                // REPLACE_EXISTING lets a forced download overwrite the previous copy in one step.
                Files.move(part.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.info("Downloaded " + remote);
            } else {
                logger.warn("Cannot download " + remote + ": " + getReplyString());
            }
        } catch (IOException ex) {
            logger.error("IOException while downloading " + remote, ex);
            // Also covers a retrieve that succeeded but a move that failed, so true means the file
            // is in place.
            ok = false;
        }
        // Runs on every path; after a successful move the part file is already gone and the delete
        // has no effect.
        part.delete();
        return ok;
    }

    private boolean upload(String folder, int machineId) {
        String remote = folder + "/" + machineId;
        // listFiles returns null when the folder is missing or is not a directory; the remote
        // folders are then still created and true is returned.
        File[] files = new File(folder).listFiles();
        if (files == null) {
            files = new File[0];
        }
        boolean ok = true;
        try {
            // makeDirectory creates one level, so the folder is made before folder/machineId;
            // results are ignored, so a folder that already exists does not stop the upload.
            makeDirectory(folder);
            makeDirectory(remote);
            for (File file : files) {
                // Subdirectories are skipped; only the top level of the folder is uploaded.
                if (file.isFile()) {
                    try (InputStream is = new FileInputStream(file)) {
                        if (storeFile(remote + "/" + file.getName(), is)) {
                            logger.info("Uploaded " + file.getPath());
                        } else {
                            logger.warn("Cannot upload " + file.getPath() + ": " + getReplyString());
                            // A refused file does not stop the loop; the remaining files are still
                            // sent and the result is false.
                            ok = false;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            logger.error("IOException while uploading " + folder, ex);
            // An IOException abandons the files not yet sent.
            return false;
        }
        return ok;
    }
}
