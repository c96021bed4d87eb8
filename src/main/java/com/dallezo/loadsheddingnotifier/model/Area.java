package com.dallezo.loadsheddingnotifier.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved area: the user's name for it, where it is, which schedule it follows and its quiet times.
 * It is the NEW version's form of the OLD ZoneStorage.Zone and is kept in the same zone_N files
 * (storage.AreaStore): municipality is the OLD city name, block the OLD zone number and scheduleId
 * the Eskom suburb id (-1 for none).
 */
public class Area implements Serializable {
    public String name = "";
    public String region = "";
    public String municipality = "";
    public String suburb = "";
    public int scheduleId = -1;
    /** The municipality's block (zone) number; -1 means the area covers every block in blocks. */
    public int block = -1;
    public List<Integer> blocks = new ArrayList<>();
    public List<QuietTime> quietTimes = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getMunicipality() {
        return municipality;
    }

    /**
     * A suburb that Eskom supplies directly has its schedule downloaded by its suburb id; a
     * municipal block is found in the municipality's schedule files instead.
     */
    public boolean needsScheduleId() {
        return suburb != null && !suburb.isEmpty();
    }

    @Override
    public String toString() {
        return name;
    }
}
