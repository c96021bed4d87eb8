package stages;

import android.content.SharedPreferences;

/**
 * The stage offsets of the latest outlook: the JSON as the outlook carries it, in the preference
 * "stage_offsets", with the outlook's event time (ms) in "stage_offsets_time".
 */
public class StageOffsetStore {

    public static void save(SharedPreferences prefs, long eventTime, String stageOffsetsJson) {
        prefs.edit().putString("stage_offsets", stageOffsetsJson).putLong("stage_offsets_time", eventTime).apply();
    }
}
