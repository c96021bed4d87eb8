/*
 * Checks that choices on the settings screen decide which messaging topics the subscription job
 * keeps and when the status job next runs. choose taps a preference row and then an entry of its
 * dialog; topicsAfterJob schedules the subscription job, runs it through StatusJobTest.runJobs and
 * reads the topics back from FirebaseMessaging. The status part borrows StatusJobTest's server and
 * stops it itself.
 */
package com.dallezo.loadsheddingnotifier;

import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.evernote.android.job.JobManager;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static com.dallezo.loadsheddingnotifier.StatusJobTest.prefs;
import static com.dallezo.loadsheddingnotifier.StatusJobTest.runJobs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionAndSettingsTest {

    /** Taps the preference's row, then the entry of its list dialog, as a user does. */
    private static void choose(SettingsActivity settings, String key, int entry) {
        Preference preference = settings.findPreference(key);
        // The row is found by identity among the adapter's items; with no match nothing is
        // clicked, and the dialog read below isn't this preference's.
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) settings.getListView().performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // entry is the zero-based position in the dialog's list: entry 3 of the first list chosen
        // below is stored as "3".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String topicsAfterJob() {
        NotificationSubscriptionJob.scheduleSubscription();
        // Exactly one job may be due, the subscription worker, and it must succeed.
        assertEquals("[NOTIFICATION_SUBSCRIPTION_WORKER=SUCCESS]", runJobs().toString());
        return FirebaseMessaging.getInstance().getSubscribedTopics().toString();
    }

    @Test
    public void settingsDecideTopicsAndStatusInterval() throws Exception {
        // Clears scheduled jobs first so leftovers don't break topicsAfterJob's single-entry
        // check.
        JobManager.instance().cancelAll();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : Arrays.asList("notifications_ringtone", "notifications_alert_ringtone", "notifications_alert_time",
                "twitter_notifications", "sync_frequency", "grid_status_frequency", "notifications_show_status",
                "notifications_status_vibrate", "notifications_show_alerts", "show_all_stages", "show_stage_5_to_8")) {
            // A key with no preference makes getKey throw NullPointerException instead of failing
            // with the key as the message.
            assertEquals(key, key, settings.findPreference(key).getKey());
        }
        assertEquals("All load shedding tweets", settings.findPreference("twitter_notifications").getSummary());
        // With nothing chosen yet, two topics are subscribed.
        assertEquals("[twitter_load_shedding_outlook, twitter_load_shedding]", topicsAfterJob());

        choose(settings, "twitter_notifications", 3);
        assertEquals("All tweets", settings.findPreference("twitter_notifications").getSummary());
        assertEquals("3", prefs().getString("twitter_notifications", ""));
        assertEquals("[twitter_load_shedding_outlook, twitter_load_shedding, twitter_general]", topicsAfterJob());
        choose(settings, "twitter_notifications", 1);
        assertEquals("[twitter_load_shedding_outlook]", topicsAfterJob());
        choose(settings, "twitter_notifications", 0);
        // Entry 0 leaves the app on no topics.
        assertEquals("[]", topicsAfterJob());

        choose(settings, "sync_frequency", 2);  // 15 minutes: the status job comes back 15 minutes after a run
        assertEquals("15 minutes", settings.findPreference("sync_frequency").getSummary());
        // The status job needs the server, which is stopped right after the run because this class
        // has no @After that would stop it.
        StatusJobTest.serve();
        StatusJob.runStatusJobNow();
        runJobs();
        StatusJobTest.server.stop();
        // The next start is 15 minutes less 10 seconds: 15 * 60000 - 10000 = 890000 ms.
        assertEquals(15 * 60000 - 10000, JobManager.instance().getAllJobRequestsForTag("GET_ESKOM_STATUS_JOB_TAG").iterator().next().getStartMs());
    }
}
