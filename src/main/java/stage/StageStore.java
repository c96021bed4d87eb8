package stage;

import android.content.SharedPreferences;

/**
 * The last national stage fetched, kept in the preference "last_status" where the OLD version's
 * StatusJob keeps it. That preference holds the status service's code, one above the stage (1 is
 * not load shedding, 2 to 9 are stages 1 to 8, 0 nothing fetched yet), so both versions read the
 * same stage: here 0 is not load shedding, 1 to 8 the stage and -1 unknown.
 */
public class StageStore {

    public static int readStage(SharedPreferences prefs) {
        return prefs.getInt("last_status", 0) - 1;
    }

    public static void writeStage(SharedPreferences prefs, int stage) {
        prefs.edit().putInt("last_status", stage + 1).apply();
    }
}
