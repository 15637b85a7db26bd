/*
 * Swing window that shows the player, display and update state of a ClientModel and a
 * ClientController, with menus that pass user actions on to them. The constructor builds the menus
 * and four tabs, shows the frame and fills the labels while no controller is set yet.
 * setController must be called before the Reset player, Update and playlist items are used,
 * because their actions use the controller directly. fireModelChanged refreshes the labels from
 * both objects. Each Playlists menu item carries a position that the model's setPlaylist
 * understands.
 */
package jaldarix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

import trackdatabase.core.Playlist;
import trackdatabase.core.Track;

public class ClientView extends JFrame {

    private static final Logger logger = Logger.getLogger(ClientView.class.getName());
    /**
     * Null until setController is called. refreshStatusLabels, refreshUpdateManagerLabels and
     * fireExit check for null; the menu actions do not.
     */
    private ClientController controller;
    private ClientModel model;
    // UI elements
    JMenuBar menuBar; // the menu bar (and its items)
    JMenu menuApplication;
    JMenu menuUpdate;
    JMenu menuPlaylists;
    JMenuItem menuItemReload;
    JMenuItem menuItemResetPlayers;
    JMenuItem menuItemExit;
    JMenuItem menuItemUpdateDisk;
    JMenuItem menuItemUpdateServer;
    JTabbedPane tabbedPane = new JTabbedPane(); // the tab panel
    JPanel panelStatus; // tab panel
    JPanel panelPlayer; // tab panel
    JPanel panelUpdateManager; // tab panel
    JPanel panelButtons; // tab panel
    JLabel lblDisplayStatus = new JLabel(); // connected or non-connected
    JLabel lblDisplayPort = new JLabel(); // which port is chosen
    JLabel lblModelNumber = new JLabel(); // model number
    JLabel lblFirmwareVersion = new JLabel();
    JLabel lblRenderingModel = new JLabel();
    JLabel lblPlayerMode = new JLabel(); // automatic or playlist mode
    JLabel lblCurrentPlaylist = new JLabel(); // description of current playlist
    JLabel lblCurrentTrack = new JLabel();
    JLabel lblPlayerStatus = new JLabel();
    JLabel lblPlayerProgress = new JLabel();
    JLabel lblUMStatus = new JLabel();
    JLabel lblUMProgress = new JLabel();
    JLabel lblUMErrorlevel = new JLabel();

    public ClientView(ClientModel model) {
        this.model = model;
        // add menu bar
        createMenuBar();
        // all components added into the frame content pane
        addComponents();
        // frame's look and behavior
        setResizable(true);
        setSize(500, 200);
        setTitle("Sollin " + ClientModel.version);
        setVisible(true);

        // Runs while controller is still null, so the player fields show "n/a" and the display
        // labels stay empty until a later fireModelChanged.
        refreshStatusLabels();
        // Playlists must already be loaded into the model, because this iterates
        // model.getPlaylists().
        reloadPlaylistMenuItems();

        // anonymous inner class for closing the window
        addWindowListener(new WindowAdapter() {

            // Closing the window goes through the same path as the Exit menu item.
            @Override
            public void windowClosing(WindowEvent evt) {
                fireExit();
            }
        });
    }

    private void createMenuBar() {
        menuBar = new JMenuBar();
        menuApplication = new JMenu("Application");
        menuUpdate = new JMenu("Update");
        menuPlaylists = new JMenu("Playlists");
        // listener setting
        menuItemReload = new JMenuItem("Reload config");
        menuItemReload.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                fireReloadConfig();
            }
        });
        // adding a menu item to the menu
        menuApplication.add(menuItemReload);
        // listener setting
        menuItemResetPlayers = new JMenuItem("Reset player");
        menuItemResetPlayers.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                controller.resetPlayers();
            }
        });
        // adding a menu item to the menu
        menuApplication.add(menuItemResetPlayers);
        // adding separator
        menuApplication.addSeparator();
        // listener setting
        menuItemExit = new JMenuItem("Exit");
        menuItemExit.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                fireExit();
            }
        });
        // adding a menu item to the menu
        menuApplication.add(menuItemExit);

        // listener setting
        menuItemUpdateDisk = new JMenuItem("Disk");
        menuItemUpdateDisk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                fireUpdateManagerDisk();
            }
        });
        menuItemUpdateServer = new JMenuItem("Server");
        menuItemUpdateServer.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                fireUpdateManagerServer();
            }
        });
        // adding items to the menu
        menuUpdate.add(menuItemUpdateDisk);
        menuUpdate.add(menuItemUpdateServer);

        menuBar.add(menuApplication);
        menuBar.add(menuUpdate);

        menuBar.add(menuPlaylists);

        setJMenuBar(menuBar);
    }

    private void addComponents() {
        panelStatus = new JPanel();
        // Five caption/value pairs fill the 5 by 2 grid in row order, with the caption on the
        // left.
        panelStatus.setLayout(new GridLayout(5, 2));
        panelStatus.setName("LCD Display");
        panelStatus.add(new JLabel("Status"));
        panelStatus.add(lblDisplayStatus);
        panelStatus.add(new JLabel("Port"));
        panelStatus.add(lblDisplayPort);
        panelStatus.add(new JLabel("Model number"));
        panelStatus.add(lblModelNumber);
        panelStatus.add(new JLabel("Firmware version"));
        panelStatus.add(lblFirmwareVersion);
        panelStatus.add(new JLabel("Rendering model"));
        panelStatus.add(lblRenderingModel);

        panelPlayer = new JPanel();
        panelPlayer.setName("Player");
        panelPlayer.setLayout(new GridLayout(5, 2));
        panelPlayer.add(new JLabel("Player Mode"));
        panelPlayer.add(lblPlayerMode);
        panelPlayer.add(new JLabel("Current Playlist"));
        panelPlayer.add(lblCurrentPlaylist);
        panelPlayer.add(new JLabel("Current Track"));
        panelPlayer.add(lblCurrentTrack);
        panelPlayer.add(new JLabel("Player Status"));
        panelPlayer.add(lblPlayerStatus);
        panelPlayer.add(new JLabel("Player Progress"));
        panelPlayer.add(lblPlayerProgress);

        panelUpdateManager = new JPanel();
        panelUpdateManager.setLayout(new GridLayout(3, 2));
        panelUpdateManager.setName("Update Manager");
        panelUpdateManager.add(new JLabel("Status"));
        panelUpdateManager.add(lblUMStatus);
        panelUpdateManager.add(new JLabel("Progress"));
        panelUpdateManager.add(lblUMProgress);
        panelUpdateManager.add(new JLabel("Errorlevel"));
        panelUpdateManager.add(lblUMErrorlevel);
        
        // Added as a tab with no contents.
        panelButtons = new JPanel();
        panelButtons.setName("Buttons");
        
        // JTabbedPane.add(Component) uses the component's name as the tab title, which is why each
        // panel is given a name with setName.
        tabbedPane.add(panelStatus);
        tabbedPane.add(panelPlayer);
        tabbedPane.add(panelUpdateManager);
        tabbedPane.add(panelButtons);

        getContentPane().add(tabbedPane);
    }

    /**
     * Refreshes labels only; the Playlists menu is rebuilt only by the constructor and
     * fireReloadConfig.
     */
    public void fireModelChanged() {
        refreshStatusLabels();
        refreshUpdateManagerLabels();
    }

    private void refreshStatusLabels() {
        // mode
        switch (model.getMode()) {
            case ClientModel.AUTOMATIC_MODE:
                lblPlayerMode.setText("AUTOMATIC_MODE");
                break;
            case ClientModel.PLAYLIST_MODE:
                lblPlayerMode.setText("PLAYLIST_MODE");
                break;
            default:
                break;
        }

        // current playlist
        if (model.getCurrentPlaylist() != null) {
            lblCurrentPlaylist.setText(model.getCurrentPlaylist().getName());
        } else {
            lblCurrentPlaylist.setText("-- no playlist --");
        }

        // player progress
        // player status
        // display status
        if (controller != null) {
            // A percent sign is appended, so a progress of 42 shows as "42%".
            lblPlayerProgress.setText(String.valueOf(controller.getPlayerProgress())+"%");
            lblPlayerStatus.setText(String.valueOf(controller.isPlaying()));
            Track track = controller.getCurrentTrack();
            lblCurrentTrack.setText(track != null ? track.getDesc() : "");

            if (controller.getLCD().isConnected()) {
                lblDisplayStatus.setText("Connected");
            } else {
                lblDisplayStatus.setText("Not connected");
            }


            lblDisplayPort.setText(controller.getLCD().getPortName());
            lblModelNumber.setText(controller.getLCD().getModelNumber());
            lblFirmwareVersion.setText(controller.getLCD().getFirmwareVersion());
            lblRenderingModel.setText(controller.getLCD().getRenderingModel());
        } else {
            lblPlayerProgress.setText("n/a");
            lblPlayerStatus.setText("n/a");
        }
    }

    private void refreshUpdateManagerLabels() {
        if (controller != null) {
            UpdateManager um = controller.getUpdateManager();
            lblUMStatus.setText(String.valueOf(um.getStatus()));
            lblUMProgress.setText(String.valueOf(um.getProgress()));
            lblUMErrorlevel.setText(String.valueOf(um.getErrorLevel()));
        }
    }

    /**
     * Item indexes match positions in model.getPlaylists() at the time the menu is built. If the
     * model's list changes, this must run again, or an item would select a different playlist or
     * an invalid index.
     */
    private void reloadPlaylistMenuItems() {
        menuPlaylists.removeAll();

        // adding first item in the list - Automatic Mode
        JMenuItem automatic = new JMenuItem("Automatic mode");
        // -1 selects automatic mode in ClientModel.setPlaylist.
        automatic.addActionListener(new PlaylistActionListener(-1));
        menuPlaylists.add(automatic);
        menuPlaylists.addSeparator();

        // getting playlists
        ArrayList<Playlist> playlists = model.getPlaylists();
        Playlist p;
        JMenuItem item;

        for (int i = 0; i < playlists.size(); i++) {
            p = playlists.get(i);
            item = new JMenuItem(p.getName());
            item.addActionListener(new PlaylistActionListener(i));
            menuPlaylists.add(item);
        }
    }

    /**
     * Only re-reads the model's current state into the view; it does not reload playlists or
     * properties itself.
     */
    private void fireReloadConfig() {
        refreshStatusLabels(); // updates the view's labels
        reloadPlaylistMenuItems(); // update state of the menu items
    }

    private void fireExit() {
        if (controller != null) {
            controller.close();
        }
    }

    private void fireUpdateManagerDisk() {
        controller.getUpdateManager().fireDiskUpdate();
    }

    private void fireUpdateManagerServer() {
        controller.getUpdateManager().fireServerUpdate();
    }

    public void setController(ClientController controller) {
        this.controller = controller;
    }

    //================INNER CLASS=================
    private class PlaylistActionListener implements ActionListener {

        private int position;
        PlaylistActionListener(int position) {
            this.position = position;
        }
        public int getPosition() {
            return position;
        }
        /**
         * Players are reset before the model switches playlist, and setPlaylist then clears and
         * refills the track queue for the new position.
         */
        public void actionPerformed(ActionEvent e) {
            controller.resetPlayers();
            model.setPlaylist(this.position);
        }
    }
}
