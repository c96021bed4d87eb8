/*
 * Runs in the background to pull tweets newer than the latest stored "Eskom_SA" tweet from an HTTP
 * endpoint, save each parsed tweet to the local database, and tell the app about them. doWork
 * reads the last stored id and passes it to fetchTweets, which returns the whole response body or
 * an empty string. Only a non-empty body leads to inserts, the GOT_NEW_TWEETS broadcast and a
 * notification refresh, in that order. enqueue schedules a single run under one unique name.
 */
package com.dallezo.loadsheddingnotifier.tweets;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dallezo.loadsheddingnotifier.NumberParser;

import com.dallezo.loadsheddingnotifier.DatabaseHelper;

import com.dallezo.loadsheddingnotifier.Tweet;
import com.dallezo.loadsheddingnotifier.push_notifications.NotificationScheduler;

public class GetEskomTweetsWorker extends Worker {


    /**
     * Unique work name used by enqueue; with REPLACE, a new request cancels any pending or running
     * request under this name instead of queuing beside it.
     */
    private static final String WORKER_TAG = "GET_ESKOM_TWEETS_WORKER";

    public GetEskomTweetsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {

        super(context, params);

    }

    @NonNull
    @Override
    public Result doWork() {

        try {

            DatabaseHelper tweetDatabase = new DatabaseHelper(getApplicationContext());

            String lastTweetId = Long.valueOf(tweetDatabase.getLastTweetId("Eskom_SA")).toString();

            String jsonStr = fetchTweets(lastTweetId);

            // An empty body comes from a non-200 reply or a caught I/O error; the run still
            // returns success, but nothing is stored, broadcast or refreshed.
            if (!jsonStr.isEmpty()) {

                for (Tweet tweet : Tweet.parse(jsonStr)) {

                    tweetDatabase.insertTweet(tweet);

                }

                // Sent only after every insert, so a receiver that reloads from the database sees
                // the new rows.
                broadcastNewTweets();

                NotificationScheduler.refresh(getApplicationContext());

            }

        } catch (Exception e) {

            e.printStackTrace();

            // Any exception from the database, parsing or broadcast ends the run as a failure,
            // which WorkManager does not retry.
            return Result.failure();

        }

        return Result.success();

    }

    @NonNull
    private String fetchTweets(String lastTweetId) {

        final String url = "https://tweets.example/get-new-tweets.php?userId=466420346&lastTweetId=" + lastTweetId;

        try {

            URL tweetUrl;

            //Space is not a valid character in a URL
            tweetUrl = new URL(url.replace(" ", "%20"));

            HttpURLConnection urlConnection = (HttpURLConnection) tweetUrl.openConnection();

            // getResponseCode sends the request; any status other than 200 falls through to the
            // empty-string return.
            int statusCode = urlConnection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {

                try (
                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))
                ) {

                    String contentLengthString = urlConnection.getHeaderField("content-length");

                    // The header only sets the builder's starting capacity, with 10_000 passed as
                    // the fallback; reading still runs to end of stream whatever the header says.
                    int contentLength = NumberParser.parseInt(contentLengthString, 10_000);

                    final int BUFFER_SIZE = 4 * 1024;
                    char[] buffer = new char[BUFFER_SIZE];

                    StringBuilder result = new StringBuilder(contentLength);

                    int read;
                    // Only the count that read returns is appended, so a short final chunk carries
                    // no stale chars; for example, 9,000 chars arrive as 4096, 4096 and 808.
                    while ((read = reader.read(buffer, 0, BUFFER_SIZE)) != -1) {

                        result.append(buffer, 0, read);

                    }

                    return result.toString();

                }

            }

        } catch (MalformedURLException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return "";

    }

    private void broadcastNewTweets() {

        // An action-only intent; TwitterActivity registers a receiver for exactly this action.
        Intent intent = new Intent();

        intent.setAction("GOT_NEW_TWEETS");

        getApplicationContext().sendBroadcast(intent);

    }

    public static void enqueue(@NonNull WorkManager workManager) {

        workManager.enqueueUniqueWork(

                WORKER_TAG,

                ExistingWorkPolicy.REPLACE,

                OneTimeWorkRequest.from(GetEskomTweetsWorker.class)

        );

    }

}
