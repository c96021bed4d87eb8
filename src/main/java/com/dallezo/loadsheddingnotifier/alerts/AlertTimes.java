package com.dallezo.loadsheddingnotifier.alerts;

import java.util.Calendar;

/** When an alert's slot begins (as the notification words it, "scheduled at HH:MM"). */
public class AlertTimes {
    public Calendar time;
}
