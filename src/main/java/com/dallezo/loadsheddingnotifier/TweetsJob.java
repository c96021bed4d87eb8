/*
 * Fetches tweets newer than the last stored one from a relay endpoint, saves each to the local
 * database, notifies for recent ones by the user's level, and broadcasts that new tweets arrived.
 * fetchNewTweets returns an empty string on any failure, so the run then does nothing and reports
 * SUCCESS. A JSON or date parse error returns RESCHEDULE. This job does not schedule itself;
 * runTweetsJobNow queues an immediate run.
 */
package com.dallezo.loadsheddingnotifier;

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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TweetsJob extends Job {

    public TweetsJob()
    {
    }

    /**
     * Makes one attempt and returns "" on a non-200 status or an I/O error; spaces in the URL are
     * replaced with %20 before it is parsed.
     */
    private String fetchNewTweets(String lastTweetId) {
        String tweets = "";
        String urlStr = "https://status-relay.example/loadshedding/get-new-tweets.php?userId=466420346&lastTweetId=" + lastTweetId;

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        try {

            //Open a connection and start reading from the stream, using a buffer::
            URL url = new URL(urlStr.replace(" ", "%20"));
            urlConnection = (HttpURLConnection)url.openConnection();
            int responseCode = urlConnection.getResponseCode();
            Log.d("GetSchedule", "Got response: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {


                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // Same capacity rule as elsewhere: the header only presizes the builder, clamped
                // to 0..10000, and the body is read to its end.
                int length = NumberParser.parseInt(urlConnection.getHeaderField("content-length"), 10000);
                if (length < 0 || length > 10000) length = 10000;

                // Read from the connection in chunks:
                char[] charArray = new char[4096];
                int len;
                StringBuilder sb = new StringBuilder(length);

                while ((len = bufferedReader.read(charArray, 0, charArray.length)) != -1) {
                    sb.append(charArray, 0, len);
                }

                tweets = sb.toString();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Closing the buffered stream here is the only cleanup on this path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return tweets;
    }

    public static void runTweetsJobNow()
    {
        // setUpdateCurrent(true) replaces a pending request with the same tag instead of adding
        // another.
        new JobRequest.Builder("GET_ESKOM_TWEETS_WORKER")
                .startNow().setUpdateCurrent(true).build().schedule();
    }

    private void broadcastNewTweets() {
        Intent intent = new Intent();
        intent.setAction("GOT_NEW_TWEETS");
        // Sent whenever a non-empty reply was parsed, even if the JSON array holds no entries.
        getContext().sendBroadcast(intent);
    }

    @Override
    protected Job.Result onRunJob(Params params) {
        try
        {
            DatabaseHelper dbHelper = new DatabaseHelper(getContext());

            // The newest stored id for this account is sent to the relay so it returns only later
            // tweets.
            String lastTweetId = Long.toString(dbHelper.getLastTweetId("Eskom_SA"));
            String tweets = fetchNewTweets(lastTweetId);

            if (tweets.length() > 0)
            {
                JSONArray entries = new JSONArray(tweets);
                // New tweets are notified as the "twitter_notifications" level says (default ALL_LOADSHEDDING):
                // NONE none, ALL every tweet, the levels between the load-shedding tweets.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                int level = NumberParser.parseInt(sp.getString("twitter_notifications", "2"), 2);
                TwitterNotificationHelper notificationHelper = new TwitterNotificationHelper(getContext());
                for(int i=0; i<entries.length(); i++)
                {
                    JSONObject entry = entries.getJSONObject(i);
                    long tweetId = entry.getLong("tweetid");
                    // SimpleDateFormat reads the timestamp in the device's default time zone. A
                    // bad date throws, which reschedules the job after the earlier entries are
                    // already saved.
                    Date tweetCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(entry.getString("createdat"));
                    String text = entry.getString("tweettext");
                    // Each tweet is stored before the age check, so tweets older than seven days
                    // are saved but never notified.
                    dbHelper.insertTweet(new Tweet(tweetId, tweetCreated, "Eskom_SA", text));
                    if (tweetCreated.getTime() < System.currentTimeMillis() - 7 * 24 * 3600 * 1000L)
                        continue;  // the list drops tweets older than seven days
                    // A level at or above ALL notifies every tweet. A level above NONE but below
                    // ALL notifies only text that LoadSheddingFilter accepts. Any other level
                    // notifies nothing.
                    if (level >= NotificationSubscriptionJob.NotificationLevel.ALL.ordinal()
                            || (level > NotificationSubscriptionJob.NotificationLevel.NONE.ordinal() && LoadSheddingFilter.isLoadSheddingText(text)))
                        notificationHelper.showNotification(tweetId, "Eskom_SA", text, sp.getBoolean("notifications_status_vibrate", true), "");
                }

                broadcastNewTweets();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("error", "Something went wrong");
            // An unreadable reply is fetched again later
            return Job.Result.RESCHEDULE;
        }

        return Job.Result.SUCCESS;
    }
}
