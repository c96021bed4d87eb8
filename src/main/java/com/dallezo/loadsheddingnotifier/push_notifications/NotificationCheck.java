package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.dallezo.loadsheddingnotifier.R;

/**
 * Tells the user when the app's notifications are switched off (or, from Android 13, not
 * allowed): notices and the other push messages then arrive without a notification.
 */
public class NotificationCheck {

    public static void check(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Toast.makeText(context, R.string.notifications_switched_off, Toast.LENGTH_LONG).show();
        }
    }
}
