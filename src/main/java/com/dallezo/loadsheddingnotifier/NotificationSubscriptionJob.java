/*
 * Turns the stored notification level preference into Firebase topic subscriptions. Levels are
 * cumulative by enum ordinal: each level subscribes to its own topic and to the topics of every
 * lower level, and unsubscribes from the rest. Example: a stored "2" (ALL_LOADSHEDDING) subscribes
 * to the outlook and load shedding topics and unsubscribes from the general topic. A stored "0"
 * (NONE) unsubscribes from all three.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evernote.android.job.Job;

public class NotificationSubscriptionJob extends Job {

    /**
     * The order of the constants matters. Ordinals are stored in preferences and compared with >=,
     * so reordering them changes what a saved setting means.
     */
    public enum NotificationLevel {
        NONE,                  // No Twitter notifications will be received
        LOADSHEDDING_OUTLOOK,  // Warnings related to potential load shedding
        ALL_LOADSHEDDING,      // All load shedding notifications from the twitter feed
        ALL                    // All notifications from the twitter feed
    };

    public static void scheduleSubscription() {
        // Runs as soon as possible. setUpdateCurrent replaces a pending request with the same tag,
        // so repeated calls collapse into one run.
        new com.evernote.android.job.JobRequest.Builder("NOTIFICATION_SUBSCRIPTION_WORKER")
                .startNow()
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The default is used both when the preference is absent and when the stored value
            // does not parse. It is ordinal 2, stored as the string "2".
            int defaultNotificationSetting = NotificationLevel.ALL_LOADSHEDDING.ordinal();
            int notificationSetting = NumberParser.parseInt(prefs.getString("twitter_notifications", String.valueOf(defaultNotificationSetting)), defaultNotificationSetting);
            // Every topic is set each run, either subscribed or unsubscribed, so lowering the
            // level drops topics that an earlier run had added.
            if (notificationSetting >= NotificationLevel.LOADSHEDDING_OUTLOOK.ordinal()) {
                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("twitter_load_shedding_outlook");
            } else {
                com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("twitter_load_shedding_outlook");
            }
            if (notificationSetting >= NotificationLevel.ALL_LOADSHEDDING.ordinal()) {
                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("twitter_load_shedding");
            } else {
                com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("twitter_load_shedding");
            }
            if (notificationSetting >= NotificationLevel.ALL.ordinal()) {
                com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("twitter_general");
            } else {
                com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic("twitter_general");
            }
        }
        catch (Exception e) {
            // Something went wrong...
            e.printStackTrace();
            Log.e("error", "Something went wrong");
            // A topic call that threw is tried again later.
            return Job.Result.RESCHEDULE;
        }

        // Reached only when no topic call threw.
        return Job.Result.SUCCESS;
    }
}
