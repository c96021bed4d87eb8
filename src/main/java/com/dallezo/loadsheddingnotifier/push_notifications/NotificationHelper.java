/*
 * Builds and posts the one status notification from a stage and the text that buildDescription
 * gives for it. The three tables below are read with the same clamped index. Channels are created
 * first. Because every post uses the same id, each call replaces the notification shown before.
 */
package com.dallezo.loadsheddingnotifier.push_notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.status.LoadSheddingStatus;
import com.dallezo.loadsheddingnotifier.schedule_page.MainActivity;

/**
 * The status notification of the NEW version (the OLD LoadSheddingNotification's job): id 1 on
 * the status channel, icon and colour by stage (0 = not load shedding, 1 to 8 the stage, -1
 * unknown), a tap opens the NEW main screen.
 */
public class NotificationHelper {
    /**
     * Parallel tables: entry k belongs to stage k, so all three must keep five entries in the same
     * order, or one index would pick a mismatched icon or colour.
     */
    private static final int[] SMALL_ICONS = {R.drawable.ic_stat_none, R.drawable.ic_stat_stage1, R.drawable.ic_stat_stage2, R.drawable.ic_stat_stage3, R.drawable.ic_stat_stage4};
    private static final int[] LARGE_ICONS = {R.drawable.ic_status_none, R.drawable.ic_status_stage1, R.drawable.ic_status_stage2, R.drawable.ic_status_stage3, R.drawable.ic_status_stage4};
    private static final int[] COLORS = {0xff10a010, 0xffeda02f, 0xffa01010, 0xff4a4a4a, 0xff000000};

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /** "Not load shedding", "Stage N" or "Unknown" (LoadSheddingStatus.describe). */
    public String buildDescription(SharedPreferences prefs, int stage) {
        // prefs is not read; the text depends on the stage alone.
        return LoadSheddingStatus.describe(stage);
    }

    public void show(int stage, String description) {
        // On Android 8 and later a notification needs its channel to exist, so channels are
        // created before building.
        PushNotifications.createChannels(context);
        // Clamps to 0..4 so every stage reads an existing entry: stage -1 gives max(0, -1) = 0,
        // and stage 6 gives min(6, 4) = 4.
        int i = Math.max(0, Math.min(stage, SMALL_ICONS.length - 1));
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent for every status
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An unknown stage (below 0) takes the first entry's icons but the colour 0xff000000, not
        // COLORS[0].
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.status_notification_channel_id))
                .setSmallIcon(SMALL_ICONS[i])
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), LARGE_ICONS[i]))
                .setColor(stage < 0 ? 0xff000000 : COLORS[i])
                .setContentTitle("Load shedding status")
                .setContentText(description)
                .setSubText("Load shedding status changed to " + description)
                .setContentIntent(contentIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
    }
}
