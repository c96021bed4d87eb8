package com.dallezo.loadsheddingnotifier.zones;

import android.content.Context;

import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.storage.AreaStore;

/**
 * Loads saved area index (from 0) with its slots, as the OLD alert job loads a zone: an area that
 * Eskom supplies directly (scheduleId) from its downloaded schedule file suburb_<id>.
 */
public class ZoneScheduleLoader {

    public static ZoneSchedule load(Context context, int index) {
        Area area = AreaStore.getArea(index);
        ZoneSchedule schedule = new ZoneSchedule();
        schedule.area = area;
        schedule.name = area.name;
        schedule.standardStatus = area.municipality;
        if (area.scheduleId != -1)
            schedule.loader.loadSuburbSchedule(context, "suburb_" + area.scheduleId);
        return schedule;
    }
}
