package trackdatabase.core;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A track of a playlist, read from a track element of the playlist file, or a decrypted MP3 file
 * described by its path and length for the player. Times are in milliseconds.
 */
public class Track {

    private static Logger logger = Logger.getLogger(Track.class.getName());
    private int trackId;
    private String author;
    private String title;
    private long duration;
    private int fadeInStart;
    private int fadeInDuration;
    private int fadeInHardness;
    private int fadeOutStart;
    private int fadeOutDuration;
    private int fadeOutHardness;
    private String filename;
    private Long mp3LengthBytes;

    /**
     * Describes a decrypted MP3 file; the player counts its progress in bytes of this file.
     */
    public Track(File mp3File) {
        filename = mp3File.getPath();
        mp3LengthBytes = Long.valueOf(mp3File.length());
    }

    /**
     * Reads a track element of a playlist file. A missing or non-numeric number attribute throws
     * NumberFormatException.
     */
    Track(Element element) {
        trackId = Integer.parseInt(element.getAttribute("id"));
        author = element.getAttribute("author");
        title = element.getAttribute("title");
        duration = Long.parseLong(element.getAttribute("duration"));
        fadeInStart = Integer.parseInt(element.getAttribute("fadeInStart"));
        fadeInDuration = Integer.parseInt(element.getAttribute("fadeInDuration"));
        fadeInHardness = Integer.parseInt(element.getAttribute("fadeInHardness"));
        fadeOutStart = Integer.parseInt(element.getAttribute("fadeOutStart"));
        fadeOutDuration = Integer.parseInt(element.getAttribute("fadeOutDuration"));
        fadeOutHardness = Integer.parseInt(element.getAttribute("fadeOutHardness"));
        logger.trace("Read track [" + trackId + "] " + getDesc());
    }

    public int getTrackId() {
        return trackId;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return author + " - " + title;
    }

    public long getDuration() {
        return duration;
    }

    public int getFadeInStart() {
        return fadeInStart;
    }

    public int getFadeInDuration() {
        return fadeInDuration;
    }

    public int getFadeInHardness() {
        return fadeInHardness;
    }

    public int getFadeOutStart() {
        return fadeOutStart;
    }

    public void setFadeOutStart(int fadeOutStart) {
        this.fadeOutStart = fadeOutStart;
    }

    public int getFadeOutDuration() {
        return fadeOutDuration;
    }

    public int getFadeOutHardness() {
        return fadeOutHardness;
    }

    /**
     * The encrypted file of this track under tracks/.
     */
    public String getClientFilename() {
        return NetworkUtils.trackToBinFilename(trackId);
    }

    public String getFilename() {
        return filename;
    }

    public Long getMp3LengthBytes() {
        return mp3LengthBytes;
    }
}
