package analytics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Usage events. No analytics service is available, so each event is kept where the app can read
 * it back: a line "yyyy-MM-dd HH:mm:ss event" appended to the file analytics.log in the app's
 * files folder (and the system log).
 */
public class Analytics {
    private final File log;

    private Analytics(Context context) {
        log = new File(context.getFilesDir(), "analytics.log");
    }

    public static Analytics getInstance(Context context) {
        return new Analytics(context);
    }

    public void logEvent(String event) {
        Log.i("analytics", event);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        synchronized (Analytics.class) {
            try (FileWriter writer = new FileWriter(log, true)) {
                writer.write(time + " " + event + "\n");
            } catch (IOException e) {
                Log.e("analytics", "Cannot write " + log, e);
            }
        }
    }
}
