package com.dallezo.loadsheddingnotifier.alerts;

import com.dallezo.loadsheddingnotifier.status.ScheduleStatus;

import java.util.Calendar;

/**
 * One load-shedding slot of an area, as the alert check sees it (the OLD Timeslot: equal when key,
 * stage, start and end are equal, so an alert read back from the AlertStore equals the one
 * computed again). stage is the slot's stage (1 to 8); plus: the slot also applies at every stage
 * above (the OLD schedules without an exact stage match).
 */
public class Alert {
    public int stage;
    public boolean plus;
    public Calendar start;
    public Calendar end;
    public String key = "";

    /** The slot applies at the stage: its own stage, or (plus) any stage above. */
    public boolean appliesAt(int currentStage) {
        return currentStage > 0 && (plus ? stage <= currentStage : stage == currentStage);
    }

    /** The slot has begun and not ended, and applies at the stage of now. */
    public boolean isAlarmActive(Calendar now, ScheduleStatus status) {
        return start.before(now) && end.after(now) && appliesAt(status.stageAt(now.getTime()));
    }

    /**
     * The slot has not begun and holds the instant minutes ahead (the OLD job's window), and
     * applies at the stage due at its start.
     */
    public boolean isWarningActive(Calendar now, ScheduleStatus status, int minutes) {
        Calendar window = (Calendar) now.clone();
        window.add(Calendar.MINUTE, minutes);
        return now.before(start) && start.before(window) && end.after(window) && appliesAt(status.stageAt(start.getTime()));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Alert))
            return false;
        Alert alert = (Alert) obj;
        return key.equals(alert.key) && stage == alert.stage && start.getTimeInMillis() == alert.start.getTimeInMillis()
                && end.getTimeInMillis() == alert.end.getTimeInMillis();
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + key.hashCode();
        hash = hash * 31 + stage;
        hash = hash * 31 + (int) start.getTimeInMillis();
        hash = hash * 31 + (int) end.getTimeInMillis();
        return hash;
    }
}
