package com.dallezo.loadsheddingnotifier.push_notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.dallezo.loadsheddingnotifier.AlertType;
import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.schedule_page.MainActivity;

/**
 * The area alert notifications of the NEW version (the OLD AlertNotifier's job, with its icons and
 * colours): one per area, id 1000 + the area's index (the settings screen maps ids from 1000 to the
 * alerts setting), on the area alert channel. quiet (the area is in one of its quiet times) posts
 * it silently, as the OLD job's quiet flag does.
 */
public class PushNotifier {
    private final Context context;

    public PushNotifier(Context context) {
        this.context = context;
    }

    public void cancel(int zone) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1000 + zone);
    }

    public void show(AlertType type, int zone, String zoneName, String message, boolean quiet) {
        int smallIcon;
        int color;
        if (type == AlertType.ALARM) {
            smallIcon = R.drawable.ic_alarm;
            color = 0xffa01010;
        } else if (type == AlertType.WARNING) {
            smallIcon = R.drawable.ic_alert_warning;
            color = 0xffeda02f;
        } else {
            smallIcon = R.drawable.ic_alert_early_warning;
            color = 0xffeed044;
        }
        PushNotifications.createChannels(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1000 + zone, new Intent(context, MainActivity.class).putExtra("AREA_INDEX", zone),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.area_alert_notification_channel_id))
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_alert))
                .setColor(color)
                .setContentTitle(zoneName + " load shedding alert")
                .setContentText(message)
                .setSubText(zoneName + ": " + message)
                .setSilent(quiet)
                .setContentIntent(contentIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1000 + zone, builder.build());
    }
}
