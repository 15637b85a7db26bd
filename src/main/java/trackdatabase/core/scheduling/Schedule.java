package trackdatabase.core.scheduling;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The weekly schedule read from conf/schedule.xml: record elements with weekday, start, end
 * (HH:mm:ss) and playlist. Empty until reload() succeeds.
 */
public class Schedule {

    private static Logger logger = Logger.getLogger(Schedule.class.getName());
    public static final String[] dayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final int DAY = 24 * 60 * 60;
    private File file;
    private volatile ArrayList<ScheduleRecord> records = new ArrayList<ScheduleRecord>();

    public Schedule(File file) {
        this.file = file;
    }

    /**
     * Re-reads the file. On failure the records read before are kept. A missing file throws
     * FileNotFoundException; a bad weekday, time or number is reported as a SAXException.
     */
    public void reload() throws ParserConfigurationException, SAXException, IOException {
        ArrayList<ScheduleRecord> newRecords = new ArrayList<ScheduleRecord>();
        try (InputStream is = new FileInputStream(file)) {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("record");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                int weekday = Integer.parseInt(e.getAttribute("weekday"));
                if (weekday < 0 || weekday >= dayNames.length) {
                    throw new SAXException("Incorrect weekday " + weekday + " in " + file.getName());
                }
                newRecords.add(new ScheduleRecord(weekday, Time.valueOf(e.getAttribute("start")),
                        Time.valueOf(e.getAttribute("end")), Integer.parseInt(e.getAttribute("playlist"))));
            }
        } catch (IllegalArgumentException ex) {
            throw new SAXException("Incorrect record in " + file.getName(), ex);
        }
        records = newRecords;
        logger.info("Schedule loaded with " + records.size() + " records.");
    }

    /**
     * Today's weekday id: Calendar.DAY_OF_WEEK - 1, 0 for Sunday.
     */
    public int getCurrentWeekday() {
        return weekday(Calendar.getInstance());
    }

    /**
     * The playlist of today's record with start <= now < end, or 0.
     */
    public int getCurrentPlaylistId() {
        Calendar now = Calendar.getInstance();
        int time = secondOfDay(now);
        for (ScheduleRecord r : records) {
            if (r.getWeekdayId() == weekday(now) && seconds(r.getStart()) <= time && time < seconds(r.getEnd())) {
                return r.getPlaylistId();
            }
        }
        return 0;
    }

    /**
     * The record whose start comes next after now, through the week and round to the same day
     * next week; null for an empty schedule.
     */
    public ScheduleRecord getNextScheduleRecord() {
        Calendar now = Calendar.getInstance();
        int time = weekday(now) * DAY + secondOfDay(now);
        ScheduleRecord next = null;
        int nextWait = 0;
        for (ScheduleRecord r : records) {
            int wait = r.getWeekdayId() * DAY + seconds(r.getStart()) - time;
            if (wait <= 0) {
                wait += 7 * DAY;
            }
            if (next == null || wait < nextWait) {
                next = r;
                nextWait = wait;
            }
        }
        return next;
    }

    public int getNextPlaylistId() {
        ScheduleRecord next = getNextScheduleRecord();
        return (next != null) ? next.getPlaylistId() : 0;
    }

    /**
     * Each playlist id of the schedule once, in the order of the file.
     */
    public Integer[] getPlaylistIds() {
        LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
        for (ScheduleRecord r : records) {
            ids.add(r.getPlaylistId());
        }
        return ids.toArray(new Integer[ids.size()]);
    }

    private static int seconds(Time time) {
        return time.toLocalTime().toSecondOfDay();
    }

    private static int weekday(Calendar c) {
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private static int secondOfDay(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }
}
