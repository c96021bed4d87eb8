/*
 * Fetches the current load-shedding stage from the Eskom status endpoint in a WorkManager job. It
 * applies the result to stored preferences, the status store, the notification and the widget.
 * doWork calls updateStatus, which tries fetchStage up to five times and then calls
 * applyStatusUpdate, either with the fetched stage or with -1 and the stale flag set. Whatever
 * happens, it then enqueues the next run about fifteen minutes later. enqueueWork and scheduleNow
 * both use the same unique work name with REPLACE, so at most one pending request of this worker
 * exists at a time.
 */
package com.dallezo.loadsheddingnotifier.eskom_status;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dallezo.loadsheddingnotifier.push_notifications.NotificationHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import com.dallezo.loadsheddingnotifier.status.EskomStatusStore;
import stage.StageStore;
import com.dallezo.loadsheddingnotifier.NumberParser;
import widget.WidgetUpdater;

public class GetEskomStatusWorker extends Worker {

    public GetEskomStatusWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        return updateStatus();
    }

    /**
     * Success is returned only when the fetch and update finish without throwing; any exception is
     * logged and gives failure, and the finally block runs in both cases, so polling continues
     * after errors.
     */
    private ListenableWorker.Result updateStatus() {
        Context context = getApplicationContext();
        try {
            int stageID = fetchStage();
            // A result of -1 means every fetch attempt failed. The stored stage then stays, flagged
            // stale, and last_update keeps the time of the last stage fetched.
            if (stageID != -1) {
                applyStatusUpdate(context, stageID, System.currentTimeMillis(), false, true);
            } else {
                applyStatusUpdate(context, -1, System.currentTimeMillis(), true, true);
            }

            return ListenableWorker.Result.success();
        } catch (Exception exception) {
            Log.e("error", "Exception while getting Eskom status", exception);
        } finally {
            // 900000 ms is 15 minutes; with the tolerance added in enqueueWork, the next run is
            // between 890000 and 909999 ms away.
            enqueueWork(WorkManager.getInstance(getApplicationContext()), 900000);
        }

        return ListenableWorker.Result.failure();
    }

    /**
     * Returns the stage counted from zero, or -1 when all five attempts fail. A non-200 response,
     * an empty or unparsable first line, or a parsed value of 0 or less moves on to the next
     * attempt. An IOException or InterruptedException is logged and retried, while any other
     * exception ends the loop at once.
     */
    private int fetchStage() {
        HttpURLConnection connection = null;
        int maxRetries = 5;

        for (long attempt = 0; attempt < maxRetries; attempt++) {
            try {
                if (attempt > 0) {
                    // Sleeps 1000, 2000, 3000 and 4000 ms before attempts 1 to 4, so there are at
                    // most 10 seconds of waiting in all.
                    Thread.sleep(1000 * attempt); // wait longer before each retry
                }

                URL url = new URL("https://loadshedding.eskom.co.za/LoadShedding/GetStatus");
                connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();

                String headerField = connection.getHeaderField("content-length");
                new StringBuilder().append("Got Eskom stageID response: ").append(responseCode)
                        .append(", Length: ").append(headerField);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    continue;
                }

                try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                     InputStreamReader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
                     BufferedReader bufferedReader = new BufferedReader(reader)) {

                    String statusString = bufferedReader.readLine();
                    if (statusString != null && !statusString.isEmpty()) {
                        int stageNumber = NumberParser.parseIntOrDefault(statusString, -1);

                        // the service reports the stage offset by one
                        if (stageNumber > 0) {
                            // For example, a body of 3 gives stage 2, and a body of 1 gives stage
                            // 0.
                            return stageNumber - 1 + 0;
                        }
                    }
                }

            } catch (IOException | InterruptedException e) {
                Log.e("error", "Exception while getting Eskom status", e);
            } catch (Exception e) {
                Log.e("error", "Exception while getting Eskom status", e);
                break;
            }
        }
        return -1;
    }

    static void saveStage(int stage, boolean isStale) {
        EskomStatusStore.getInstance().persist(stage, isStale);
    }

    // schedule the next work according to the provided delay duration
    // plus or minus a random tolerance of up to 10 seconds
    public static void enqueueWork(WorkManager workManager, int delayMillis) {
        // nextInt(20000) yields 0 to 19999, so the tolerance ranges from -10000 to 9999 ms.
        int tolerance = new Random().nextInt(20000) - 10000;
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(GetEskomStatusWorker.class)
                        .setInitialDelay(delayMillis + tolerance, TimeUnit.MILLISECONDS)
                        .build();

        // REPLACE cancels any pending request under the same name, so repeated calls never stack
        // up more than one scheduled run.
        workManager.enqueueUniqueWork(
                "GET_ESKOM_STATUS_WORKER_TAG",
                ExistingWorkPolicy.REPLACE,
                request);
    }

    /**
     * Stores the stage if it changed, works out whether it is stale, publishes both to
     * EskomStatusStore, shows a notification when its text changed, and then refreshes the widget.
     * A stageID of -1 means there is no new reading and leaves the stored stage as it was.
     */
    public static void applyStatusUpdate(
            Context context,
            int stageID,
            long now,
            boolean isStageStale,
            boolean showNotification) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int lastKnownStage = StageStore.readStage(prefs);
        String previousStatus = prefs.getString("previous_status_description", "");
        boolean stageIsStale = isStageStale;
        int currentStage = lastKnownStage;

        boolean showStageInNotification = prefs.getBoolean("notifications_show_status", true);
        if (!showNotification || !showStageInNotification)
            previousStatus = "";

        // Read before the write below, so the age check uses the previous fetch time.
        long lastUpdate = prefs.getLong("last_update", 0);
        // A real reading stamps last_update with now even when the stage is unchanged, so the
        // staleness clock restarts on every successful fetch.
        if (stageID != -1) {
            prefs.edit().putLong("last_update", now).apply();
            if (lastKnownStage != stageID) {
                StageStore.writeStage(prefs, stageID);

                currentStage = stageID;
            }
        } else if (lastKnownStage != -1 && now - lastUpdate > 1800000L) {
            stageIsStale = true;
        }

        // currentStage is the stored stage unless a new, different one arrived.
        saveStage(currentStage, stageIsStale);

        if (showNotification && showStageInNotification) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            String description = notificationHelper.buildDescription(prefs, currentStage);
            // The last shown text is kept in previous_status_description, so an unchanged status
            // is not notified again on every run.
            if (!description.equals(previousStatus)) {
                new StringBuilder().append("Showing updated status notification: ").append(description);
                notificationHelper.show(currentStage, description);

                prefs.edit().putString("previous_status_description", description).apply();
            }
        }

        // Runs regardless of the notification settings, so the widget follows every update.
        new WidgetUpdater().update();
    }

    /**
     * Runs the worker immediately; because it shares the unique name and uses REPLACE, it takes
     * the place of any delayed run, and updateStatus then schedules the next one itself.
     */
    public static void scheduleNow(WorkManager workManager) {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(GetEskomStatusWorker.class);
        workManager.enqueueUniqueWork("GET_ESKOM_STATUS_WORKER_TAG", ExistingWorkPolicy.REPLACE, request);
    }
}
