package com.dallezo.loadsheddingnotifier.push_notifications;

/** The extras of the intent that hands a scheduled notification to ScheduledNotificationReceiver. */
public class ScheduledNotificationKeys {
    /** The notification, a ScheduledNotification in JSON. */
    public static final String NOTIFICATION_JSON = "NOTIFICATION_JSON";
}
