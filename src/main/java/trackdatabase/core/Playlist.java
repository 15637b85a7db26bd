package trackdatabase.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A playlist read from its file under playlists/: a playlist element with id and name holding
 * one track element per track.
 */
public class Playlist {

    private static Logger logger = Logger.getLogger(Playlist.class.getName());
    private int playlistId;
    private String name;
    private ArrayList<Track> tracks = new ArrayList<Track>();

    /**
     * A missing file throws FileNotFoundException; a number attribute that does not parse is
     * reported as a SAXException.
     */
    public Playlist(File file) throws ParserConfigurationException, SAXException, IOException {
        try (InputStream is = new FileInputStream(file)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
            playlistId = Integer.parseInt(root.getAttribute("id"));
            name = root.getAttribute("name");
            NodeList list = root.getElementsByTagName("track");
            for (int i = 0; i < list.getLength(); i++) {
                tracks.add(new Track((Element) list.item(i)));
            }
        } catch (NumberFormatException ex) {
            throw new SAXException("Incorrect number in playlist file " + file.getName(), ex);
        }
        logger.debug("Playlist [" + playlistId + "] " + name + " read with " + tracks.size() + " tracks");
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void removeAll(Collection remove) {
        tracks.removeAll(remove);
    }
}
