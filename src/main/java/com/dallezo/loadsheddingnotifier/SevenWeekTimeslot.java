/*
 * Timeslot that recurs every seven weeks, keyed by "hour,minute,duration", for example "6,0,120".
 * compute moves start 49 days ahead and sets end to start plus duration minutes.
 */
package com.dallezo.loadsheddingnotifier;

import java.util.Calendar;

public class SevenWeekTimeslot extends Timeslot {

    int hour, minute, duration;

    @Override
    public void setKey(String key) {
        // The key needs two commas. With one missing, indexOf gives -1 and substring throws.
        int comma = key.indexOf(",");
        hour = NumberParser.parseInt(key.substring(0, comma), 1);
        key = key.substring(comma + 1);
        comma = key.indexOf(",");
        minute = NumberParser.parseInt(key.substring(0, comma), 1);
        duration = NumberParser.parseInt(key.substring(comma + 1), 0);
    }

    @Override
    public boolean compute() {
        // start must already be set. Example: start 1 January 06:00 with duration 120 becomes 19
        // February 06:00, ending at 08:00.
        start.add(Calendar.DAY_OF_YEAR, 49);
        end = (Calendar)start.clone();
        end.add(Calendar.MINUTE, duration);
        return true;
    }

    @Override
    public String getKey() {
        return Integer.toString(hour) + "," + Integer.toString(minute) + "," + Integer.toString(duration);
    }
}
