/*
 * Tests UpdateManager's server update against an in-memory FakeFtpServer and its disk update
 * against a folder under tmp/. Each test polls for COMPLETED before checking the error level, the
 * message row, the files written on both sides and the reloaded model. The server field lets the
 * @After method stop whichever server a test started.
 */
package jaldarix;

import static jaldarix.Workspace.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class UpdateManagerTest {

    private FakeFtpServer server;

    @After
    public void stopServer() {
        // Stays null in tests that never start a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Resets the workspace with the given settings and an empty schedule, then loads settings and
     * playlists, so the model has an FTP client to configure.
     */
    private ClientModel machine(String... settings) throws Exception {
        reset(settings);
        writeSchedule();
        ClientModel model = new ClientModel();
        model.loadClientProperties();
        model.loadPlaylists();
        return model;
    }

    /**
     * The server directory /srv holds machine 7's schedule with playlist 2, whose tracks are 1
     * (on the server) and 5 (missing there).
     */
    private FileSystem startServer(ClientModel model) throws Exception {
        FileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/srv"));
        // Machine 7's schedule names playlist 2 for the whole day.
        files.add(new FileEntry("/srv/schedules/7.xml", "<schedule>" + record(0, "00:00:00", "23:59:59", 2) + "</schedule>"));
        files.add(new FileEntry("/srv/playlists/2.xml", "<playlist id=\"2\" name=\"Day\">" + track(1, 10000) + track(5, 10000) + "</playlist>"));
        // Only track 1 gets an entry; track 5 stays missing on the server.
        FileEntry track = new FileEntry("/srv/tracks/1.bin");
        track.setContents(encrypt(mp3(), KEY));
        files.add(track);
        server = new FakeFtpServer();
        // Port 0 lets the server pick a free port, which is read back after start.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("client", "secret", "/srv"));
        server.setFileSystem(files);
        server.start();
        // The client connects without a port, so the default port decides which server it reaches.
        model.getFtp().setDefaultPort(server.getServerControlPort());
        return files;
    }

    private UpdateManager await(UpdateManager manager) throws InterruptedException {
        waitFor(() -> manager.getStatus() == UpdateManager.COMPLETED, 30000);
        return manager;
    }

    @Test
    public void serverUpdateDownloadsAndUploads() throws Exception {
        ClientModel model = machine("machine.id=7", "update.retries=0");
        FileSystem files = startServer(model);
        Workspace.write("logs/shop.log", "log");
        Workspace.write("audit/shop.audit", "audit");
        UpdateManager manager = new UpdateManager(model);
        manager.fireServerUpdate();
        await(manager);

        // Track 5 is missing on the server, so the update completes with this error and "TRK " in
        // row 3 of the message.
        assertEquals(UpdateManager.ERR_TRACK_NOT_ON_FTP, manager.getErrorLevel());
        assertEquals("TRK ", manager.getMessage()[3]);
        assertTrue(new File("tracks/1.bin").exists());
        assertFalse(new File("tracks/5.bin").exists());
        // the model is reloaded just after COMPLETED
        waitFor(() -> model.getCurrentPlaylist() != null, 5000);
        assertEquals(2, model.getCurrentPlaylist().getPlaylistId());
        // Only track 1 was downloaded, so the reloaded playlist keeps one track.
        assertEquals(1, model.getCurrentPlaylist().getTracks().size());
        assertTrue(files.exists("/srv/logs/7/shop.log"));
        assertTrue(files.exists("/srv/audit/7/shop.audit"));
    }

    @Test
    public void uploadLogFilesSendsLogsAndAudit() throws Exception {
        ClientModel model = machine("machine.id=7");
        FileSystem files = startServer(model);
        Workspace.write("logs/shop.log", "log");
        Workspace.write("audit/shop.audit", "audit");
        model.uploadLogFiles();

        assertTrue(files.exists("/srv/logs/7/shop.log"));
        assertTrue(files.exists("/srv/audit/7/shop.audit"));
    }

    @Test
    public void serverUpdateWithoutServerGivesFtpError() throws Exception {
        ClientModel model = machine("machine.id=7", "update.retries=1", "update.retrydelay=1");
        // Nothing is expected to listen on port 1, so every connection attempt fails.
        model.getFtp().setDefaultPort(1);
        UpdateManager manager = new UpdateManager(model);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger logger = Logger.getLogger(UpdateManager.class.getName());
        logger.addAppender(appender);
        // two requests at once: holding the logger stops both at the line after the idle check
        synchronized (logger) {
            manager.fireServerUpdate();
            manager.fireServerUpdate();
            // Gives both requests time to reach the blocked logger call while the lock is still
            // held.
            Thread.sleep(500);
        }

        assertEquals(UpdateManager.ERR_NO_FTP_CONNECTION, await(manager).getErrorLevel());
        assertEquals("FTP ", manager.getMessage()[3]);
        logger.removeAppender(appender);
        // The message was logged once, so only one of the two requests ran an update.
        assertEquals(1, log.toString().split("Update Manager starting").length - 1);
    }

    @Test
    public void diskUpdateCopiesTheUpdateFolder() throws Exception {
        File disk = new File("tmp/disk");
        ClientModel model = machine("update.path=" + disk.getAbsolutePath());
        writeTrack(1);
        writePlaylist(2, "Day", track(1, 10000));
        // The playlists and tracks just written move into the disk folder, leaving the workspace
        // without them until the update copies them back.
        FileUtils.moveDirectoryToDirectory(new File("playlists"), disk, true);
        FileUtils.moveDirectoryToDirectory(new File("tracks"), disk, true);
        new File(disk, "conf").mkdirs();
        Workspace.write("tmp/disk/conf/schedule.xml", "<schedule>" + record(0, "00:00:00", "23:59:59", 2) + "</schedule>");
        UpdateManager manager = new UpdateManager(model);
        manager.fireDiskUpdate();

        assertEquals(0, await(manager).getErrorLevel());
        assertTrue(new File("tracks/1.bin").exists());
        // Checked without polling, unlike the server update.
        assertEquals(2, model.getCurrentPlaylist().getPlaylistId());
    }

    @Test
    public void diskUpdateWithoutFolderOrContentGivesNcdOrIfl() throws Exception {
        File disk = new File("tmp/disk");
        ClientModel model = machine("update.path=" + disk.getAbsolutePath());
        UpdateManager manager = new UpdateManager(model);
        manager.fireDiskUpdate();
        // The folder does not exist yet, giving the no-disk error.
        assertEquals(UpdateManager.ERR_NO_CD_IN_DRIVE, await(manager).getErrorLevel());

        disk.mkdirs();
        // A fresh manager runs the second update against the now empty folder.
        manager = new UpdateManager(model);
        manager.fireDiskUpdate();
        assertEquals(UpdateManager.ERR_INCORRECT_FILE, await(manager).getErrorLevel());
    }
}
