/*
 * Tests the status job end to end against a ReplacementServer that serves a temporary copy of the
 * data files. The stage the job reads must reach the last_status preference, the main screen,
 * notification 1 and a STATUS_CHANGED broadcast. The static helpers are shared with other test
 * classes: serve starts the server and clears jobs, runJobs executes the jobs due now, and
 * pending, notifications and prefs read state back. Every test here must call serve first, because
 * the @After method stops the static server that serve set.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusJobTest {
    /**
     * Set by serve; SubscriptionAndSettingsTest also stops it directly.
     */
    static ReplacementServer server;

    /** Starts the replacement server on a copy of stubs/replacement/data and clears jobs left by other tests. */
    static File serve() throws Exception {
        // Working on a copy lets a test overwrite files such as status.txt without changing the
        // data under stubs.
        File data = Files.createTempDirectory("data").toFile();
        for (File f : new File("stubs/replacement/data").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        server = ReplacementServer.start(data);
        JobManager.instance().cancelAll();
        return data;
    }

    /** Runs once each job due now (startNow), as the platform's job service does; returns their tags. */
    static List<String> runJobs() {
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        List<String> tags = new ArrayList<>();
        for (JobRequest request : JobManager.instance().getAllJobRequests()) {
            // startNow requests carry a start offset of exactly 1 ms; delayed requests, including
            // those a run reschedules, are skipped, and each due job runs once per call.
            if (request.getStartMs() != 1) continue;
            // Each entry has the form tag=result, such as CHECK_ALERTS_JOB_TAG=SUCCESS, and
            // callers compare these as strings.
            tags.add(request.getTag() + "=" + new JobProxy.Common(service, new JobCat("test"), request.getJobId()).executeJobRequest(request, null));
        }
        // Idles so that broadcasts and screen updates the jobs posted can be seen by the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return tags;
    }

    static List<String> pending() {
        List<String> tags = new ArrayList<>();
        for (JobRequest request : JobManager.instance().getAllJobRequests()) tags.add(request.getTag());
        return tags;
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void stageSetOnServerReachesLauncherAndNotification() throws Exception {
        File data = serve();
        Files.write(new File(data, "status.txt").toPath(), "# stage 3\n4\n".getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();  // onResume restarts the backend

        List<String> ran = runJobs();
        assertTrue(ran.toString(), ran.containsAll(Arrays.asList("GET_ESKOM_STATUS_JOB_TAG=SUCCESS",
                "CHECK_ALERTS_JOB_TAG=SUCCESS", "NOTIFICATION_SUBSCRIPTION_WORKER=SUCCESS")));
        assertEquals(4, prefs().getInt("last_status", 0));
        assertEquals("Current Eskom Status\nStage 3", ((TextView) activity.findViewById(R.id.text_status)).getText().toString());
        Notification n = notifications().getNotification(1);
        assertEquals("Load shedding status", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stage 3", n.extras.getString(Notification.EXTRA_TEXT));
        // the stage changed: alerts are checked again; the status job comes back after sync_frequency
        assertTrue(pending().toString(), pending().containsAll(Arrays.asList("RESTART_BACKEND_TAG", "CHECK_ALERTS_JOB_TAG", "GET_ESKOM_STATUS_JOB_TAG")));
        // The restart tag must map to BackendRestartJob, or the pending restart request could not
        // run.
        assertTrue(new AppJobCreator().create("RESTART_BACKEND_TAG") instanceof BackendRestartJob);
    }

    @Test
    public void firstLineOfReplyGivesStageAfterRetriesElseConnectionError() throws Exception {
        serve();
        Deque<String> replies = new ArrayDeque<>();
        int[] asked = {0};
        // Replaces the status endpoint with a handler that counts calls and answers from the
        // queue, or with -1 once the queue is empty.
        server.handle("/LoadShedding/GetStatus", (query, dir) -> {
            asked[0]++;
            return ReplacementServer.Response.ok("text/plain", replies.isEmpty() ? "-1" : replies.poll());
        });
        List<Intent> sent = new ArrayList<>();

        replies.addAll(Arrays.asList("", "Stage 2", "3\n5"));  // retried until a line it knows; only the first line counts
        assertEquals(3, statusAfterRun(sent));
        assertEquals(3, asked[0]);
        replies.add("45");  // length <= 3 and holds a 5: stage 4
        assertEquals(5, statusAfterRun(sent));
        assertEquals("Stage 4", notifications().getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        asked[0] = 0;  // five tries fail; the last success was 10 minutes ago: nothing changes
        prefs().edit().putLong("last_update", System.currentTimeMillis() - 10 * 60000).commit();
        // With the queue empty every reply is -1, so all five tries fail and last_status keeps 5.
        assertEquals(5, statusAfterRun(sent));
        assertEquals(5, asked[0]);
        // A fallback of true makes this fail if the newest broadcast lacks the extra.
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("CONNECTION_ERROR", true));

        // 31 minutes is past the 30-minute limit; the 10 minutes above were within it.
        prefs().edit().putLong("last_update", System.currentTimeMillis() - 31 * 60000).commit();
        assertEquals(-1, statusAfterRun(sent));  // more than 30 minutes: stored as -1, shown as a connection error, not notified
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra("CONNECTION_ERROR", false));
        // The broadcast still carries the last good value, 5, while the stored status is -1, and
        // notification 1 keeps Stage 4.
        assertEquals(5, sent.get(sent.size() - 1).getIntExtra("STAGE_NUMBER", 0));
        assertEquals("Stage 4", notifications().getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Schedules the status job now, runs the due jobs and appends each new STATUS_CHANGED
     * broadcast to sent. Intent has no equals of its own, so contains skips by identity the
     * broadcasts that earlier calls already collected. Returns last_status, or 0 if nothing is
     * stored.
     */
    private int statusAfterRun(List<Intent> sent) {
        StatusJob.runStatusJobNow();
        runJobs();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (!sent.contains(intent) && "STATUS_CHANGED".equals(intent.getAction())) sent.add(intent);
        }
        return prefs().getInt("last_status", 0);
    }
}
