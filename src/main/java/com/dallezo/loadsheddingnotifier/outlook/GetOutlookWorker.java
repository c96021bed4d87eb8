/*
 * Fetches the latest outlook feed in the background and applies it. A newsflash is shown through
 * the registered StatusDisplay. Stage offsets and pending statuses are written to default shared
 * preferences, keyed by the event time. The pending-status display, the refresher and the usage
 * log are then updated. scheduleOutlookWork enqueues a single run, doWork drives everything, and
 * downloadOutlook supplies the raw JSON in up to five tries. Every failure is logged or printed
 * and swallowed, and the worker still reports success, so WorkManager never retries a run on its
 * own.
 */
package com.dallezo.loadsheddingnotifier.outlook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dallezo.loadsheddingnotifier.model.SimpleOutlook;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import display.StatusDisplay;
import com.dallezo.loadsheddingnotifier.pending.PendingStatusRefresher;
import com.dallezo.loadsheddingnotifier.pending.PendingStatusStore;
import stages.StageOffsetStore;
import stats.UsageLogger;
import util.DateUtils;
import com.dallezo.loadsheddingnotifier.NumberParser;
import util.ServiceRegistry;
import androidx.work.OneTimeWorkRequest;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

public class GetOutlookWorker extends Worker {

    /**
     * Assigned at the start of each doWork run and passed to the store calls that follow it in
     * that run.
     */
    private SharedPreferences preferences;

    public GetOutlookWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Enqueues under a fixed unique name with REPLACE, so a request made while another is pending
     * or running replaces it rather than queueing a second one.
     */
    public static void scheduleOutlookWork(WorkManager manager) {
        OneTimeWorkRequest request =
                OneTimeWorkRequest.from(GetOutlookWorker.class);
        manager.enqueueUniqueWork(
                "CHECK_NEWSFLASH_WORKER_TAG",
                ExistingWorkPolicy.REPLACE,
                request);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context con = getApplicationContext();
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(con);

            String oJson = downloadOutlook();
            // A failed download returns the empty string, and an empty JSON object "{}" is two
            // characters, so both are skipped before parsing.
            if (oJson.length() > 2) {
                SimpleOutlook outlook = SimpleOutlook.fromJson(oJson);

                Date now = new Date();
                // The newsflash needs a non-empty title and a showUntil still in the future. An
                // expired newsflash is ignored, but the offset and pending-status sections below
                // are still applied.
                if (!outlook.title.isEmpty() && DateUtils.isAfter(outlook.showUntil, now)) {
                    // show the newsflash!
                    StatusDisplay statusDisplay = (StatusDisplay) ServiceRegistry.lookup(
                            StatusDisplay.class.getCanonicalName());
                    statusDisplay.showNewsflash(outlook.eventTime.getTime(), outlook.title, outlook.message, outlook.showUntil.getTime());
                }

                if (!outlook.stageOffsetsJson.isEmpty()) {
                    StageOffsetStore.save(
                            preferences,
                            outlook.eventTime.getTime(),
                            outlook.stageOffsetsJson);
                }

                if (!outlook.pendingStatusesJson.isEmpty()) {
                    boolean wasOverwritten = PendingStatusStore.save(
                            preferences,
                            outlook.eventTime.getTime(),
                            outlook.pendingStatusesJson);

                    // The display is refreshed from the schedule read back out of preferences
                    // after saving, not from the raw JSON.
                    StatusDisplay statusDisplay = (StatusDisplay) ServiceRegistry.lookup(
                            StatusDisplay.class.getCanonicalName());
                    statusDisplay.showPendingStatuses(PendingStatusStore.getSchedule(preferences));

                    PendingStatusRefresher.refresh(con);

                    new UsageLogger().logOutlookCheck(wasOverwritten);
                }
            }
        } catch (Exception e) {
            Log.e("error", "Exception while checking for new outlooks", e);
        }
        // Success is returned even after an exception, so WorkManager does not retry a failed
        // check.
        return ListenableWorker.Result.success();
    }

    private String downloadOutlook() {
        // i is incremented inside the body before the request. Attempt 1 sleeps 0 ms, attempt 2
        // sleeps 1000 ms, and so on up to 4000 ms before attempt 5. A non-200 status or an I/O
        // error just moves on to the next attempt.
        int maxAttempts = 5;
        // every retry waits one second longer than the previous one
        for (long i = 0; i < maxAttempts; ) {
            try {

                if (i > 0) {
                    Thread.sleep(1000 * i);
                }
                i += 1;
                URL url = new URL("https://outlook-feed.example/api/get-latest-outlook.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int statusCode = connection.getResponseCode();

                new StringBuilder().append("Got outlook response: ").append(statusCode)
                        .append(", Length: ").append(connection.getHeaderField("content-length")).toString();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    continue;
                }

                try (
                        InputStream inpStrm = new BufferedInputStream(connection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inpStrm));
                ) {
                    // The content-length header only sets the builder's initial capacity, with
                    // 10000 given as the fallback. The body is read in 4096-char chunks until end
                    // of stream whatever the header says.
                    int sz = NumberParser.parseIntOrDefault(connection.getHeaderField("content-length"), 10000);
                    int bufferSize = 1024 * 4;
                    char[] buffer = new char[bufferSize];
                    StringBuilder builder = new StringBuilder(sz);
                    for (int read; (read = reader.read(buffer, 0, buffer.length)) != -1; ) {
                        builder.append(buffer, 0, read);
                    }
                    return builder.toString();
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reached after all five attempts fail. doWork treats this empty result as nothing to
        // apply.
        return "";
    }
}
