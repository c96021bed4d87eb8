/*
 * Queues and runs a background job that refreshes one suburb's stored load shedding schedule.
 * scheduleForSuburb packs the suburb, as Zone2 text, into the job extras; onRunJob reads it back,
 * sets the stored file aside, then fetches and parses the page for each stage in turn. The
 * set-aside copy is put back unless every page came back non-empty and at least one stage stored
 * slots. The change is broadcast only when the copy is not put back.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dallezo.loadsheddingnotifier.model.Area;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an Eskom suburb's schedule page for each stage 1 to 8 and stores its slots through
 * ScheduleStore in the file "suburb_<id>". The old file is set aside first and put back when a
 * page cannot be fetched or nothing was stored. On success SCHEDULE_CHANGED goes out with
 * SUBURB_ID.
 */
public class ScheduleJob extends Job {

    static String scheduleUrl = "http://loadshedding.eskom.co.za/LoadShedding/GetScheduleM/?suburbId=";

    /**
     * The job starts as soon as the scheduler allows, and its only input is the serialized suburb,
     * so onRunJob depends on Zone2.deserialize reading what Zone2.serialize wrote.
     */
    public static void scheduleForSuburb(Zone2 suburb) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("ESKOM_SUBURB_ARG", Zone2.serialize(suburb));
        new JobRequest.Builder("GET_SCHEDULE_TAG")
                .startNow()
                .setExtras(extras)
                .build()
                .schedule();
    }

    /** The same download for an area of the NEW screens, by its Eskom suburb id. */
    public static void scheduleForSuburb(Area area) {
        scheduleForSuburb(new Zone2(area.name, area.suburb, area.region, area.scheduleId, area.block));
    }

    private void broadcastScheduleChanged(Context context, int suburbId) {
        Intent intent = new Intent();
        intent.setAction("SCHEDULE_CHANGED");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("SUBURB_ID", suburbId);
        context.sendBroadcast(intent);
    }

    @Override
    protected Job.Result onRunJob(Params params) {
        Context context = getContext();
        // A null suburb ends the job as a failure before the backup, so no file is touched.
        Zone2 suburb = Zone2.deserialize(params.getExtras().getString("ESKOM_SUBURB_ARG", ""));
        if (suburb == null)
            return Job.Result.FAILURE;

        // The backup must come before the loop so that restoreSuburb below can undo a partly
        // stored download.
        ScheduleStore.backupSuburb(context, suburb);
        boolean fetched = true;
        boolean updated = false;
        try {
            for (int stage = 1; stage <= 8; stage++) {
                String html = fetchSchedule(suburb.getType(), stage);
                // An empty body means a non-200 status or an I/O error, and the remaining stages
                // are skipped because one missing stage already fails the job.
                if (html.length() == 0) {
                    fetched = false;
                    break;
                }
                // One stage that stores slots is enough; slots found at stages 1 to 4 only still
                // count as updated.
                if (ScheduleStore.parseSchedule(context, html, suburb, stage))
                    updated = true;
            }
        } catch (Exception e) {
            // Any exception while parsing or storing is handled like a failed fetch, so the backup
            // is still restored.
            Log.e("error", "Exception while storing schedule", e);
            fetched = false;
        }

        if (!fetched || !updated) {
            ScheduleStore.restoreSuburb(context, suburb);
            return Job.Result.FAILURE;
        }

        // The broadcast carries the same number that was sent as suburbId in the URL.
        broadcastScheduleChanged(context, suburb.getType());
        return Job.Result.SUCCESS;
    }

    /**
     * The page body for one stage, or "" on a non-200 status or an I/O error.
     */
    private String fetchSchedule(int suburbId, int stage) {
        String page = "";
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;

        try {
            // For suburb 1234 at stage 2 the request ends in suburbId=1234&stage=2.
            URL url = new URL(scheduleUrl + suburbId + "&stage=" + stage);
            urlConnection = (HttpURLConnection) url.openConnection();
            int responseCode = urlConnection.getResponseCode();
            Log.d("GetSchedule", "Got response: " + responseCode);

            // Any other status leaves page as "", which onRunJob reads as a failed fetch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                char[] charArray = new char[4096];
                int len;
                StringBuilder sb = new StringBuilder();
                // Reads in chunks of up to 4096 chars until read returns -1 at the end of the
                // body.
                while ((len = bufferedReader.read(charArray, 0, charArray.length)) != -1) {
                    sb.append(charArray, 0, len);
                }
                page = sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return page;
    }
}
