package com.dallezo.loadsheddingnotifier.push_notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dallezo.loadsheddingnotifier.R;

/**
 * The notification channels of the NEW version, one per kind of notification that the settings
 * screen lets the user tune (the channel ids are the settings screen's R.string ids).
 */
public class PushNotifications {

    /** Creates the channels (from Android 8); creating an existing channel again changes nothing. */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        createChannel(context, manager, R.string.status_notification_channel_id, "Load shedding status",
                "Changes of Eskom's load shedding stage");
        createChannel(context, manager, R.string.area_alert_notification_channel_id, "Area alerts",
                "Load shedding coming up in your areas");
        createChannel(context, manager, R.string.outlook_notification_channel_id, "Outlook",
                "Load shedding outlooks and news");
        createChannel(context, manager, R.string.twitter_notification_channel_id, "Eskom tweets",
                "Tweets from Eskom about load shedding");
        createChannel(context, manager, R.string.area_notice_notification_channel_id, "Area notices",
                "Notices about your areas");
    }

    private static void createChannel(Context context, NotificationManager manager, int id, String name,
                                      String description) {
        NotificationChannel channel = new NotificationChannel(context.getString(id), name,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        manager.createNotificationChannel(channel);
    }
}
