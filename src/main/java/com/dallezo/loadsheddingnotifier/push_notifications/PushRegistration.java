package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Keeps this device subscribed to the push topics of the NEW version. The push service subscribes
 * them only when it gets a new token, which an install updated from the OLD version never gets
 * again. The topics are those of LoadSheddingFirebaseMessagingService.subscribeToTopics, except
 * "area-ad", which follows its setting (NotificationSettings). Subscribing again changes nothing.
 */
public class PushRegistration {

    public static void register(Context context) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.subscribeToTopic("twitter_load_shedding_outlook");
        messaging.subscribeToTopic("twitter_load_shedding");
        messaging.subscribeToTopic("twitter_general");
        messaging.subscribeToTopic("outlook2");
        messaging.subscribeToTopic("status2");
        messaging.subscribeToTopic("notice");
        new NotificationSettings(context).apply();
    }
}
