package com.dallezo.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dallezo.loadsheddingnotifier.ZoneRemover;
import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.model.QuietTime;
import util.Callback;
import util.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved areas, numbered from 0. They live where the OLD version keeps its zones: the count in
 * the default preference "num_zones" and area i in the preference file "zone_(i+1)" under the
 * OLD keys (ZoneStorage), so both versions see the same areas. The NEW version's own fields are
 * stored beside them ("suburb", "blocks").
 */
public class AreaStore {
    private static AreaStore instance;

    /** The areas as last loaded, kept in step by addArea, save and deleteArea. */
    public List<Area> areas = new ArrayList<>();

    private AreaStore() {
        load();
    }

    public static synchronized AreaStore getInstance() {
        if (instance == null)
            instance = new AreaStore();
        return instance;
    }

    /** Area number index (from 0), read from its file. */
    public static Area getArea(int index) {
        return read(index);
    }

    /** Re-reads every area into areas. */
    public void load() {
        areas.clear();
        int count = preferences().getInt("num_zones", 0);
        for (int i = 0; i < count; i++)
            areas.add(read(i));
    }

    /** Stores the area after the last one and counts it. */
    public void addArea(Area area) {
        int count = preferences().getInt("num_zones", 0);
        write(count, area);
        preferences().edit().putInt("num_zones", count + 1).commit();
        areas.add(area);
    }

    public void save(int index, Area area) {
        write(index, area);
        if (index < areas.size())
            areas.set(index, area);
    }

    /**
     * Asks whether to delete area number index; on YES it is removed and the areas after it move
     * up by one. The callback hears whether the area was deleted.
     */
    public void deleteArea(final Activity activity, final int index, final Callback<Boolean> done) {
        Area area = read(index);
        new AlertDialog.Builder(activity)
                .setTitle("Delete")
                .setMessage("Do you want to delete " + area.name + "?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ZoneRemover.removeZones(activity, index + 1, preferences().getInt("num_zones", 0));
                        if (index < areas.size())
                            areas.remove(index);
                        done.accept(true);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        done.accept(false);
                    }
                })
                .show();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ServiceRegistry.getAppContext());
    }

    private static SharedPreferences file(int index) {
        return ServiceRegistry.getAppContext().getSharedPreferences("zone_" + (index + 1), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    private static Area read(int index) {
        SharedPreferences pref = file(index);
        Area area = new Area();
        area.name = pref.getString("zone_name", "");
        area.scheduleId = pref.getInt("suburb_id", -1);
        area.region = pref.getString("zone_province", "");
        area.municipality = pref.getString("city_name", "");
        area.block = pref.getInt("zone", -1);
        area.suburb = pref.getString("suburb", "");
        for (String block : pref.getString("blocks", "").split(",")) {
            if (!block.isEmpty())
                area.blocks.add(Integer.parseInt(block));
        }
        int count = pref.getInt("quiet_times", 0);
        for (int i = 0; i < count; i++) {
            String key = "quiet_time_" + i + "_";
            QuietTime quietTime = new QuietTime();
            quietTime.days = pref.getInt(key + "days", 0);
            quietTime.startHour = pref.getInt(key + "start_hour", 0);
            quietTime.startMinute = pref.getInt(key + "start_minute", 0);
            quietTime.endHour = pref.getInt(key + "end_hour", 0);
            quietTime.endMinute = pref.getInt(key + "end_minute", 0);
            area.quietTimes.add(quietTime);
        }
        return area;
    }

    private static void write(int index, Area area) {
        StringBuilder blocks = new StringBuilder();
        for (Integer block : area.blocks)
            blocks.append(blocks.length() > 0 ? "," : "").append(block);
        SharedPreferences.Editor editor = file(index).edit().clear()
                .putString("zone_name", area.name)
                .putInt("suburb_id", area.scheduleId)
                .putString("zone_province", area.region)
                .putString("city_name", area.municipality)
                .putInt("zone", area.block)
                .putString("suburb", area.suburb)
                .putString("blocks", blocks.toString())
                .putInt("quiet_times", area.quietTimes.size());
        for (int i = 0; i < area.quietTimes.size(); i++) {
            String key = "quiet_time_" + i + "_";
            QuietTime quietTime = area.quietTimes.get(i);
            editor.putInt(key + "days", quietTime.days)
                    .putInt(key + "start_hour", quietTime.startHour)
                    .putInt(key + "start_minute", quietTime.startMinute)
                    .putInt(key + "end_hour", quietTime.endHour)
                    .putInt(key + "end_minute", quietTime.endMinute);
        }
        editor.commit();
    }
}
