package com.dallezo.loadsheddingnotifier;

import java.util.Calendar;

/**
 * Recurring alert whose key is "day,minuteOffset".
 */
public class MonthlyAlert extends Timeslot {

    int day;
    int minuteOffset;

    @Override
    public void setKey(String key)
    {
        // The key must contain a comma, otherwise substring throws.
        final int comma = key.indexOf(",");
        day = NumberParser.parse(key.substring(0, comma), 1);
        minuteOffset = NumberParser.parse(key.substring(comma + 1), 0);
    }

    @Override
    public boolean compute()
    {
        // setup this alert's start time and end time
        // e.g. an alert set for every 11th day of the month with a 12 hour offset from the start time

        int now = start.get(Calendar.DAY_OF_MONTH);
        // Moving to day 1 before adding months keeps Calendar from clamping, for example January
        // 31 plus one month becoming February 28.
        start.set(Calendar.DAY_OF_MONTH, 1);

        // search for next date that falls in normal month progression (e.g. for the 31st day, the next appropriate month in the loop is one that has a 31st day)
        while (true) {
            start.add(Calendar.MONTH, 1);

            // Months too short for the day are skipped. From January 31 the loop passes February
            // and stops at March, giving March 31.
            if (start.getActualMaximum(Calendar.DAY_OF_MONTH) >= now)
                break;
        }

        start.set(Calendar.DAY_OF_MONTH, now);

        // Cloned so adding the offset moves end without moving start.
        end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, minuteOffset);

        return true;
    }

    @Override
    public String getKey()
    {
        return Integer.toString(day) + "," + Integer.toString(minuteOffset);
    }
}
