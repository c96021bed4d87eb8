package com.dallezo.loadsheddingnotifier.model;

import java.io.Serializable;

/**
 * A time of the week in which an area's alerts stay silent. days has bit 0 for Monday up to bit 6
 * for Sunday. Two quiet times with the same days and times are equal, so a copy sent to another
 * screen and back is still found in the area's list.
 */
public class QuietTime implements Serializable {
    public int days = 0;
    public int startHour = 0;
    public int startMinute = 0;
    public int endHour = 0;
    public int endMinute = 0;

    public String formatTimeRange() {
        // Zero-pads each field, so 7:05 to 9:30 gives "07:05 - 09:30".
        return String.format("%02d:%02d - %02d:%02d", startHour, startMinute, endHour, endMinute);
    }

    /**
     * True only when every bit of dayMask is set in days. Days 0b0101 with mask 0b0001 is
     * true, with 0b0011 false, and mask 0 is always true.
     */
    public boolean includesDays(int dayMask) {
        return (days & dayMask) == dayMask;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof QuietTime))
            return false;
        QuietTime other = (QuietTime) obj;
        return days == other.days && startHour == other.startHour && startMinute == other.startMinute
                && endHour == other.endHour && endMinute == other.endMinute;
    }

    @Override
    public int hashCode() {
        return (((days * 31 + startHour) * 31 + startMinute) * 31 + endHour) * 31 + endMinute;
    }
}
