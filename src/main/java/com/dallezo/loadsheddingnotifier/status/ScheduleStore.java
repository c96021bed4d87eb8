package com.dallezo.loadsheddingnotifier.status;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.dallezo.loadsheddingnotifier.model.StatusChangeWithOffsets;

import java.util.List;

/**
 * The schedules the main screen shows: index -1 is the national one, 0 upwards the saved areas'.
 * Until a schedule is stored its index gives an empty national schedule (stage unknown).
 */
public class ScheduleStore {
    private static final ScheduleStore instance = new ScheduleStore();

    private final SparseArray<ScheduleStatus> schedules = new SparseArray<>();

    public static ScheduleStore getInstance() {
        return instance;
    }

    public synchronized ScheduleStatus scheduleFor(int index) {
        ScheduleStatus schedule = schedules.get(index);
        if (schedule == null)
            schedule = new ScheduleStatus();
        return schedule;
    }

    /** Rebuilds schedule index for providerName (see ScheduleStatus.create). */
    public synchronized void updateSchedule(SharedPreferences prefs, int index, String providerName,
                                            int currentStage, long timeModified,
                                            List<StatusChangeWithOffsets> outlook) {
        ScheduleStatus schedule = ScheduleStatus.create(prefs, providerName, currentStage, timeModified, outlook);
        schedule.zoneId = index < 0 ? 9999 : index;
        schedules.put(index, schedule);
    }
}
