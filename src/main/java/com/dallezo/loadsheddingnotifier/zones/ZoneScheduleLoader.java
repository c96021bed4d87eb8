package com.dallezo.loadsheddingnotifier.zones;

import android.content.Context;

import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.storage.AreaStore;

import zonetimes.ZoneTimes;

/**
 * Loads saved area index (from 0) with its slots, as the OLD alert job loads a zone: an area that
 * Eskom supplies directly (scheduleId) from its downloaded schedule file suburb_<id>, a municipal
 * block from the files the schedule pages read (zonetimes.ZoneTimes).
 */
public class ZoneScheduleLoader {

    public static ZoneSchedule load(Context context, int index) {
        Area area = AreaStore.getArea(index);
        ZoneSchedule schedule = new ZoneSchedule();
        schedule.area = area;
        schedule.name = area.name;
        schedule.providerName = area.municipality;
        ZoneTimes times = ZoneTimes.forArea(area);
        schedule.loader.entries.addAll(times);
        schedule.loader.exactStageMatch = times.exactStageMatch;
        return schedule;
    }
}
