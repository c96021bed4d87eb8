/*
 * Periodically re-queues the app's background work. scheduleRestart registers this worker as
 * unique periodic work that repeats every 30 minutes. Each run asks GetEskomStatusWorker and
 * CheckAlertsWorker to run straight away.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dallezo.loadsheddingnotifier.alerts.CheckAlertsWorker;
import com.dallezo.loadsheddingnotifier.eskom_status.GetEskomStatusWorker;

import java.util.concurrent.TimeUnit;

public class RestartBackendWorker extends Worker
{
    public RestartBackendWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    public static void scheduleRestart(final Context context)
    {
        WorkManager workManager = WorkManager.getInstance(context);

        // Thirty minutes is the repeat interval. WorkManager runs periodic work no more often than
        // every fifteen minutes, so this value is allowed as it stands.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(RestartBackendWorker.class, 30, TimeUnit.MINUTES).build();

        // REPLACE cancels any request already held under this unique name and enqueues the new
        // one, so repeated calls leave a single schedule rather than stacking several.
        workManager.enqueueUniquePeriodicWork("RESTART_BACKEND_TAG", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Each run queues an immediate status fetch and alert check. Returning success keeps the
     * periodic request enqueued for the next interval.
     */
    @Override
    public ListenableWorker.Result doWork()
    {
        GetEskomStatusWorker.scheduleNow(WorkManager.getInstance(getApplicationContext()));
        CheckAlertsWorker.enqueueNow(WorkManager.getInstance(getApplicationContext()));

        return ListenableWorker.Result.success();
    }
}
