package com.dallezo.loadsheddingnotifier;

import com.evernote.android.job.c_2;

public class BackendRestartJob extends c_2 {

    /**
     * Runs the backend jobs at once, then passes 30 * 60 * 1000 = 1,800,000 ms (30 minutes) to the
     * job request for this tag.
     */
    public static void scheduleRestart() {
        restartBackends();
        new com.evernote.android.job.m.b("RESTART_BACKEND_TAG")
                .b(30 * 60 * 1000L)
                .a(true)
                .b()
                .D();
    }

    private static void restartBackends() {
        StatusJob.runStatusJobNow();
        CheckAlertsJob.scheduleNow();
        NotificationSubscriptionJob.scheduleSubscription();
    }

    @Override
    protected c_2.b a(c_2.a params) {
        restartBackends();
        return null;
    }
}
