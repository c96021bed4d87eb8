package com.dallezo.loadsheddingnotifier.slots;

import com.dallezo.loadsheddingnotifier.AlertStore;
import com.dallezo.loadsheddingnotifier.zones.ZoneSchedule;

import java.util.List;

/** The slots of an area for the alert check, and the loader that turns them into alerts. */
public class SlotScheduler {

    public static List getSlots(ZoneSchedule schedule) {
        return AlertStore.toAlerts(schedule.loader);
    }

    /** The loader for the slots; null when there is nothing to load. */
    public static SlotLoader getLoader(List slots) {
        return slots == null ? null : new SlotLoader();
    }
}
