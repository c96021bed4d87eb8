/*
 * Robolectric tests that run the tweets screen and its background worker against a local relay
 * server, and check the notices screen. Each test gets a new WorkManager delegate and a temporary
 * copy of the relay's data directory. A test then either writes a tweets.json for the relay to
 * serve, or replaces the relay's get-new-tweets handler so it records the lastTweetId it was asked
 * for and returns a fixed reply. awaitWorker polls the unique work GET_ESKOM_TWEETS_WORKER while
 * idling the main looper, so stored tweets, notifications and list refreshes are in place before
 * the assertions run. The notification level is set through the "twitter_notifications" preference
 * before a run.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dallezo.loadsheddingnotifier.notices.NoticesActivity;
import com.dallezo.loadsheddingnotifier.notices.NoticesRepository;
import com.dallezo.loadsheddingnotifier.tweets.GetEskomTweetsWorker;
import com.dallezo.loadsheddingnotifier.tweets.TwitterActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the NEW tweets screen and its worker (against the replacement server), the notices screen. */
@RunWith(RobolectricTestRunner.class)
public class TweetsAndNoticesTest {
    /**
     * The application context shared by every helper: the WorkManager, database, preferences and
     * notification manager all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only relayAnswers handlers add to this list, so it stays empty in tests that serve
     * tweets.json instead.
     */
    private final List<String> asked = new ArrayList<>();  // lastTweetId of each request the relay got
    private ReplacementServer server;
    /**
     * A temporary copy of the stub data, so rewriting tweets.json never touches the shared stubs.
     */
    private File data;

    @Before
    public void start() throws Exception {
        // each test's application gets its own WorkManager (its statics outlive a test), run as the app runs it
        Configuration configuration = new Configuration.Builder().build();
        // setDelegate replaces the instance that WorkManager.getInstance returns. The executor
        // comes from the configuration, so work runs on background threads; this is why
        // awaitWorker has to poll and sleep rather than finish in one idle.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        data = Files.createTempDirectory("data").toFile();
        // The stubs directory must exist: listFiles returns null for a missing directory, and the
        // loop would then throw.
        for (File f : new File("stubs/replacement/data").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        server = ReplacementServer.start(data);
    }

    @After
    public void stop() throws Exception {
        // Stops the relay that start launched for this test.
        server.stop();
    }

    /** Puts the tweets "id:text" on the relay, made an hour ago, besides one of another account. */
    private void relayTweets(String... tweets) throws Exception {
        // 3600000 ms is one hour, so every served tweet carries the same timestamp, one hour in
        // the past, in local time.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
        // The array always opens with the user-99 entry, so the loop can put a comma before each
        // further entry. The tests expect tweet 50 never to be stored or shown.
        StringBuilder json = new StringBuilder("[{\"userid\": 99, \"tweetid\": 50, \"createdat\": \"" + time + "\", \"tweettext\": \"#PowerAlert elsewhere\"}");
        for (String tweet : tweets) {
            // The split limit of 2 keeps later colons in the text. For example, "11:LOAD SHEDDING:
            // Stage 2 from 16:00" gives id "11" and text "LOAD SHEDDING: Stage 2 from 16:00". The
            // text is inserted without JSON escaping.
            String[] idText = tweet.split(":", 2);
            json.append(String.format(",{\"userid\": 466420346, \"tweetid\": %s, \"createdat\": \"%s\", \"tweettext\": \"%s\"}", idText[0], time, idText[1]));
        }
        Files.write(new File(data, "tweets.json").toPath(), json.append("]").toString().getBytes());
    }

    /** The relay answers every request with this status and body, and notes what it was asked. */
    private void relayAnswers(int status, String body) {
        // Replaces the relay's reply for this path until the next call. Every request's
        // lastTweetId query value is appended to asked.
        server.handle("/get-new-tweets.php", (query, dir) -> {
            asked.add(query.get("lastTweetId"));
            return new ReplacementServer.Response(status, "application/json", body);
        });
    }

    /** Waits for the tweets worker that the screen (or a test) queued, then delivers its broadcast. */
    private WorkInfo.State awaitWorker() throws Exception {
        // Up to 1000 rounds with a 20 ms sleep, about 20 seconds in all, before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("GET_ESKOM_TWEETS_WORKER").get();
            // An empty list means nothing has been queued yet. Only the first WorkInfo of the
            // unique work is checked.
            if (!work.isEmpty() && work.get(0).getState().isFinished()) {
                // A second idle delivers whatever the finished worker posted to the main thread,
                // so the screen's list has refreshed before the state is returned.
                shadowOf(Looper.getMainLooper()).idle();
                return work.get(0).getState();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the tweets worker did not finish");
    }

    private WorkInfo.State runWorker() throws Exception {
        // Queues the worker directly, without a screen, then waits for it the same way.
        GetEskomTweetsWorker.enqueue(WorkManager.getInstance(app));
        return awaitWorker();
    }

    private static List<Long> shown(ListView list) {
        List<Long> ids = new ArrayList<>();
        // Reads the adapter in display order, so a filtered list yields only the rows the switch
        // lets through.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Tweet) list.getAdapter().getItem(i)).tweetId);
        return ids;
    }

    private List<Long> stored() {
        List<Tweet> tweets = new ArrayList<>();
        // Reads the database directly, independent of any screen. The assertions expect the newest
        // id first.
        new DatabaseHelper(app).loadTweets(tweets);
        List<Long> ids = new ArrayList<>();
        for (Tweet tweet : tweets) ids.add(tweet.tweetId);
        return ids;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void level(String level) {
        // commit, unlike apply, writes synchronously, so the worker or screen started next reads
        // the new level. The tests use "0" for none and "3" for all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("twitter_notifications", level).commit();
    }

    @Test
    public void screenQueuesWorkerThatStoresAndNotifiesThenListsTweetsAndItsSwitchFilters() throws Exception {
        relayTweets("11:LOAD SHEDDING: Stage 2 from 16:00", "12:Eskom announces its results", "13:#PowerAlert Stage 4 tonight");
        // setup runs create, start and resume. With no stored tweets, the screen queues the worker
        // itself.
        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class).setup().get();  // nothing stored: onResume queues the worker

        assertEquals(WorkInfo.State.SUCCEEDED, awaitWorker());
        // Tweet 50 from user 99 is not stored; the three relay tweets come back newest first.
        assertEquals(Arrays.asList(13L, 12L, 11L), stored());
        ListView list = activity.findViewById(R.id.list1);
        SwitchCompat loadSheddingOnly = activity.findViewById(R.id.switch_show_loadshedding_tweet);
        assertTrue(loadSheddingOnly.isChecked());
        // With the switch on, 12 ("Eskom announces its results") is hidden and 13 and 11 stay.
        assertEquals(Arrays.asList(13L, 11L), shown(list));
        // Row 0 holds the newest tweet.
        assertEquals("#PowerAlert Stage 4 tonight", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textTweetText)).getText().toString());
        loadSheddingOnly.setChecked(false);
        assertEquals(Arrays.asList(13L, 12L, 11L), shown(list));
        loadSheddingOnly.setChecked(true);
        assertEquals(Arrays.asList(13L, 11L), shown(list));

        // by default the load-shedding tweets are notified; a tap opens the tweets screen
        assertEquals(2, notifications().size());
        // Notifications are tagged with the tweet id and posted with id 3.
        Notification n = notifications().getNotification("13", 3);
        assertEquals("#PowerAlert Stage 4 tonight", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent's saved component shows where a tap leads.
        assertEquals(TwitterActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void workerAsksForTweetsAfterNewestStoredAndNotifiesNewOnesAsLevelSays() throws Exception {
        // Level "3" notifies every new tweet, so both 21 and 22 are posted.
        level("3");  // all tweets
        relayAnswers(200, "[{\"tweetid\": 21, \"createdat\": \"2026-12-16 10:00:00\", \"tweettext\": \"Eskom announces its results\"},"
                + "{\"tweetid\": 22, \"createdat\": \"2026-12-16 11:00:00\", \"tweettext\": \"#loadshedding suspended\"}]");
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        assertEquals(2, notifications().size());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();  // the user dismisses them

        // Tweet 23 mentions load shedding, but at level 3 it would be notified anyway.
        relayAnswers(200, "[{\"tweetid\": 23, \"createdat\": \"2026-12-16 12:00:00\", \"tweettext\": \"Stage 2 load shedding tonight\"}]");
        runWorker();
        // The first run had nothing stored and asked from "1". The second asked from "22", the
        // newest id stored by then.
        assertEquals(Arrays.asList("1", "22"), asked);  // none stored yet: from id 1
        // The first two were cancelled, so only 23 is showing.
        assertEquals(1, notifications().size());  // only the new one
        assertTrue(notifications().getNotification("23", 3) != null);

        level("0");  // none
        relayAnswers(200, "[{\"tweetid\": 24, \"createdat\": \"2026-12-16 13:00:00\", \"tweettext\": \"#PowerAlert Stage 6\"}]");
        runWorker();
        // Tweet 24 is stored even though level "0" posts nothing, and the count below stays at the
        // one left from tweet 23.
        assertEquals(Arrays.asList(24L, 23L, 22L, 21L), stored());
        assertEquals(1, notifications().size());
    }

    @Test
    public void relayErrorStoresNothingAndUnreadableReplyFailsTheRun() throws Exception {
        relayAnswers(500, "[{\"tweetid\": 31, \"createdat\": \"2026-12-16 10:00:00\", \"tweettext\": \"#loadshedding\"}]");
        // A 500 reply still lets the run succeed, but its body is not stored.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker());
        assertEquals(0, stored().size());

        relayAnswers(200, "[{\"tweetid\": 31, \"createdat\": \"yesterday\", \"tweettext\": \"#loadshedding\"}]");
        // The date "yesterday" cannot be parsed, so the run fails; nothing is stored and nothing
        // is notified.
        assertEquals(WorkInfo.State.FAILED, runWorker());
        assertEquals(0, stored().size());
        assertEquals(0, notifications().size());
    }

    @Test
    public void levelAllStartsUnfilteredAndFreshNewestTweetQueuesNoFetch() throws Exception {
        level("3");
        DatabaseHelper db = new DatabaseHelper(app);
        // 5 * 3600000 ms is five hours ago for 41, and 10 * 60000 ms is ten minutes ago for 42.
        db.insertTweet(new Tweet(41, new Date(System.currentTimeMillis() - 5 * 3600000), "Eskom_SA", "#PowerAlert Stage 2"));
        db.insertTweet(new Tweet(42, new Date(System.currentTimeMillis() - 10 * 60000), "Eskom_SA", "Eskom announces its results"));
        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class).setup().get();

        // At level "3" the switch starts unchecked, so 42, which has no load-shedding words, is
        // listed too.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_show_loadshedding_tweet)).isChecked());
        assertEquals(Arrays.asList(42L, 41L), shown(activity.findViewById(R.id.list1)));
        // The newest stored tweet is only ten minutes old, so the screen queues no fetch and the
        // unique work has no entries.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("GET_ESKOM_TWEETS_WORKER").get().isEmpty());
    }

    @Test
    public void noticeReceivedIsListedOnTheNoticesScreen() throws Exception {
        NoticesActivity activity = Robolectric.buildActivity(NoticesActivity.class).setup().get();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("notice"));  // registered on resume
        RecyclerView list = activity.findViewById(R.id.lstNotices);
        // The repository is a singleton, so notices from earlier use may already be listed; the
        // check compares against this count.
        int before = list.getAdapter().getItemCount();

        Map<String, String> message = new HashMap<>();
        message.put("title", "Maintenance in Soweto");
        message.put("message", "Power off on Saturday from 08:00 to 14:00.");
        NoticesRepository.getInstance().receive(message);  // as the push service hands a message of the topic "notice"
        // Idling delivers the repository's update to the list on the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before + 1, list.getAdapter().getItemCount());
        // The RecyclerView creates child views only after measure and layout. Child 0 then shows
        // the received notice, so new notices appear at the top.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        assertEquals("Maintenance in Soweto", ((TextView) list.getChildAt(0).findViewById(R.id.textNoticeTitle)).getText().toString());
        assertEquals("Power off on Saturday from 08:00 to 14:00.", ((TextView) list.getChildAt(0).findViewById(R.id.textNoticeMessage)).getText().toString());
    }
}
