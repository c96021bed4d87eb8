package com.dallezo.loadsheddingnotifier.pending;

import android.content.SharedPreferences;

import com.dallezo.loadsheddingnotifier.model.StatusChangeWithOffsets;

import java.util.Date;
import java.util.List;

/**
 * The coming stage changes of the latest outlook, kept as the outlook's JSON text in the
 * preference "pending_statuses" together with the outlook's time ("pending_statuses_time", ms).
 * The text is the array StatusChangeWithOffsets.parseStatusChanges reads. The main screen's
 * schedules and the alert check (CheckAlertsWorker) read them here; the outlook worker stores them.
 */
public class PendingStatusStore {

    /** Stores the outlook's changes; true when they replace different ones stored before. */
    public static boolean save(SharedPreferences prefs, long eventTime, String pendingStatusesJson) {
        String previous = prefs.getString("pending_statuses", "");
        prefs.edit()
                .putString("pending_statuses", pendingStatusesJson)
                .putLong("pending_statuses_time", eventTime)
                .apply();
        return !previous.isEmpty() && !previous.equals(pendingStatusesJson);
    }

    /** The stored changes: empty when none were stored, null when they cannot be read. */
    public static List<StatusChangeWithOffsets> getSchedule(SharedPreferences prefs) {
        return StatusChangeWithOffsets.parseStatusChanges(prefs.getString("pending_statuses", ""));
    }

    /** The time of the outlook the stored changes came from, 0 when none. */
    public static long getTimeModified(SharedPreferences prefs) {
        return prefs.getLong("pending_statuses_time", 0);
    }

    /**
     * The stage of the last stored change begun by time, -1 when there is none. A change counts
     * only when the outlook is newer than the stage fetched last (the preference "last_update"),
     * as in ScheduleStatus.
     */
    public static int getPendingStatus(SharedPreferences prefs, Date time) {
        List<StatusChangeWithOffsets> changes = getSchedule(prefs);
        if (changes == null || getTimeModified(prefs) <= prefs.getLong("last_update", 0))
            return -1;
        int stage = -1;
        Date latest = null;
        for (StatusChangeWithOffsets change : changes) {
            if (!change.startTime.after(time) && (latest == null || change.startTime.after(latest))) {
                stage = change.stage;
                latest = change.startTime;
            }
        }
        return stage;
    }
}
