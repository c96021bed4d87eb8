/*
 * Maps a job tag string to a new instance of the matching job class, so each scheduled job can be
 * rebuilt from its tag alone; every call to create returns a fresh object.
 */
package com.dallezo.loadsheddingnotifier;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {

        switch (tag) {
            case "CHECK_ALERTS_JOB_TAG":
                return new CheckAlertsJob();

            case "GET_ESKOM_STATUS_JOB_TAG":

                return new StatusJob();

            case "GET_SCHEDULE_TAG":

                return new ScheduleJob();

            case "GET_ESKOM_TWEETS_WORKER":

                return new TweetsJob();

            case "NOTIFICATION_SUBSCRIPTION_WORKER":

                return new NotificationSubscriptionJob();

            case "RESTART_BACKEND_TAG":

                return new BackendRestartJob();

            case "UPDATE_SCHEDULE_TAG":

                return new ScheduleUpdateJob();

            // Any tag not listed here, including one that differs only in case or spelling, yields
            // null instead of throwing.
            default:
                return null;
        }
    }
}
