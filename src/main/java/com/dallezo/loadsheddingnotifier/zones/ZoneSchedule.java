package com.dallezo.loadsheddingnotifier.zones;

import com.dallezo.loadsheddingnotifier.ScheduleLoader;
import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.model.QuietTime;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A saved area with its load-shedding slots (loader) for the alert check. providerName names the
 * supplier whose stage the area follows (its municipality: an outlook's stage offsets are given
 * per supplier, status.ScheduleStatus.create).
 */
public class ZoneSchedule {
    public Area area;
    public String name;
    public String providerName;
    public ScheduleLoader loader = new ScheduleLoader();

    /**
     * True while now falls in one of the area's quiet times, when its alerts are posted silently.
     * As the OLD alert job reckons it: days bit 0 is Monday; an end of 00:00 is the next midnight;
     * a start later than the end runs past midnight; both ends are exclusive.
     */
    public boolean isQuietTime(GregorianCalendar now) {
        int day = now.get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0)
            day = 7;
        day -= 1;
        for (QuietTime quietTime : area.quietTimes) {
            if (!quietTime.includesDays(1 << day))
                continue;
            Calendar start = at(now, quietTime.startHour, quietTime.startMinute);
            Calendar end = at(now, quietTime.endHour, quietTime.endMinute);
            if (quietTime.endHour == 0 && quietTime.endMinute == 0)
                end.add(Calendar.DAY_OF_YEAR, 1);
            boolean quiet = start.before(end) ? (now.after(start) && now.before(end)) : (now.after(start) || now.before(end));
            if (quiet)
                return true;
        }
        return false;
    }

    private static Calendar at(Calendar day, int hour, int minute) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }
}
