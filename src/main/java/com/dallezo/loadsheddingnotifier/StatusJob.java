/*
 * Polls the load-shedding status endpoint, stores the stage in default shared preferences,
 * notifies when it changes and broadcasts the result inside the app. onRunJob reads the stored
 * "last_status" and "last_update", then calls getCurrentStageId, which makes up to five attempts
 * with growing pauses. It updates the preferences, may show a notification, and starts
 * CheckAlertsJob when the stage changed. Every run ends by scheduling the next one from the
 * "sync_frequency" preference, so the job keeps itself going instead of being registered as
 * periodic.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class StatusJob extends Job {

    /**
     * Set at the start of onRunJob; broadcastStatus and the final rescheduling depend on it.
     */
    Context context = null;

    public StatusJob() {
    }

    /**
     * setUpdateCurrent(true) makes the job library replace a pending request with this tag, so
     * repeated calls do not queue duplicates.
     */
    public static void runStatusJobNow() {
        new JobRequest.Builder("GET_ESKOM_STATUS_JOB_TAG")
        .startNow().setUpdateCurrent(true).build().schedule();
    }

    /**
     * Opens a window of plus or minus ten seconds around the delay: 300000 ms gives a window from
     * 290000 to 310000 ms.
     */
    public static void scheduleStatusJob(int delayMillis) {
        new JobRequest.Builder("GET_ESKOM_STATUS_JOB_TAG")
        .setExecutionWindow(delayMillis - 10000L, delayMillis + 10000L)
        .build().schedule();
    }

    private void broadcastStatus(StageStatus stageStatus) {
        Intent intent = new Intent();
        intent.setAction("STATUS_CHANGED");
        // Limiting the broadcast to this app's package keeps it from reaching other apps; the
        // receivers read the stage and both error flags from the extras.
        intent.setPackage(context.getPackageName());
        intent.putExtra("STAGE_NUMBER", stageStatus.stage);
        intent.putExtra("CONNECTION_ERROR", stageStatus.connectionError);
        intent.putExtra("RESPONSE_ERROR", stageStatus.responseError);
        context.sendBroadcast(intent);
    }

    @Override
    protected Job.Result onRunJob(final Params params) {

        try {
            context = getContext();
            Log.d("loadsheddingservice", "Getting Eskom stageID");
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to 0 before any check has been stored; -1 is stored after a lasting
            // failure.
            int current_status = sp.getInt("last_status", 0);
            StageStatus status = new StageStatus();
            status.setStage(current_status);
            long last_successful_update = sp.getLong("last_update", 0);

            int stage_id = getCurrentStageId();

            boolean updated = false;
            boolean show = sp.getBoolean("notifications_show_status", true);
            boolean vibrate = sp.getBoolean("notifications_status_vibrate", true);
            String ringtone = sp.getString("notifications_ringtone", "DEFAULT_SOUND");

            // After a valid reply, last_update is refreshed even when the stage is unchanged, and
            // only a different stage counts as an update.
            if (stage_id != -1) {
                sp.edit().putLong("last_update", System.currentTimeMillis()).commit();

                if (current_status != stage_id) {
                    sp.edit().putInt("last_status", stage_id).commit();
                    status.setStage(stage_id);
                    updated = true;
                }
            }
            // No valid stage for more than 30 minutes: store the failure without notifying
            else if (current_status != -1 && System.currentTimeMillis() - last_successful_update > (1000 * 60 * 30)) {
                sp.edit().putLong("last_update", System.currentTimeMillis()).commit();
                sp.edit().putInt("last_status", stage_id).commit();
                status.setStage(stage_id);
                updated = true;
                show = false;
            }

            if (show && updated) {
                Log.d("loadshedding", "Updated status to " + status.toString());
                new LoadSheddingNotification(context).showStatusNotification(status.stage, status.toString(), vibrate, ringtone);
            }

            // Also runs after a drop to -1, because any stored change sets updated.
            if (updated) CheckAlertsJob.scheduleNow();
            // Sent on every run; when nothing changed, status carries the stored stage.
            broadcastStatus(status);

        } catch (Exception e) {
            Log.e("error", "Exception while getting Eskom status", e);
        }
        finally {
            // The finally block reschedules even after an exception. "sync_frequency" is in
            // minutes with a default of 5, so "15" gives 900000 ms.
            scheduleStatusJob(NumberParser.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("sync_frequency", "5"), 5) * 60000);
        }

        return Job.Result.SUCCESS;
    }

    /* Private methods */

    private int getCurrentStageId() {
        Log.d("debug", "getCurrentStageID()");
        int id = -1;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        for (int i = 0; i < 5; ) {
            try {
                if (i > 0) Thread.sleep(i * 1000);
                // An interrupted wait does not count as an attempt
                i++;
                URL url = new URL("http://loadshedding.eskom.co.za/LoadShedding/GetStatus");
                urlConnection = (HttpURLConnection) url.openConnection();
                int responseCode = urlConnection.getResponseCode();
                Log.d("debug", "Got Eskom stageID response: " + responseCode + ", Length: " + urlConnection.getHeaderField("content-length"));

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);

                    // Only the first line is read. A line of up to three characters containing "5"
                    // maps to 5, and that test runs before the one for 4, so "45" gives 5. Stages
                    // 1 to 3 need an exact match, and anything else leaves id at -1.
                    String currentStage = bufferedReader.readLine();
                    if (currentStage == null || currentStage.length() == 0) {
                        id = -1;
                    }
                    else if ((currentStage.contains("5") && currentStage.length() <= 3)) {
                        id = 5;
                    }
                    else if ((currentStage.contains("4") && currentStage.length() <= 3)) {
                        id = 4;
                    }
                    else if (currentStage.equals("3")) {
                        id = 3;
                    }
                    else if (currentStage.equals("2")) {
                        id = 2;
                    }
                    else if (currentStage.equals("1")) {
                        id = 1;
                    }

                    // An empty or unrecognised reply is retried
                    if (id != -1) break;
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The readers are closed after every attempt, including the successful one that
                // breaks out of the loop.
                if (bufferedReader != null){
                    try {
                        bufferedReader .close();
                    } catch (final IOException e) {
                    }
                }
                if (inputStreamReader != null){
                    try {
                        inputStreamReader .close();
                    } catch (final IOException e) {
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (final IOException e) {
                    }
                }
                Log.d("debug", "~getCurrentStageID()");
            }
        }

        return id;
    }
}
