package com.dallezo.loadsheddingnotifier.status;

import android.content.SharedPreferences;

import com.dallezo.loadsheddingnotifier.model.StatusChange;
import com.dallezo.loadsheddingnotifier.model.StatusChangeWithOffsets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The stage one supplier's customers have now and the changes to come (slots, in time order).
 * A supplier whose stage differs from the national one is named in a change's stageOffsets
 * ({"City of Cape Town (Municipal customers)": -1} gives its customers one stage less); the
 * offsets of the change in force now also apply to the current stage.
 */
public class ScheduleStatus {
    /** The supplier's name; "" for the national schedule. */
    public String name = "";
    /** The area's index, 9999 for the national schedule that belongs to no area. */
    public int zoneId = 9999;
    public List<StatusChange> slots = new ArrayList<>();
    private int stage = -1;

    /**
     * Builds the schedule for providerName from the national stage fetched last (currentStage)
     * and the outlook's changes of time timeModified. A change that has started already sets the
     * current stage only when the outlook is newer than the last status fetched (the preference
     * "last_update"). changes may be null (none).
     */
    public static ScheduleStatus create(SharedPreferences prefs, String providerName, int currentStage,
                                        long timeModified, List<StatusChangeWithOffsets> changes) {
        ScheduleStatus schedule = new ScheduleStatus();
        schedule.name = providerName;
        List<StatusChangeWithOffsets> sorted = new ArrayList<>();
        if (changes != null)
            sorted.addAll(changes);
        Collections.sort(sorted, new Comparator<StatusChangeWithOffsets>() {
            @Override
            public int compare(StatusChangeWithOffsets a, StatusChangeWithOffsets b) {
                return a.startTime.compareTo(b.startTime);
            }
        });
        boolean outlookIsNewer = timeModified > prefs.getLong("last_update", 0);
        Date now = new Date();
        int stage = currentStage;
        JsonObject offsetsNow = null;
        for (StatusChangeWithOffsets change : sorted) {
            if (change.startTime.after(now)) {
                schedule.slots.add(new StatusChange(change.startTime,
                        offset(change.stage, change.stageOffsets, providerName)));
            } else {
                if (outlookIsNewer)
                    stage = change.stage;
                offsetsNow = change.stageOffsets;
            }
        }
        schedule.stage = offset(stage, offsetsNow, providerName);
        return schedule;
    }

    /**
     * The schedule of an area with a stage of its own (standardStatus, -1 for none: it follows the
     * national stage currentStatus), as the alert check builds it; no supplier offsets apply.
     */
    public static ScheduleStatus create(SharedPreferences prefs, int standardStatus, int currentStatus,
                                        long timeModified, List<StatusChangeWithOffsets> changes) {
        return create(prefs, "", standardStatus != -1 ? standardStatus : currentStatus, timeModified, changes);
    }

    private static int offset(int stage, JsonObject offsets, String providerName) {
        if (stage <= 0 || offsets == null || !offsets.has(providerName))
            return stage;
        JsonElement offset = offsets.get(providerName);
        return Math.max(0, stage + offset.getAsInt());
    }

    /** The stage in force at time: the current stage, changed by every slot started by then. */
    public int stageAt(Date time) {
        int stageThen = stage;
        for (StatusChange change : slots) {
            if (!change.startTime.after(time))
                stageThen = change.stage;
        }
        return stageThen;
    }

    public boolean hasCurrentStage() {
        return stage > 0;
    }

    public boolean hasPendingStage() {
        for (StatusChange change : slots) {
            if (change.stage > 0)
                return true;
        }
        return false;
    }
}
