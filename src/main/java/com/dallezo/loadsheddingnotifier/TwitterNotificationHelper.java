package com.dallezo.loadsheddingnotifier;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;

public class TwitterNotificationHelper {
    Context context;

    public TwitterNotificationHelper(Context context) {
        super();
        this.context = context;
        createChannel();
    }

    private void createChannel() {
        // Channels exist only from API 26. Creating a channel that already exists has no effect,
        // so each new helper can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationManager mNotificationManager =
                    context.getSystemService(NotificationManager.class);
            String NOTIFICATION_CHANNEL_ID = context.getString(R.string.twitter_notification_channel_id);
            CharSequence name = context.getString(R.string.twitter_notification_channel_name);
            String description = context.getString(R.string.twitter_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Display a notification about twitter status.
     * @param id id number for the notification.
     * @param title title of the notification displayed to users.
     * @param vibrate vibrate if true.
     * @param tone tone played if not empty.
     */
    public void showNotification(long id, String title, String text, boolean vibrate, String tone) {
        Intent intent = new Intent(context, TwitterActivity.class);
        // CLEAR_TOP closes activities above an existing TwitterActivity. Every notification uses
        // request code 0, so they share one intent, which any of them can send.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // set up notification action
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        // create notification
        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.twitter_notification_channel_id);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_twitter);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_twitter)
                .setLargeIcon(largeIcon)
                .setColor(0xff1da1f2)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        long[] pattern = null;
        // The pattern in milliseconds is: wait 200, vibrate 200, wait 200, vibrate 200, wait 1000.
        // Without vibrate, a null pattern sets none.
        if (vibrate) {
            pattern = new long[5];
            pattern[0] = 200;
            pattern[1] = 200;
            pattern[2] = 200;
            pattern[3] = 200;
            pattern[4] = 1000;
        }
        builder.setVibrate(pattern);

        // tone must not be null. An empty string keeps the default sound.
        if (tone.length()>0)
            builder.setSound(Uri.parse(tone));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The numeric id is always 3 and the tag is the id as text. Posting again with the same id
        // replaces the earlier notification.
        notificationManager.notify(Long.toString(id), 3, builder.build());
    }
}
