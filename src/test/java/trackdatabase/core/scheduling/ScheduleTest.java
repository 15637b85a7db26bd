/*
 * Writes schedule records for weekdays relative to today with record(), loads them through
 * Schedule.reload, and checks the next record, the current playlist and the playlist ids. The ids
 * come back in file order without repeats. Reloads that fail on a broken or missing file must
 * throw and keep the records loaded before.
 */
package trackdatabase.core.scheduling;

import static jaldarix.Workspace.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.xml.sax.SAXException;

public class ScheduleTest {

    /**
     * Each call resets the workspace; reload reads the file, and the tests call it before any
     * query.
     */
    private Schedule load(String... records) throws Exception {
        reset();
        writeSchedule(records);
        Schedule schedule = new Schedule(new File("conf/schedule.xml"));
        schedule.reload();
        return schedule;
    }

    @Test
    public void nextRecordLaterToday() throws Exception {
        Schedule schedule = load(record(0, "00:00:00", "01:00:00", 3), record(1, "00:00:00", "01:00:00", 2),
                record(0, "23:59:59", "23:59:59", 1));
        // Only the 23:59:59 record is still ahead today, so it beats tomorrow's record and today's
        // earlier one.
        assertEquals(1, schedule.getNextPlaylistId());
        assertEquals("23:59:59", schedule.getNextScheduleRecord().getStart().toString());
        assertArrayEquals(new Integer[] {3, 2, 1}, schedule.getPlaylistIds());
    }

    @Test
    public void nextRecordOnALaterDay() throws Exception {
        Schedule schedule = load(record(0, "00:00:00", "01:00:00", 1), record(3, "00:00:00", "01:00:00", 3),
                record(2, "10:00:00", "11:00:00", 2), record(2, "08:00:00", "09:00:00", 4));
        // Two days ahead, the 08:00 record (playlist 4) wins over 10:00 even though it comes later
        // in the file.
        assertEquals(4, schedule.getNextPlaylistId());
        assertEquals((schedule.getCurrentWeekday() + 2) % 7, schedule.getNextScheduleRecord().getWeekdayId());
    }

    @Test
    public void nextRecordRoundTheWeek() throws Exception {
        Schedule schedule = load(record(0, "00:00:00", "00:00:00", 1), record(0, "00:00:00", "00:00:00", 1));
        // Today's 00:00:00 records have passed, so the next one wraps round to the same weekday
        // next week; the zero-length record gives no current playlist (0).
        assertEquals(schedule.getCurrentWeekday(), schedule.getNextScheduleRecord().getWeekdayId());
        assertArrayEquals(new Integer[] {1}, schedule.getPlaylistIds());
        assertEquals(0, schedule.getCurrentPlaylistId());

        schedule = load();
        // An empty schedule gives no next record and a next playlist id of 0.
        assertNull(schedule.getNextScheduleRecord());
        assertEquals(0, schedule.getNextPlaylistId());
    }

    @Test
    public void reloadFailsOnMissingOrBrokenFileAndKeepsRecords() throws Exception {
        Schedule schedule = load(record(0, "00:00:00", "23:59:59", 1));
        // record() only produces weekdays 0 to 6, so 9 must be rejected with SAXException.
        write("conf/schedule.xml", "<schedule><record weekday=\"9\" start=\"08:00:00\" end=\"09:00:00\" playlist=\"1\"/></schedule>");
        try {
            schedule.reload();
            fail("weekday 9 accepted");
        } catch (SAXException expected) {
        }
        write("conf/schedule.xml", "<schedule><record weekday=\"1\" start=\"8 o'clock\" end=\"09:00:00\" playlist=\"1\"/></schedule>");
        try {
            schedule.reload();
            fail("bad time accepted");
        } catch (SAXException expected) {
        }
        new File("conf/schedule.xml").delete();
        try {
            schedule.reload();
            fail("missing file accepted");
        } catch (FileNotFoundException expected) {
        }
        // After the three failed reloads, the all-day record from the first load still gives
        // current playlist 1.
        assertEquals(1, schedule.getCurrentPlaylistId());
    }
}
