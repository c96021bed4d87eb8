/*
 * Reads and writes zones in SharedPreferences files named zone_<n>, with the zone count held as
 * num_zones in the default preferences. saveNewZone claims the next number and writes the
 * type-specific keys, saveZone rewrites only the name and quiet times of an existing zone, and
 * loadZone rebuilds a Zone from the same keys. Quiet times are stored as a count plus one group of
 * five keys per entry.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class ZoneStorage {

    static Zone loadZone(Context context, int zoneNum) {

        SharedPreferences zonePref = context.getSharedPreferences("zone_" + zoneNum, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        Zone z = new Zone();
        // Missing keys fall back to empty strings, -1 for the suburb id and 0 for the zone number.
        z.zoneName = zonePref.getString("zone_name", "");
        z.suburbId = zonePref.getInt("suburb_id", -1);
        z.province = zonePref.getString("zone_province", "");
        z.cityName = zonePref.getString("city_name", "");
        z.zoneType = zonePref.getInt("zone", 0);

        int numQuietTimes = zonePref.getInt("quiet_times", 0);
        for(int qt=0; qt<numQuietTimes; qt++) {
            Zone.QuietTime q = new Zone.QuietTime();
            // Example: the entry at index 1 reads keys such as quiet_time_1_days and
            // quiet_time_1_end_minute.
            String qtid = "quiet_time_" + qt + "_";
            q.days = zonePref.getInt(qtid + "days", 0);
            q.startHour = zonePref.getInt(qtid + "start_hour", 0);
            q.startMinute = zonePref.getInt(qtid + "start_minute", 0);
            q.endHour = zonePref.getInt(qtid + "end_hour", 0);
            q.endMinute = zonePref.getInt(qtid + "end_minute", 0);
            z.quietTimes.add(q);
        }
        return z;
    }

    static void saveNewZone(Context context, Zone z) {
        SharedPreferences globalPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Zones are numbered from 1, so with none stored the first gets zone_1; the count is
        // committed before the zone's own file is written.
        int newZoneNum = globalPref.getInt("num_zones", 0) + 1;
        globalPref.edit().putInt("num_zones", newZoneNum).commit();

        SharedPreferences pref = context.getSharedPreferences("zone_" + newZoneNum, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor zonePref = pref.edit();

        // z.suburb must be set even for a city zone, since its index picks the zone type.
        if (z.suburb.getIndex() >= 0) { // suburb type zone
            // each value is committed separately
            zonePref.putInt("suburb_id", z.suburb.getIndex()).commit();
            zonePref.putString("zone_province", z.province).commit();
        } else { // city and zone number type zone
            // These use fresh editors from the same preferences, not the zonePref editor.
            pref.edit().putString("city_name", z.cityName).commit();
            pref.edit().putInt("zone", z.zoneType).commit();
        }
        writeZoneFields(zonePref, z);
    }

    static void saveZone(Context context, Zone z, int zoneNum) {

        SharedPreferences zonePref = context.getSharedPreferences("zone_" + zoneNum, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = zonePref.edit();

        writeZoneFields(ed, z);
    }

    private static void writeZoneFields(SharedPreferences.Editor ed, Zone z) {
        // each value is committed separately
        ed.putString("zone_name", z.zoneName).commit();

        // loadZone reads back only the stored count of entries, so keys left from a longer earlier
        // list are ignored.
        ed.putInt("quiet_times", z.quietTimes.size()).commit();
        for (int qt = 0; qt < z.quietTimes.size(); qt++) {
            Zone.QuietTime q = z.quietTimes.get(qt);
            String qtid = "quiet_time_" + qt + "_";
            ed.putInt(qtid + "days", q.days).commit();
            ed.putInt(qtid + "start_hour", q.startHour).commit();
            ed.putInt(qtid + "start_minute", q.startMinute).commit();
            ed.putInt(qtid + "end_hour", q.endHour).commit();
            ed.putInt(qtid + "end_minute", q.endMinute).commit();
        }
    }

    static class Zone {
        String zoneName = "";
        /**
         * -1 marks a value not set, matching the default loadZone uses for the suburb id.
         */
        int zoneType = -1;
        String cityName = "";
        int suburbId = -1;
        String province = "";
        ArrayList<QuietTime> quietTimes = new ArrayList<QuietTime>();
        com.dallezo.loadsheddingnotifier.Zone suburb = null;
        /**
         * Neither loadZone nor the save methods read or write this field.
         */
        int updaterId = -1;

        public Zone() {
        }

        @Override
        public String toString() {
            return zoneName;
        }

        /** The OLD name of the NEW version's quiet time, which it is. */
        static class QuietTime extends com.dallezo.loadsheddingnotifier.model.QuietTime {
        }
    }
}
