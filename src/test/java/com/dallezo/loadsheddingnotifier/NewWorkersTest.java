/*
 * Robolectric tests that start each worker, the push messaging service and the
 * scheduled-notification receiver from their entry points, then check what they leave behind:
 * preferences, stores, posted notifications, broadcasts and WorkManager state. Each test gets its
 * own temporary copy of the stub data served by ReplacementServer, so a test changes what the
 * server returns by writing into `data`. WorkManager is swapped for an instance that runs work and
 * tasks inline. Workers are still started from the main thread, so tests idle the main looper
 * before reading results. The helpers read work states by unique name and find posted
 * notifications by id.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.dallezo.loadsheddingnotifier.alerts.CheckAlertsWorker;
import com.dallezo.loadsheddingnotifier.eskom_status.GetEskomStatusWorker;
import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.notices.NoticesRepository;
import com.dallezo.loadsheddingnotifier.outlook.GetOutlookWorker;
import com.dallezo.loadsheddingnotifier.pending.PendingStatusStore;
import com.dallezo.loadsheddingnotifier.push_notifications.LoadSheddingFirebaseMessagingService;
import com.dallezo.loadsheddingnotifier.schedule_page.MainActivity;
import com.dallezo.loadsheddingnotifier.status.EskomStatusStore;
import com.dallezo.storage.AreaStore;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import outlookcard.OutlookState;
import replacement.ReplacementServer;
import stage.StageStore;
import util.AppExecutors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The NEW workers, push service and scheduled-notification receiver, each run from its start. */
@RunWith(RobolectricTestRunner.class)
public class NewWorkersTest {
    static final long MINUTE = 60 * 1000L;
    Application app;
    SharedPreferences prefs;
    /**
     * A per-test directory that the server serves and that write() changes.
     */
    File data;
    ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        data = Files.createTempDirectory("data").toFile();
        // Every stub file is copied, so tests can overwrite responses without touching the stubs,
        // and the stub directory must exist relative to the working directory.
        for (File f : new File("stubs/replacement/data").listFiles()) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        server = ReplacementServer.start(data);
        // WorkManager as the app has it, but running each work at once on this thread
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // After this, WorkManager.getInstance returns this inline-running instance instead of one
        // the app would build.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The delegate is cleared so the next test installs its own instance.
        WorkManagerImpl.setDelegate(null);
    }

    void write(String name, String text) throws Exception {
        // Replaces a served file in this test's data directory.
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Local time to the second, the same format used for times in the outlook and pending-status
     * JSON.
     */
    static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    List<String> states(String uniqueName) throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // WorkManager starts each worker from the main thread
        List<String> states = new ArrayList<>();
        // get() blocks on the future, and every work enqueued under the unique name is listed, in
        // the order WorkManager returns them.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get()) states.add(info.getState().name());
        return states;
    }

    /**
     * Returns null when no notification with this id is active.
     */
    Notification posted(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (idOf(n) == id) return n;
        return null;
    }

    int idOf(Notification n) {
        // The match is by object identity against the active notifications, and -1 means the
        // notification is no longer active.
        for (android.service.notification.StatusBarNotification s : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            if (s.getNotification() == n) return s.getId();
        return -1;
    }

    static void waitForBackground() throws InterruptedException {
        // Queues a marker task on the background executor and waits up to 30 seconds for it to
        // run, then idles the main looper so any posts it made are handled.
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.getInstance().background().execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRestartWorkerStartsTheStatusFetchAndTheAlertCheck() throws Exception {
        // The server's status file holds the status code, which is one more than the stage, so "2"
        // becomes stage 1.
        write("status.txt", "2\n");
        RestartBackendWorker.scheduleRestart(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ENQUEUED]", states("RESTART_BACKEND_TAG").toString()); // periodic: ran, waits 30 minutes
        assertEquals(1, StageStore.readStage(prefs));
        assertEquals("[ENQUEUED]", states("GET_ESKOM_STATUS_WORKER_TAG").toString()); // the next poll
        assertEquals("[ENQUEUED]", states("CHECK_ALERTS_WORKER_TAG").toString()); // ran, next check in about a minute
    }

    @Test
    public void aStageOnTheServerReachesTheStoreTheBannerAndANotification() throws Exception {
        // "4" is code 4, so the store, the banner state and notification 1 all show stage 3.
        write("status.txt", "4\n");
        GetEskomStatusWorker.scheduleNow(WorkManager.getInstance(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, StageStore.readStage(prefs));
        assertEquals(3, EskomStatusStore.getInstance().current().stage);
        assertEquals("Stage 3", shadowOf(posted(1)).getContentText());
    }

    @Test
    public void anOutlookOnTheServerReachesTheCardAndThePendingStatuses() throws Exception {
        long now = System.currentTimeMillis();
        // The outlook was published an hour ago and is shown until two hours from now. It holds
        // one pending change to stage 3 in an hour, with a Cape Town offset of -1 at outlook
        // level.
        write("outlooks.json", "[{\"title\":\"Stage 3 tonight\",\"message\":\"From 18:00.\",\"eventTime\":\"" + date(now - 60 * MINUTE)
                + "\",\"showUntil\":\"" + date(now + 120 * MINUTE) + "\",\"pendingStatuses\":[{\"startTime\":\"" + date(now + 60 * MINUTE)
                + "\",\"stage\":3,\"stageOffsets\":{}}],\"stageOffsets\":{\"City of Cape Town\":-1}}]");
        GetOutlookWorker.scheduleOutlookWork(WorkManager.getInstance(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stage 3 tonight", OutlookState.getInstance().title);
        assertEquals("From 18:00.", OutlookState.getInstance().body);
        assertEquals(3, PendingStatusStore.getSchedule(prefs).get(0).stage);
        assertTrue(prefs.getString("stage_offsets", "").contains("City of Cape Town"));
        // The pending-statuses change is the first broadcast the app sends in this test.
        assertEquals("PENDING_STATUSES_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void anAlertIsPostedForASavedAreaBeforeItsSlotAndOpensItsTab() throws Exception {
        long start = System.currentTimeMillis() + 30 * MINUTE;
        // The schedule line is "stage,date,start,end": stage 2 from 30 minutes ahead for 120
        // minutes.
        Files.write(new File(app.getFilesDir(), "suburb_42").toPath(), ("2," + new SimpleDateFormat("yyyy-MM-dd,HH:mm").format(new Date(start))
                + "," + new SimpleDateFormat("HH:mm").format(new Date(start + 120 * MINUTE)) + "\n").getBytes(StandardCharsets.UTF_8));
        // "Work" is added first so that "Home" is the second saved area, which is why the alert
        // opens tab index 1.
        Area other = new Area();
        other.name = "Work";
        AreaStore.getInstance().addArea(other);
        Area area = new Area();
        area.name = "Home";
        area.municipality = "Tshwane";
        area.scheduleId = 42;
        AreaStore.getInstance().addArea(area);
        // The current stage equals the slot's stage 2, so the slot qualifies for an alert.
        StageStore.writeStage(prefs, 2);
        CheckAlertsWorker.enqueueNow(WorkManager.getInstance(app));
        Notification alert = posted(1001);
        assertEquals("Home load shedding alert", shadowOf(alert).getContentTitle());
        assertEquals("Stage 2+ load shedding scheduled at " + new SimpleDateFormat("HH:mm").format(new Date(start)), shadowOf(alert).getContentText());
        // Sending the alert's PendingIntent records an activity start, which is read back on the
        // next line.
        alert.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aPushMessageOnEachTopicReachesItsNotifier() throws Exception {
        // A new token makes the service subscribe to the topics checked below.
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(java.util.Arrays.asList("status2", "outlook2", "notice", "area-ad", "twitter_general")));

        // Unlike the server file, the push carries the stage itself, so "4" is stored as stage 4.
        push(message("/topics/status2").putExtra("stage", "4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, StageStore.readStage(prefs));

        push(message("/topics/notice").putExtra("title", "Maintenance").putExtra("message", "Sunday 08:00"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maintenance", NoticesRepository.getInstance().getNotices().get(0).title);

        push(message("/topics/outlook2").putExtra("title", "Outlook").putExtra("message", "Stage 2 from 16:00"));
        // The outlook push posts notification 4 and runs the newsflash check once to completion.
        assertEquals("Stage 2 from 16:00", shadowOf(posted(4)).getContentText());
        assertEquals("[SUCCEEDED]", states("CHECK_NEWSFLASH_WORKER_TAG").toString());

        push(message("/topics/twitter_load_shedding"));
        // Only the enqueue is checked, as a single work under the tweets name.
        assertEquals(1, states("GET_ESKOM_TWEETS_WORKER").size());

        // area-ad: the notification is handed to the receiver by an alarm at its time; here it is due now
        String json = "{\"scheduledAt\":" + System.currentTimeMillis() + ",\"notificationId\":7,\"channelId\":\"area_notice\",\"title\":\"Solar deal\","
                + "\"message\":\"Panels for Home\",\"smallIcon\":" + R.drawable.ic_stat_none + ",\"logoResource\":" + R.drawable.ic_launcher + "}";
        push(message("/topics/area-ad").putExtra("notification", json));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Firing the pending alarm's PendingIntent stands for the alarm going off, and the
        // receiver's work ends on the background executor.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        waitForBackground();
        assertEquals("Panels for Home", shadowOf(posted(7)).getContentText());
    }

    @Test
    public void theStageTurnsStaleOnlyAfterThirtyMinutesWithoutAnUpdateAndOnlyAChangeIsNotified() {
        long now = System.currentTimeMillis();
        StageStore.writeStage(prefs, 2);
        prefs.edit().putLong("last_update", now - 29 * MINUTE).commit();
        // -1 means no new stage, so only staleness is judged. Since 29 minutes is under the limit,
        // the stored stage 2 is shown and notified.
        GetEskomStatusWorker.applyStatusUpdate(app, -1, now, false, true); // no stage to hand
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, EskomStatusStore.getInstance().current().stale);
        assertEquals("Stage 2", shadowOf(posted(1)).getContentText());
        // At 31 minutes the stage turns stale, so the limit lies between 29 and 31 minutes.
        prefs.edit().putLong("last_update", now - 31 * MINUTE).commit();
        GetEskomStatusWorker.applyStatusUpdate(app, -1, now, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, EskomStatusStore.getInstance().current().stale);

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Stage 2 gives the same text as the last notification, so nothing is posted.
        GetEskomStatusWorker.applyStatusUpdate(app, 2, now, false, true); // same text: no notification
        assertEquals(null, posted(1));
        GetEskomStatusWorker.applyStatusUpdate(app, 0, now, false, true);
        assertEquals("Not load shedding", shadowOf(posted(1)).getContentText());
    }

    @Test
    public void aScheduledNotificationOverAnHourLateIsDropped() throws Exception {
        long now = System.currentTimeMillis();
        // The logo URL below is answered by this handler with a short PNG-typed body.
        server.handle("/logos/deal.png", (query, dir) -> ReplacementServer.Response.ok("image/png", "logo"));
        // The notification ids are the minutes late: 61 is over the hour and dropped, while 59 is
        // posted.
        for (long late : new long[]{61 * MINUTE, 59 * MINUTE}) {
            String json = "{\"scheduledAt\":" + (now - late) + ",\"notificationId\":" + (late / MINUTE) + ",\"channelId\":\"area_notice\",\"title\":\"Deal\","
                    + "\"message\":\"late " + (late / MINUTE) + "\",\"smallIcon\":" + R.drawable.ic_stat_none + ",\"logoUrl\":\"http://status-relay.example/logos/deal.png\"}";
            app.sendBroadcast(new Intent(app, com.dallezo.loadsheddingnotifier.push_notifications.ScheduledNotificationReceiver.class)
                    .putExtra(com.dallezo.loadsheddingnotifier.push_notifications.ScheduledNotificationKeys.NOTIFICATION_JSON, json));
            shadowOf(Looper.getMainLooper()).idle();
            waitForBackground();
        }
        assertEquals(null, posted(61));
        assertEquals("late 59", shadowOf(posted(59)).getContentText());
        // The logo is stored under the app's files directory in ad-logos, named after the URL's
        // file name.
        assertTrue(new File(app.getFilesDir(), "ad-logos/deal.png").exists());  // its logo, kept on a first install too
    }

    @Test
    public void aStartedSlotIsAnAlarmOnlyAtItsStageOrAboveAndEndsWhenTheStageDrops() throws Exception {
        // The stage 2 slot started 10 minutes ago and runs for another 110 minutes.
        long start = System.currentTimeMillis() - 10 * MINUTE;
        Files.write(new File(app.getFilesDir(), "suburb_42").toPath(), ("2," + new SimpleDateFormat("yyyy-MM-dd,HH:mm").format(new Date(start))
                + "," + new SimpleDateFormat("HH:mm").format(new Date(start + 120 * MINUTE)) + "\n").getBytes(StandardCharsets.UTF_8));
        Area area = new Area();
        area.name = "Work";
        area.scheduleId = 42;
        AreaStore.getInstance().addArea(area);
        // Stage 1 is below the slot's 2 and stage 0 ends it, so only stage 3 posts alarm 1000.
        int[] stages = {1, 3, 0};
        String[] expected = {null, "Stage 2+ load shedding schedule currently active", null};
        for (int i = 0; i < stages.length; i++) {
            StageStore.writeStage(prefs, stages[i]);
            CheckAlertsWorker.enqueueNow(WorkManager.getInstance(app));
            shadowOf(Looper.getMainLooper()).idle();
            Notification alarm = posted(1000);
            assertEquals(expected[i], alarm == null ? null : shadowOf(alarm).getContentText());
        }
    }

    static Intent message(String from) {
        // This builds the intent the messaging service receives for a message, with `from` naming
        // the topic.
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", from);
    }

    static void push(Intent intent) {
        // A new service instance is built and started for each push, so no state is carried in the
        // service object between calls.
        Robolectric.buildService(LoadSheddingFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
