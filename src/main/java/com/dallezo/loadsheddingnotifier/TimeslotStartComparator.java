/*
 * Orders Timeslots by start time, earliest first. It is a raw Comparator, so every element must be
 * a Timeslot with start set.
 */
package com.dallezo.loadsheddingnotifier;

import java.util.Comparator;

public class TimeslotStartComparator implements Comparator {

    public int compareStart(Timeslot ts1, Timeslot ts2) {
        return ts1.start.compareTo(ts2.start);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStart((Timeslot)o1, (Timeslot)o2);
    }
}
