/*
 * Builds, posts and cancels status-bar notifications on a single app channel. The constructor
 * registers that channel on API 26 and later, so an instance should exist before anything is
 * posted. showNotification and showNotificationForZone fill in defaults and forward to
 * showTaggedNotification. That method gets a builder from buildNotification, attaches a
 * PendingIntent that opens MainActivity, and hands the result to postNotification. All methods
 * reach the system through the Context given at construction.
 */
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
import android.util.Log;

public class NotificationHelper  {
    Context context;
    /**
     * createNotificationChannel runs on every construction; registering a channel again under an
     * existing id does not create a second channel.
     */
    NotificationHelper(Context context) {
        this.context = context;
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            // The id comes from the same string resource that buildNotification uses, which ties
            // every notification built here to this channel.
            String id = context.getString(R.string.default_notification_channel_id);
            CharSequence name = context.getString(R.string.default_notification_channel_name);
            String description = context.getString(R.string.default_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected NotificationCompat.Builder buildNotification(String title, String message
            , String subText, int smallIcon, int largeIcon
            , int color, boolean vibrate, String notificationSound, boolean silent) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context
                , context.getString(R.string.default_notification_channel_id))
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(subText);
        mBuilder.setSmallIcon(smallIcon);

        Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(),
                largeIcon);
        mBuilder.setLargeIcon(largeIconBitmap);

        mBuilder.setColor(color);

        // The pattern is a delay, then alternating on and off times in milliseconds; silent
        // overrides vibrate.
        mBuilder.setVibrate(vibrate && !silent ? new long[]{200, 200, 200, 200, 1000} : null);
        // notificationSound must not be null because its length is read. An empty string sets no
        // sound here; a non-empty one is parsed as a Uri.
        if (notificationSound.length() > 0 && !silent)
            mBuilder.setSound(Uri.parse(notificationSound));
        mBuilder.setSilent(silent);  // from API 26 the channel sounds unless the notification itself is silent

        return mBuilder;
    }

    protected void cancelNotification(int notificationId) {
        NotificationManager mNotificationManager;

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // cancel(id) removes only the notification posted with this id and a null tag, so
        // notifications posted with a non-null tag through showTaggedNotification stay.
        mNotificationManager.cancel(notificationId);
    }

    protected void showNotification(int notificationId, String title, String message
            , String subText, int smallIcon, int largeIcon
            , int color, boolean vibrate, String notificationSound) {

        // Posts with chosenZoneId -1 and silent false, so a tap opens MainActivity without a
        // ZONE_ID extra.
        showNotificationForZone(notificationId, title, message,
                subText, smallIcon, largeIcon, color,
                vibrate, notificationSound, -1, false);
    }

    protected void showNotificationForZone(int notificationId, String title, String message
            , String subText, int smallIcon, int largeIcon
            , int color, boolean vibrate, String notificationSound, int chosenZoneId, boolean silent) {

        // A null tag identifies the notification by notificationId alone, which is the same key
        // cancelNotification uses.
        showTaggedNotification(null, notificationId, title, message
                , subText, smallIcon, largeIcon, color
                , vibrate, notificationSound, chosenZoneId, silent);
    }

    protected void postNotification(String tag, int id, NotificationCompat.Builder builder) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The system keys a notification by tag and id together, so posting again with the same
        // pair replaces the earlier notification.
        if (mNotificationManager != null)
            mNotificationManager.notify(tag, id, builder.build());
    }

    protected void showTaggedNotification(String tag, int notificationId, String title, String message
            , String subText, int smallIcon, int largeIcon
            , int color, boolean vibrate, String notificationSound, int chosenZoneId, boolean silent) {

        Log.d("notification", "showNotification: " + message + " - silent: " + (silent ? "true" : "false"));

        NotificationCompat.Builder builder = buildNotification(title, message, subText
                , smallIcon, largeIcon, color, vibrate, notificationSound, silent);

        Intent resultIntent = new Intent(context, MainActivity.class);

        // Only positive zone ids are attached; 0 and -1 open MainActivity with no ZONE_ID extra.
        if (chosenZoneId > 0) {
            resultIntent.putExtra("ZONE_ID", chosenZoneId);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d("loadsheddingservice", "ZoneID: " + chosenZoneId);
        }

        // Using the notification id as the request code gives each zone its own PendingIntent.
        // FLAG_UPDATE_CURRENT makes a later notification overwrite that zone's extras.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        notificationId,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        builder.setContentIntent(resultPendingIntent);

        postNotification(tag, notificationId, builder);
    }
}
