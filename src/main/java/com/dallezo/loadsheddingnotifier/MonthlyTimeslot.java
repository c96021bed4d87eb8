/*
 * Timeslot that recurs on a monthly cycle, keyed by "hour,duration". compute moves start 32 days
 * ahead; computeNextCycle moves it 8 days ahead. Both then set end to start plus duration minutes.
 */
package com.dallezo.loadsheddingnotifier;

import java.util.Calendar;

public class MonthlyTimeslot extends Timeslot {

    int hour, duration;

    /**
     * Key format is "hour,duration", e.g. "6,30". Without a comma, indexOf gives -1 and substring
     * throws.
     */
    @Override
    public void setKey(String key) {
        int comma = key.indexOf(",");
        hour = NumberParser.parseInt(key.substring(0, comma), 1);
        duration = NumberParser.parseInt(key.substring(comma +1), 0);
    }

    @Override
    public boolean compute() {
        // start must already be set, and it is changed in place. Example: start 1 March 18:00 with
        // duration 120 becomes 2 April 18:00, and end becomes 20:00.
        start.add(Calendar.DAY_OF_YEAR, 32);
        end = (Calendar)start.clone();
        end.add(Calendar.MINUTE, duration);
        return true;
    }

    @Override
    public String getKey() {
        return Integer.toString(hour) + "," + Integer.toString(duration);
    }

    public boolean computeNextCycle() {
        // Also changes start in place, so every call moves the slot a further 8 days.
        start.add(Calendar.DAY_OF_YEAR, 8);
        end = (Calendar)start.clone();
        end.add(Calendar.MINUTE, duration);
        return true;
    }
}
