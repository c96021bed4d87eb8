/*
 * Turns plain field values into one auto-cancelling notification and posts it. An empty string
 * leaves its part out: no group, no custom sound, no link, no tag. An empty big text falls back to
 * the message.
 */
package com.dallezo.loadsheddingnotifier.push_notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.dallezo.loadsheddingnotifier.settings.SettingsActivity;

/** Posts a notification described field by field (a ScheduledNotification's fields). */
public class NotificationPoster {

    /**
     * Each string argument must be non-null, because each is tested with isEmpty. A settingsTarget
     * of 0 means no Settings action.
     */
    public static void post(Context context, int id, String channelId, String title, String message, String bigText,
                            int smallIcon, Bitmap largeIcon, int color, String group, String actionLabel,
                            String actionUrl, String tag, String soundUri, int settingsTarget) {
        PushNotifications.createChannels(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText.isEmpty() ? message : bigText))
                .setAutoCancel(true);
        if (!group.isEmpty())
            builder.setGroup(group);
        if (!soundUri.isEmpty())
            builder.setSound(Uri.parse(soundUri));
        // A tap, or the action, opens the action's link.
        if (!actionUrl.isEmpty()) {
            // Using id as the request code gives each notification id its own pending intent. A
            // repost with the same id updates its link.
            PendingIntent open = PendingIntent.getActivity(context, id, new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(open);
            // Without a label the link is only the tap target. The same pending intent serves both
            // the tap and the action.
            if (!actionLabel.isEmpty())
                builder.addAction(0, actionLabel, open);
        }
        if (settingsTarget != 0) {
            // The extra tells the settings screen which notification id the action came from.
            // Request code settingsTarget keeps one intent per target.
            Intent settings = new Intent(context, SettingsActivity.class).putExtra("CANCEL_NOTIFICATION_ID", settingsTarget);
            builder.addAction(0, "Settings", PendingIntent.getActivity(context, settingsTarget, settings,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With an empty tag the id alone identifies the notification. With a tag, a later post
        // replaces it only when both tag and id match.
        manager.notify(tag.isEmpty() ? null : tag, id, builder.build());
    }
}
