/*
 * Robolectric tests of the stage and schedule rules, all sharing the application's default
 * SharedPreferences and one `now` taken per test instance. A JSON outlook of pending stage changes
 * goes into PendingStatusStore, and sync hands it with a fetched stage to ScheduleStore, whose
 * ScheduleStatus objects answer what stage an area has at a given time. StatusCalculator then
 * finds the next change from an area's slots. The last test checks how saves replace each other
 * and how unreadable input is reported.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dallezo.loadsheddingnotifier.model.StatusChange;
import com.dallezo.loadsheddingnotifier.pending.PendingStatusStore;
import com.dallezo.loadsheddingnotifier.status.ScheduleStatus;
import com.dallezo.loadsheddingnotifier.status.ScheduleStore;
import com.dallezo.loadsheddingnotifier.status.StatusCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import stage.StageStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stage and schedule rules the NEW main screen's banner, outlook and rows rest on. */
@RunWith(RobolectricTestRunner.class)
public class NewStatusRulesTest {
    private static final long HOUR = 3600000L;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Every start time and assertion is computed from this one instant, so change() and the checks
     * agree within the test.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void theStoredStageIsTheOldStatusCodeLessOne() {
        // An empty store reads as -1, the same as a missing last_status taken as 0 and less one.
        assertEquals(-1, StageStore.readStage(prefs));
        prefs.edit().putInt("last_status", 1).commit(); // the OLD StatusJob's "not load shedding"
        assertEquals(0, StageStore.readStage(prefs));
        StageStore.writeStage(prefs, 4);
        assertEquals(5, prefs.getInt("last_status", 0));
    }

    @Test
    public void anAreaFollowsTheOutlookWithItsSupplierOffset() {
        String offset = ",\"stageOffsets\":{\"City of Cape Town\":-1}";
        // The outlook is stage 3 from an hour ago, then stage 5 in two hours, then 0 in five
        // hours, and only the first two carry Cape Town's -1 offset.
        String json = "[" + change(-HOUR, 3, offset) + "," + change(2 * HOUR, 5, offset) + "," + change(5 * HOUR, 0, "") + "]";
        // The first save into empty preferences returns false, while the last test sees true for a
        // save over an earlier one.
        assertFalse(PendingStatusStore.save(prefs, now, json));
        // With the stage fetched two hours ago, the outlook's change of an hour ago is newer and
        // sets the current stage.
        prefs.edit().putLong("last_update", now - 2 * HOUR).commit(); // the outlook is newer than the stage fetched
        sync(2);

        ScheduleStatus area = ScheduleStore.getInstance().scheduleFor(0);
        assertEquals("City of Cape Town", area.name);
        // The stage now is 3 less 1 = 2, at +3h it is 5 less 1 = 4, and at +6h it is 0 because
        // that change has no offset.
        assertEquals(2, area.stageAt(new Date(now)));
        assertEquals(4, area.stageAt(new Date(now + 3 * HOUR)));
        assertEquals(0, area.stageAt(new Date(now + 6 * HOUR)));
        assertTrue(area.hasCurrentStage() && area.hasPendingStage());
        ScheduleStatus national = ScheduleStore.getInstance().scheduleFor(-1);
        // Index -1 is the national schedule, which has no supplier offset, so it follows the
        // outlook's raw stages 3 and 5.
        assertEquals(9999, national.zoneId);
        assertEquals(3, national.stageAt(new Date(now)));
        assertEquals(5, national.stageAt(new Date(now + 3 * HOUR)));

        StatusChange next = StatusCalculator.statusChangeAt(new Date(now), 2, area.slots);
        assertEquals(4, next.stage);
        // A 1000 ms tolerance is allowed because change() formats start times only to the second,
        // which drops the milliseconds of `now`.
        assertEquals(now + 2 * HOUR, next.startTime.getTime(), 1000);
        // Past the last change, with stage 0, the change found is still one with stage 0.
        assertEquals(0, StatusCalculator.statusChangeAt(new Date(now + 6 * HOUR), 0, area.slots).stage);

        // a stage fetched after the outlook was published wins over the outlook's past changes
        prefs.edit().putLong("last_update", now + 1000).commit();
        // last_update is now later than the outlook's save time `now`, so the fetched 2 wins and
        // the -1 offset gives 1.
        sync(2);
        assertEquals(1, ScheduleStore.getInstance().scheduleFor(0).stageAt(new Date(now)));
    }

    @Test
    public void pendingStatusesAreReplacedAndUnreadableOnesGiveNoSchedule() {
        // Empty preferences give an empty list, whereas unreadable JSON gives null.
        assertEquals(0, PendingStatusStore.getSchedule(prefs).size());
        PendingStatusStore.save(prefs, now, "[" + change(HOUR, 2, "") + "]");
        // A second save replaces the first: its stage 3 is read back and its time becomes the
        // modified time.
        assertTrue(PendingStatusStore.save(prefs, now + 1, "[" + change(HOUR, 3, "") + "]"));
        assertEquals(3, PendingStatusStore.getSchedule(prefs).get(0).stage);
        assertEquals(now + 1, PendingStatusStore.getTimeModified(prefs));
        PendingStatusStore.save(prefs, now, "[{\"startTime\":\"tomorrow\",\"stage\":1}]");
        assertNull(PendingStatusStore.getSchedule(prefs));
    }

    /**
     * Both schedules must be rebuilt after any change to the preferences: the national one at
     * index -1 with no name, and Cape Town at index 0, each with the same fetched stage and the
     * stored outlook.
     */
    private void sync(int stage) {
        ScheduleStore.getInstance().updateSchedule(prefs, -1, "", stage, PendingStatusStore.getTimeModified(prefs), PendingStatusStore.getSchedule(prefs));
        ScheduleStore.getInstance().updateSchedule(prefs, 0, "City of Cape Town", stage, PendingStatusStore.getTimeModified(prefs), PendingStatusStore.getSchedule(prefs));
    }

    /**
     * `offsets` is pasted in as it is, so it must be empty or start with a comma, and the start is
     * local time in yyyy-MM-dd HH:mm:ss.
     */
    private String change(long fromNow, int stage, String offsets) {
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now + fromNow));
        return "{\"startTime\":\"" + start + "\",\"stage\":" + stage + offsets + "}";
    }
}
