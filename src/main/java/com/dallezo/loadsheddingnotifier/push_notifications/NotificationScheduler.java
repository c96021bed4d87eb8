package com.dallezo.loadsheddingnotifier.push_notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.dallezo.loadsheddingnotifier.DatabaseHelper;
import com.dallezo.loadsheddingnotifier.LoadSheddingFilter;
import com.dallezo.loadsheddingnotifier.NotificationSubscriptionJob.NotificationLevel;
import com.dallezo.loadsheddingnotifier.NumberParser;
import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.Tweet;
import com.dallezo.loadsheddingnotifier.tweets.TwitterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the tweet notifications up to date with the stored tweets (DatabaseHelper's Tweets
 * table). Each stored tweet newer than the last one handled gets a notification if the
 * "twitter_notifications" level admits it: NONE none, ALL every tweet, the other levels the
 * load-shedding tweets (LoadSheddingFilter). Like the OLD TwitterNotificationHelper it posts on the twitter
 * channel with id 3, tagged with the tweet id, and a tap opens the tweets screen. The newest stored
 * id is kept in the preference "last_notified_tweet_id".
 */
public class NotificationScheduler {

    private final Context context;

    public NotificationScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void refresh(Context context) {
        new NotificationScheduler(context).notifyNewTweets();
    }

    private void notifyNewTweets() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastNotifiedId = prefs.getLong("last_notified_tweet_id", 0);

        // Read as the tweets screen reads it: a missing, unparsable or unknown value is ALL_LOADSHEDDING.
        NotificationLevel level = NotificationLevel.ALL_LOADSHEDDING;
        int index = NumberParser.parseInt(prefs.getString("twitter_notifications", String.valueOf(level.ordinal())), level.ordinal());
        if (index >= NotificationLevel.NONE.ordinal() && index <= NotificationLevel.ALL.ordinal())
            level = NotificationLevel.values()[index];

        // newest first
        List<Tweet> tweets = new ArrayList<>();
        new DatabaseHelper(context).loadTweets(tweets);

        for (Tweet tweet : tweets) {
            if (tweet.tweetId <= lastNotifiedId)
                break;
            if (level == NotificationLevel.ALL || (level != NotificationLevel.NONE && LoadSheddingFilter.isLoadSheddingText(tweet.text)))
                post(tweet);
        }

        if (!tweets.isEmpty() && tweets.get(0).tweetId > lastNotifiedId)
            prefs.edit().putLong("last_notified_tweet_id", tweets.get(0).tweetId).apply();
    }

    private void post(Tweet tweet) {
        PushNotifications.createChannels(context);

        Intent intent = new Intent(context, TwitterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.twitter_notification_channel_id))
                .setSmallIcon(R.drawable.ic_stat_twitter)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_twitter))
                .setColor(0xff1da1f2)
                .setContentTitle(tweet.author)
                .setContentText(tweet.text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(tweet.text))
                .setWhen(tweet.timestamp)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Long.toString(tweet.tweetId), 3, builder.build());
    }
}
