package trackdatabase.core.scheduling;

import java.sql.Time;

/**
 * One record of the weekly schedule: the playlist played on a weekday (0 Sunday to 6 Saturday)
 * from start until end.
 */
public class ScheduleRecord {

    private int weekdayId;
    private Time start;
    private Time end;
    private int playlistId;

    ScheduleRecord(int weekdayId, Time start, Time end, int playlistId) {
        this.weekdayId = weekdayId;
        this.start = start;
        this.end = end;
        this.playlistId = playlistId;
    }

    public int getWeekdayId() {
        return weekdayId;
    }

    public Time getStart() {
        return start;
    }

    Time getEnd() {
        return end;
    }

    int getPlaylistId() {
        return playlistId;
    }
}
