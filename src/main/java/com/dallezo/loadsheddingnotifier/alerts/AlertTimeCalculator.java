package com.dallezo.loadsheddingnotifier.alerts;

import com.dallezo.loadsheddingnotifier.status.ScheduleStatus;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Works out the time an alert names: its slot's start. */
public class AlertTimeCalculator {

    public static AlertTimes calculate(GregorianCalendar now, Alert alert, ScheduleStatus status, boolean slotStart) {
        AlertTimes times = new AlertTimes();
        times.time = (Calendar) alert.start.clone();
        return times;
    }
}
