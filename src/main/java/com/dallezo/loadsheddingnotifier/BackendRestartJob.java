/*
 * Keeps the background work going. scheduleRestart restarts it at once and registers a job that
 * repeats every 30 minutes (30 * 60 * 1000 ms) under one tag. Because setUpdateCurrent is set,
 * calling it again replaces the pending job rather than adding a second one. Each run starts the
 * status job, the alert check and the subscription job again.
 */
package com.dallezo.loadsheddingnotifier;

import com.evernote.android.job.Job;

public class BackendRestartJob extends Job {

    public static void scheduleRestart() {
        restartBackends();
        new com.evernote.android.job.JobRequest.Builder("RESTART_BACKEND_TAG")
                .setPeriodic(30 * 60 * 1000L)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    private static void restartBackends() {
        StatusJob.runStatusJobNow();
        CheckAlertsJob.scheduleNow();
        NotificationSubscriptionJob.scheduleSubscription();
    }

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        restartBackends();
        return Job.Result.SUCCESS;
    }
}
