package com.dallezo.loadsheddingnotifier;

import java.util.Calendar;

public class WeeklyTimeslot extends Timeslot {

    int hour, duration;

    @Override
    public void setKey(String key) {
        // Key format is "hour,duration". A key without a comma makes substring throw.
        int comma = key.indexOf(",");
        hour = NumberParser.parseInt(key.substring(0, comma), 1);
        duration = NumberParser.parseInt(key.substring(comma + 1), 0);
    }

    /**
     * Moves start one week ahead and sets end to start plus duration minutes. start must already be
     * set.
     */
    @Override
    public boolean compute() {
        start.add(Calendar.DAY_OF_YEAR, 7);
        end = (Calendar)start.clone();
        end.add(Calendar.MINUTE, duration);
        return true;
    }

    @Override
    public String getKey() {
        return Integer.toString(hour) + "," + Integer.toString(duration);
    }

}
