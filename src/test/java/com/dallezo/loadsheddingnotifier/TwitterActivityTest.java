/*
 * Robolectric tests of the tweets path, opened from the launcher as from a tapped notification,
 * using the relay server and job runner from StatusJobTest. tweet() appends an entry to one
 * growing JSON array and rewrites tweets.json each time, so the relay serves every tweet added so
 * far in the test, each stamped age milliseconds before the moment it was added. After the jobs
 * run, the tests check the list count under the load-shedding switch and which tweets were
 * notified, looked up by tweet id with notification id 3.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.dallezo.loadsheddingnotifier.StatusJobTest.notifications;
import static com.dallezo.loadsheddingnotifier.StatusJobTest.runJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {
    /**
     * JUnit creates a new instance for each test, so the array starts empty every time.
     */
    private final StringBuilder tweets = new StringBuilder();
    /**
     * The default age is one hour; a test may change it before a call to backdate that one tweet.
     */
    private long age = 3600000;

    private void tweet(File data, long user, long id, String text) throws Exception {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - age));
        // A comma is placed only between entries, never before the first.
        tweets.append(tweets.length() == 0 ? "" : ",").append(String.format(
                "{\"userid\": %d, \"tweetid\": %d, \"createdat\": \"%s\", \"tweettext\": \"%s\"}", user, id, time, text));
        Files.write(new File(data, "tweets.json").toPath(), ("[" + tweets + "]").getBytes());
    }

    @After
    public void stop() throws Exception {
        // Stops the server that StatusJobTest.serve started in the test.
        StatusJobTest.server.stop();
    }

    @Test
    public void relayTweetsReachTheListWhoseSwitchKeepsLoadSheddingOnes() throws Exception {
        File data = StatusJobTest.serve();
        tweet(data, 466420346, 12, "LOAD SHEDDING: Stage 2 from 16:00");
        tweet(data, 466420346, 11, "#Load_Shedding suspended");
        tweet(data, 466420346, 13, "Eskom announces its results");
        tweet(data, 99, 14, "#PowerAlert from another account");
        ActivityController<MainActivity> launcher =  // as from a tapped tweet notification
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("notificationType", "twitter")).setup();
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class, started).setup().get();  // onCreate starts TweetsJob

        assertTrue(runJobs().contains("GET_ESKOM_TWEETS_WORKER=SUCCESS"));
        ListView list = activity.findViewById(R.id.list1);
        SwitchCompat loadSheddingOnly = activity.findViewById(R.id.switch_show_loadshedding_tweet);
        assertTrue(loadSheddingOnly.isChecked());
        // Of the user-466420346 tweets, 12 and 11 pass the switch and 13 does not. Tweet 14, from
        // user 99, is never listed.
        assertEquals(2, list.getAdapter().getCount());
        loadSheddingOnly.setChecked(false);
        assertEquals(3, list.getAdapter().getCount());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tweets 12 and 11 were notified and 13 was not.
        assertNotNull(shadowOf(notifications).getNotification("12", 3));  // the default level notifies load-shedding tweets
        assertEquals("#Load_Shedding suspended", shadowOf(shadowOf(notifications).getNotification("11", 3)).getContentText());
        assertNull(shadowOf(notifications).getNotification("13", 3));

        // "0" turns notifications off before the next fetch.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("twitter_notifications", "0").commit();  // NONE
        tweet(data, 466420346, 15, "#PowerAlert Stage 4 tonight");  // the next fetch asks only for tweets after id 13
        TweetsJob.runTweetsJobNow();
        runJobs();
        // With the switch off, the list holds 11, 12, 13 and 15.
        assertEquals(4, list.getAdapter().getCount());
        assertNull(shadowOf(notifications).getNotification("15", 3));
        // Row 0 is the newest tweet, 15; its author shows as the account name.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("#PowerAlert Stage 4 tonight", ((TextView) row.findViewById(R.id.textTweetText)).getText().toString());
        assertEquals("Eskom_SA", ((TextView) row.findViewById(R.id.textTweetAuthor)).getText().toString());
        loadSheddingOnly.setChecked(true);
        // Switching back on hides 13, leaving 15, 12 and 11.
        assertEquals(3, list.getAdapter().getCount());

        launcher.pause().resume();  // back on the launcher, which does not open the tweets again
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void onlyTweetsTheListKeepsAreNotified() throws Exception {
        File data = StatusJobTest.serve();
        // 9 * 24 * 3600000 ms is 777,600,000 ms, that is nine days. The L suffix makes the product
        // a long.
        age = 9 * 24 * 3600000L;
        tweet(data, 466420346, 21, "LOAD SHEDDING: Stage 2 from 16:00");
        age = 3600000;
        tweet(data, 466420346, 22, "#PowerAlert Stage 4 tonight");
        TweetsJob.runTweetsJobNow();
        runJobs();
        assertNull(notifications().getNotification("21", 3));  // 9 days old: the list drops it
        assertNotNull(notifications().getNotification("22", 3));
    }
}
