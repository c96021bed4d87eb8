/*
 * Periodic job that rebuilds an Eskom zone's schedule every 13 hours (13 * 60 * 60 * 1000 ms). The
 * zone travels as a serialized string in the job extras. scheduleUpdate returns the job ID, which
 * cancelJob uses later to stop that job.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;

import com.evernote.android.job.Job;

public class ScheduleUpdateJob extends Job {

    public static int scheduleUpdate(Zone2 eskomZone) {
        String suburbSer = Zone2.serialize(eskomZone);
        com.evernote.android.job.util.support.PersistableBundleCompat extras = new com.evernote.android.job.util.support.PersistableBundleCompat();
        extras.putString("ESKOM_SUBURB_ARG", suburbSer);
        int jobId = new com.evernote.android.job.JobRequest.Builder("UPDATE_SCHEDULE_TAG")
                .setPeriodic(13 * 60 * 60 * 1000L)
                .setExtras(extras)
                .build()
                .schedule();
        // Callers keep this ID; it is the only handle cancelJob accepts.
        return jobId;
    }

    public static void cancelJob(Context context, int jobId) {
        com.evernote.android.job.JobManager.create(context).cancel(jobId);
    }

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        // Falls back to an empty string when the extra is absent.
        String suburbSer = params.getExtras().getString("ESKOM_SUBURB_ARG", "");
        Zone2 updatedZone = Zone2.deserialize(suburbSer);
        ScheduleJob.scheduleForSuburb(updatedZone);
        return Job.Result.SUCCESS;
    }

}
