/*
 * Deletes one stored zone and renumbers the rest so zone files stay numbered from one to num_zones
 * with no gap. It cancels the zone's scheduled updater job, empties and deletes its preference
 * files, renames each later zone's XML file down one number, and then lowers num_zones by one.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dallezo.storage.FileUtils;

import java.io.File;

public class ZoneRemover {

    public static void removeZones(Context context, int zoneToRemoveNum, int totalZones) {
        // cancel the scheduled update for this zone's suburb, if there is one

        SharedPreferences zonesPref = context.getSharedPreferences("zone_" + zoneToRemoveNum, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        int sid = zonesPref.getInt("suburb_id", -1);
        if(sid>=0) {
            SharedPreferences pref = context.getSharedPreferences("schedule_updaters", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            // schedule_updaters maps a suburb id, written as a decimal string, to the id of its
            // update job; -1 means there is no job.
            int oldUpdaterId = pref.getInt(String.format("%d", sid), -1);
            if (oldUpdaterId >= 0) {
                ScheduleUpdateJob.cancelJob(context, oldUpdaterId);
                pref.edit().remove(String.format("%d", sid)).commit();
            }
        }

        // Clearing through the preferences object empties its in-memory copy as well as the file.
        zonesPref.edit().clear().commit();

        // delete the removed zone's preference files
        File fileToRemove = FileUtils.getSharedPrefsFile(context, "zone_" + zoneToRemoveNum + ".xml");
        if(fileToRemove.exists())
            fileToRemove.delete();
        fileToRemove = FileUtils.getSharedPrefsFile(context, "zone_" + zoneToRemoveNum + ".bak");
        if(fileToRemove.exists())
            fileToRemove.delete();

        // shift each following zone's file down by one
        for(int moveZoneNum=zoneToRemoveNum; moveZoneNum<totalZones; moveZoneNum++) {
            File fileTo = FileUtils.getSharedPrefsFile(context, "zone_" + moveZoneNum + ".xml");
            File fileFrom = FileUtils.getSharedPrefsFile(context, "zone_" + (moveZoneNum+1) + ".xml");
            fileFrom.renameTo(fileTo);
        }

        SharedPreferences globalPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        globalPref.edit().putInt("num_zones", totalZones-1).commit();

    }
}
