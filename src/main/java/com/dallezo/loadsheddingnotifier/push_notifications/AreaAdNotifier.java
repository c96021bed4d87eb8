package com.dallezo.loadsheddingnotifier.push_notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Topic "area-ad": the data's "notification" is a ScheduledNotification in JSON. It is handed to
 * ScheduledNotificationReceiver by an alarm at its scheduledAt time (at once when that has
 * passed), one pending alarm per notification id.
 */
public class AreaAdNotifier {
    private final Context context;

    public AreaAdNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onMessage(Map<String, String> data) {
        String json = data.get("notification");
        ScheduledNotification notification = ScheduledNotification.fromJson(json);
        if (notification == null)
            return;
        Intent intent = new Intent(context, ScheduledNotificationReceiver.class);
        intent.putExtra(ScheduledNotificationKeys.NOTIFICATION_JSON, json);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.scheduledAt, pendingIntent);
    }
}
