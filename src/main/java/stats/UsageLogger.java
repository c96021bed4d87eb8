package stats;

import android.util.Log;

/**
 * Usage counts (outlook checks, scheduled notifications delivered). No statistics service is to be
 * had: each event goes to the log under the tag "UsageLogger".
 */
public class UsageLogger {

    public void logOutlookCheck(boolean overwritten) {
        Log.i("UsageLogger", "outlook_check overwritten=" + overwritten);
    }

    public void logNotificationDelivery() {
        Log.i("UsageLogger", "notification_delivery");
    }
}
