/*
 * Receives Firebase Cloud Messaging callbacks. A new token re-creates the notifier modules and
 * re-subscribes to all seven topics, and each incoming data message is passed with its sender to
 * MessageHandler.
 */
package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class LoadSheddingFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Only constructs the six notifier objects and keeps no reference to them, so anything they
     * set up happens in their constructors.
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
    public void onNewToken(String token) {
        new StringBuilder().append("Refreshed token: ").append(token).toString();

        // initialise the notification modules
        initNotifiers(getApplicationContext());

        // re-subscribe to the FCM topics
        subscribeToTopics();
    }

    /**
     * Each topic subscription is requested separately, and none of the returned tasks is awaited.
     */
    public static void subscribeToTopics(){
        FirebaseMessaging.getInstance().subscribeToTopic("twitter_load_shedding_outlook");
        FirebaseMessaging.getInstance().subscribeToTopic("twitter_load_shedding");
        FirebaseMessaging.getInstance().subscribeToTopic("twitter_general");
        FirebaseMessaging.getInstance().subscribeToTopic("outlook2");
        FirebaseMessaging.getInstance().subscribeToTopic("status2");
        FirebaseMessaging.getInstance().subscribeToTopic("notice");
        FirebaseMessaging.getInstance().subscribeToTopic("area-ad");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        // When getData yields null, the message is not handled at all.
        if (data != null) {

            new StringBuilder().append("FCM Message DATA: ").append(data.toString()).toString();
            // Handle the data notification
            new MessageHandler(getApplicationContext()).handle(from, data);
        }
    }
}
