package com.dallezo.loadsheddingnotifier.status;

import android.content.SharedPreferences;

import com.dallezo.loadsheddingnotifier.model.StatusChange;

import java.util.Date;
import java.util.List;

import stage.StageStore;

/** Works out the stage now and the stage changes to come. */
public class StatusCalculator {

    /**
     * The first change after now to a stage other than currentStage, from slots in time order.
     * When none comes, the current stage itself, starting now.
     */
    public static StatusChange statusChangeAt(Date now, int currentStage, List<StatusChange> slots) {
        for (StatusChange change : slots) {
            if (change.startTime.after(now) && change.stage != currentStage)
                return change;
        }
        return new StatusChange(now, currentStage);
    }

    /** The stage fetched last (0 not load shedding, -1 unknown). */
    public static int getSettingsStatus(SharedPreferences prefs) {
        return StageStore.readStage(prefs);
    }

    /** The stage now: the pending statuses' stage for now when they give one (not -1), else the fetched one. */
    public static int getCurrentStatus(int settingsStatus, int pendingStatus, Date now) {
        return pendingStatus != -1 ? pendingStatus : settingsStatus;
    }
}
