/*
 * Robolectric tests for CheckAlertsJob: each test writes the stage as "last_status" and the alert
 * lead time to the shared preferences, saves zones, then schedules the job and runs the pending
 * jobs through StatusJobTest's helpers. saveZone both stores a zone and writes the schedule file
 * named by its suburb id, so each zone's slots are what the job reads. Results are checked three
 * ways: the posted notifications, the alert counts kept in DatabaseHelper, and whether the job is
 * pending again. The assertions treat "last_status" as one above the stage.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Notification;
import android.content.Context;
import android.app.NotificationManager;

import androidx.core.util.Pair;

import com.evernote.android.job.JobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashSet;

import static com.dallezo.loadsheddingnotifier.StatusJobTest.notifications;
import static com.dallezo.loadsheddingnotifier.StatusJobTest.pending;
import static com.dallezo.loadsheddingnotifier.StatusJobTest.prefs;
import static com.dallezo.loadsheddingnotifier.StatusJobTest.runJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckAlertsJobTest {
    /**
     * Read once per test instance so every at() offset, in saveZone and in the assertions, is
     * measured from the same instant and the expected times match the written ones.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Example: with now at 10:00, at(30) is 10:30 and at(-30) is 09:30 of the same day.
     */
    private final long now = System.currentTimeMillis();

    /** Saves a suburb zone whose downloaded schedule holds the given slots {stage, minutes from now, minutes long}. */
    private void saveZone(String name, int suburbId, boolean quietNow, int[]... slots) throws Exception {
        ZoneStorage.Zone zone = new ZoneStorage.Zone();
        zone.zoneName = name;
        zone.suburb = new Zone2(name, "", "Gauteng", suburbId, 1);
        if (quietNow) {
            ZoneStorage.Zone.QuietTime quiet = new ZoneStorage.Zone.QuietTime();
            quiet.days = 127;
            // The quiet window runs from an hour before now to an hour after, so now falls inside
            // it; near midnight the end hour wraps, e.g. 23:30 gives 22:30 to 00:30.
            Calendar from = at(-60), to = at(60);
            quiet.startHour = from.get(Calendar.HOUR_OF_DAY);
            quiet.startMinute = from.get(Calendar.MINUTE);
            quiet.endHour = to.get(Calendar.HOUR_OF_DAY);
            quiet.endMinute = to.get(Calendar.MINUTE);
            zone.quietTimes.add(quiet);
        }
        ZoneStorage.saveNewZone(context, zone);
        StringBuilder lines = new StringBuilder();
        for (int[] slot : slots) {
            // Each line is stage,yyyy-mm-dd,HH:MM,HH:MM with the start's date, so {2, 30, 120}
            // with now at 10:00 gives stage 2, today, 10:30, 12:30; a slot that crosses midnight
            // ends before it starts.
            Calendar start = at(slot[1]), end = at(slot[1] + slot[2]);
            lines.append(String.format("%d,%tF,%tR,%tR\n", slot[0], start, start, end));
        }
        // The file name uses the same suburbId given to Zone2 above, which is how the zone finds
        // these slots.
        Files.write(new File(context.getFilesDir(), "suburb_" + suburbId).toPath(), lines.toString().getBytes());
    }

    private Calendar at(int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now + minutes * 60000L);
        return c;
    }

    private static String text(int id) {
        Notification n = notifications().getNotification(id);
        // Returns null when no notification has that id, so assertNull proves none was posted.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Counts the alerts DatabaseHelper holds of one type; in the second test a future slot counts
     * under type 1.
     */
    private int stored(int type) {
        return new DatabaseHelper(context).loadActiveAlerts(type, new HashSet<Pair<Integer, Timeslot>>());
    }

    @Test
    public void alertsForSavedZonesComeTheGivenMinutesBeforeTheirSlots() throws Exception {
        // Clears jobs left by earlier tests, so runJobs() and pending() see only what this test
        // schedules.
        JobManager.instance().cancelAll();
        prefs().edit().putInt("last_status", 3).putString("notifications_alert_time", "60").commit();  // stage 2
        saveZone("Home", 101, false, new int[]{2, 30, 120});
        saveZone("Office", 102, true, new int[]{2, -30, 120});
        saveZone("Farm", 103, false, new int[]{3, 30, 120}, new int[]{2, 90, 120});

        CheckAlertsJob.scheduleNow();
        assertEquals("[CHECK_ALERTS_JOB_TAG=SUCCESS]", runJobs().toString());
        // Ids 10, 11 and 12 pair with the first, second and third saved zone.
        assertEquals(String.format("Home load shedding alert: Stage 2 load shedding scheduled at %tR", at(30)), text(10));
        assertEquals("Office load shedding alert: Stage 2 load shedding currently active", text(11));
        assertEquals(Notification.GROUP_ALERT_SUMMARY, notifications().getNotification(11).getGroupAlertBehavior());  // quiet time: silent
        assertEquals(Notification.GROUP_ALERT_ALL, notifications().getNotification(10).getGroupAlertBehavior());
        // Farm's stage 3 slot lies above stage 2, and its stage 2 slot starts 90 minutes out, past
        // the 60-minute lead time.
        assertNull(text(12));  // a slot above the stage, and one more than 60 minutes away
        // One upcoming alert (Home) and one current alert (Office), one of each type.
        assertEquals(1, stored(1));
        assertEquals(1, stored(0));
        // The job reschedules itself after a run.
        assertTrue(pending().contains("CHECK_ALERTS_JOB_TAG"));  // it runs again in about a minute

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After the notifications are cleared, a second run sees the alerts already stored and
        // posts nothing.
        CheckAlertsJob.scheduleNow();
        runJobs();
        assertEquals(0, notifications().size());  // stored alerts are not raised again

        prefs().edit().putInt("last_status", 2).commit();  // down to stage 1: the stage 2 alerts go
        CheckAlertsJob.scheduleNow();
        runJobs();
        assertEquals(0, stored(1) + stored(0));
    }

    @Test
    public void aMunicipalSlotListedAgainAtHigherStagesIsOneAlertThatStaysWhenTheStageDrops() {
        JobManager.instance().cancelAll();
        // joburg_zone1 lists the 21st 12:00-14:00 at stage 3 and again at 4 to 8, the 14th 02:00-04:00 at 2 to 8
        boolean on21st = at(0).get(Calendar.DAY_OF_MONTH) == 21;
        // The slot is placed on a day other than today: the 21st at 12:00, or the 14th at 02:00
        // when today is the 21st, moved a month on if it has already passed.
        Calendar start = at(0);
        start.set(Calendar.DAY_OF_MONTH, on21st ? 14 : 21);
        start.set(Calendar.HOUR_OF_DAY, on21st ? 2 : 12);
        start.set(Calendar.MINUTE, 0);
        if (start.getTimeInMillis() < now) start.add(Calendar.MONTH, 1);
        // The lead time is the minutes until the slot plus 60, so the slot is inside the alert
        // window; with now at 09:00 on the 10th, the 21st 12:00 is 16020 minutes away and the lead
        // time is "16080".
        String minutes = Long.toString((start.getTimeInMillis() - now) / 60000 + 60);
        prefs().edit().putInt("last_status", 5).putString("notifications_alert_time", minutes).commit();  // stage 4
        ZoneJobsTest.saveMunicipalZone(context, "Melville", 1);

        CheckAlertsJob.scheduleNow();
        runJobs();
        // Though the slot is listed once per stage from 3 or 2 up to 8, it yields a single stored
        // alert.
        assertEquals(1, stored(1));
        prefs().edit().putInt("last_status", 4).commit();  // down to stage 3: the slot still applies
        CheckAlertsJob.scheduleNow();
        runJobs();
        assertEquals(1, stored(1));
    }
}
