package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;

import androidx.work.WorkManager;

import com.dallezo.loadsheddingnotifier.tweets.GetEskomTweetsWorker;

import java.util.Map;

/**
 * The twitter topics: a new tweet was posted. The tweets worker fetches the new tweets, stores
 * them and notifies them as the "twitter_notifications" setting says.
 */
public class TwitterNotifier {

    public TwitterNotifier() {
    }

    public void onMessage(Context context, Map<String, String> data) {
        GetEskomTweetsWorker.enqueue(WorkManager.getInstance(context));
    }
}
