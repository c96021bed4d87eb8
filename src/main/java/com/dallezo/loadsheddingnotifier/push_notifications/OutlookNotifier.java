package com.dallezo.loadsheddingnotifier.push_notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.outlook.GetOutlookWorker;

import java.util.Map;

import display.StatusDisplay;
import util.ServiceRegistry;

/**
 * Topic "outlook2": a new outlook. Registers the status display the outlook worker looks up,
 * posts the message's "title" and "message" as the outlook notification (id 4, when
 * "notifications_show_outlook" is on) and queues the outlook worker, which fetches the outlook.
 */
public class OutlookNotifier {
    private final Context context;

    public OutlookNotifier(Context context) {
        this.context = context.getApplicationContext();
        ServiceRegistry.register(StatusDisplay.class.getCanonicalName(), new StatusDisplay());
    }

    public void onMessage(Map<String, String> data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String title = data.get("title");
        if (title != null && !title.isEmpty() && prefs.getBoolean("notifications_show_outlook", true)) {
            PushNotifications.createChannels(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.outlook_notification_channel_id))
                    .setSmallIcon(R.drawable.ic_early_warning)
                    .setContentTitle(title)
                    .setContentText(data.get("message"))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("message")))
                    .setAutoCancel(true);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(4, builder.build());
        }
        GetOutlookWorker.scheduleOutlookWork(WorkManager.getInstance(context));
    }
}
