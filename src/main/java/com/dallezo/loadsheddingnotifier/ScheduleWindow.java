/*
 * Holds a start/end Calendar pair, both created at the current time, with a validity flag and an
 * integer range parsed from "a,b" text.
 */
package com.dallezo.loadsheddingnotifier;

import java.util.Calendar;

public class ScheduleWindow {
    public boolean valid = false;
    public Calendar start = Calendar.getInstance();
    public Calendar end = Calendar.getInstance();

    int rangeStart = 0;
    int rangeEnd = 0;

    public void parseRange(String text)
    {
        // Text without a comma makes indexOf return -1, and substring(0, -1) then throws.
        int comma = text.indexOf(",");
        rangeStart = NumberParser.parse(text.substring(0, comma), 0);
        rangeEnd = NumberParser.parse(text.substring(comma + 1), 0);
    }
}
