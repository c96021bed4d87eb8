package data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dallezo.loadsheddingnotifier.ZoneRemover;
import com.dallezo.storage.AreaStore;

import util.ServiceRegistry;

/**
 * Clear app data (SettingsActivity): removes every saved area. The caller then clears the
 * preferences.
 */
public class AppDataCleaner {

    /**
     * Removes the areas last first, the way a single area is removed (its zone_N file, its
     * schedule update job and the count), then reloads the area store's list, which is then empty.
     */
    public static void clear() {
        Context context = ServiceRegistry.getAppContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (int zoneNum = preferences.getInt("num_zones", 0); zoneNum > 0; zoneNum--) {
            ZoneRemover.removeZones(context, zoneNum, zoneNum);
        }
        AreaStore.getInstance().load();
    }
}
