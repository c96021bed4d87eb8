package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Applies the notification settings that the push service serves by topic: the preference
 * "notifications_show_area_ads" (default on) subscribes to the "area-ad" topic or unsubscribes.
 */
public class NotificationSettings {
    private final Context context;

    public NotificationSettings(Context context) {
        this.context = context;
    }

    public void apply() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("notifications_show_area_ads", true))
            FirebaseMessaging.getInstance().subscribeToTopic("area-ad");
        else
            FirebaseMessaging.getInstance().unsubscribeFromTopic("area-ad");
    }
}
