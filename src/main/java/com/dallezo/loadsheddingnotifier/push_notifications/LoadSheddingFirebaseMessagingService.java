package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class LoadSheddingFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Builds one instance of each notifier module. The instances are not kept here.
     */
    public static void initNotifiers(Context con) {
        new StatusNotifier(con);
        new TwitterNotifier();
        new OutlookNotifier(con);
        new NotificationScheduler(con);
        new NoticeNotifier(con);
        new AreaAdNotifier(con);
    }

    @Override
    public void s(String token) {
        new StringBuilder().append("Refreshed token: ").append(token).toString();

        // initialise the notification modules
        initNotifiers(getApplicationContext());

        // re-subscribe to the FCM topics
        subscribeToTopics();
    }

    /**
     * Called again on every token refresh, so the subscription list stays in one place.
     */
    public static void subscribeToTopics(){
        FirebaseMessaging.n().H("twitter_load_shedding_outlook");
        FirebaseMessaging.n().H("twitter_load_shedding");
        FirebaseMessaging.n().H("twitter_general");
        FirebaseMessaging.n().H("outlook2");
        FirebaseMessaging.n().H("status2");
        FirebaseMessaging.n().H("notice");
        FirebaseMessaging.n().H("area-ad");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.x();
        Map<String, String> data = remoteMessage.v();
        // When the map is null, nothing is passed to MessageHandler.
        if (data != null) {

            new StringBuilder().append("FCM Message DATA: ").append(data.toString()).toString();
            // Handle the data notification
            new MessageHandler(getApplicationContext()).handle(from, data);
        }
    }
}
