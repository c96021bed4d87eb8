package com.dallezo.loadsheddingnotifier.push_notifications;

import com.google.gson.Gson;

/**
 * A notification to post at a set time, as the push message of the topic "area-ad" carries it in
 * JSON under these field names. scheduledAt is in epoch milliseconds; logoUrl "" means the logo is
 * the drawable logoResource; settingsTarget is the notification id whose setting a "Settings"
 * action opens (0: no such action); soundUri "" is the channel's sound.
 */
public class ScheduledNotification {
    public long scheduledAt;
    public String logoUrl = "";
    public int logoResource;
    public int notificationId;
    public String channelId = "";
    public String title = "";
    public String message = "";
    public String bigText = "";
    public int smallIcon;
    public int accentColor;
    public String group = "";
    public String actionLabel = "";
    public String actionUrl = "";
    public String tag = "";
    public String soundUri = "";
    public int settingsTarget;

    /** Null when the text is not such a notification. */
    public static ScheduledNotification fromJson(String json) {
        try {
            return new Gson().fromJson(json, ScheduledNotification.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
