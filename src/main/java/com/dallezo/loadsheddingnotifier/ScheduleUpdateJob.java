package com.dallezo.loadsheddingnotifier;

import android.content.Context;

import com.evernote.android.job.c_2;

public class ScheduleUpdateJob extends c_2 {

    /**
     * Serializes the zone and requests an update job with 13 * 60 * 60 * 1000 = 46,800,000 ms (13
     * hours). The returned job id is what cancelJob takes.
     */
    public static int scheduleUpdate(Zone2 eskomZone) {
        String suburbSer = Zone2.serialize(eskomZone);
        new com.evernote.android.job.a.a.b().a("ESKOM_SUBURB_ARG", suburbSer);
        int jobId = new com.evernote.android.job.m.b("UPDATE_SCHEDULE_TAG")
                .b(13 * 60 * 60 * 1000L)
                .b()
                .D();
        return jobId;
    }

    public static void cancelJob(Context context, int jobId) {
        com.evernote.android.job.i.a(context).b(jobId);
    }

    @Override
    protected c_2.b a(c_2.a params) {
        String suburbSer = params.d().b("ESKOM_SUBURB_ARG", "");
        Zone2 updatedZone = Zone2.deserialize(suburbSer);
        ScheduleJob.scheduleForSuburb(updatedZone);
        return null;
    }

}
