/*
 * Shows stored tweets in a list that a switch can narrow to load-shedding tweets, and shows ads
 * while alerts are off. onCreate registers a receiver for the GOT_NEW_TWEETS broadcast, starts
 * TweetsJob, and picks the starting list from the twitter_notifications preference. Each broadcast
 * and each onResume calls refreshTweets to reload both lists. The static flags adClosed and
 * launchedOnce, reset in onCreate, decide when an interstitial is offered on resume, on back and
 * on up navigation. onDestroy unregisters the receiver and releases the banner.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class TwitterActivity extends AppCompatActivity {
    /**
     * Set once the interstitial has been closed; after that no more interstitials are offered
     * until onCreate resets the flag.
     */
    private static boolean adClosed;
    /**
     * Flips on each onResume so the interstitial is offered on every second resume.
     */
    private static boolean launchedOnce;
    private BannerAdManager bannerAd = null;
    private String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    private TweetReceiver tweetReceiver;
    private TweetAdapter tweetAdapter;
    private InterstitialAd interstitialAd;

    /**
     * Passes allTweets to DatabaseHelper.loadTweets, then rebuilds loadsheddingTweets from it with
     * LoadSheddingFilter, so both lists stay in step. It then tells the adapter to redraw
     * whichever list it holds.
     */
    private void refreshTweets() {
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        databaseHelper.loadTweets(allTweets);

        loadsheddingTweets.clear();
        for (Tweet tweet: allTweets) {
            if (LoadSheddingFilter.isLoadSheddingText(tweet.text))
                loadsheddingTweets.add(tweet);
        }
        tweetAdapter.notifyDataSetChanged();
    }

    private void registerTweetReceiver() {
        final IntentFilter tweetFilter = new IntentFilter();
        tweetFilter.addAction("GOT_NEW_TWEETS");

        // From API 33 a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            registerReceiver(tweetReceiver, tweetFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(tweetReceiver, tweetFilter);
    }

    private List<Tweet> allTweets = new ArrayList<>();
    private List<Tweet> loadsheddingTweets = new ArrayList<>();
    private boolean paused = false;
    private Long lastTweetId = null;

    private class TweetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("GOT_NEW_TWEETS"))
                refreshTweets();
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The interstitial is offered only until it has been closed once, and navigation goes on
        // through super whether or not the ad showed.
        if (!adClosed) {
            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show();
            else
                Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (!adClosed) {
            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show();
            else
                Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchedOnce = false;
        adClosed = false;
        setContentView(R.layout.activity_twitter);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        tweetReceiver = new TweetReceiver();
        registerTweetReceiver();

        // The receiver is registered before the job starts, so a GOT_NEW_TWEETS broadcast sent
        // after this call reaches refreshTweets.
        TweetsJob.runTweetsJobNow();

        SwitchCompat loadsheddingSwitch = findViewById(R.id.switch_show_loadshedding_tweet);
        loadsheddingSwitch.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches the adapter between the two lists without reloading either one.
                if (isChecked)
                    tweetAdapter.setTweets(loadsheddingTweets);
                else
                    tweetAdapter.setTweets(allTweets);

                tweetAdapter.notifyDataSetChanged();
            }
        });

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        NotificationSubscriptionJob.NotificationLevel notificationLevel = NotificationSubscriptionJob.NotificationLevel.LOADSHEDDING_OUTLOOK;
        // The level is stored as a string. If the parsed number falls outside the NONE to ALL
        // ordinals, the level stays LOADSHEDDING_OUTLOOK.
        int level = NumberParser.parseInt(sharedPrefs.getString("twitter_notifications", "1"), 1);
        if (level >= NotificationSubscriptionJob.NotificationLevel.NONE.ordinal() && level <= NotificationSubscriptionJob.NotificationLevel.ALL.ordinal())
            notificationLevel = NotificationSubscriptionJob.NotificationLevel.values()[level];

        // Only ALL starts on the full list; every other level starts filtered, with the switch on.
        // tweetAdapter is assigned before setChecked because a change of state fires the listener
        // above, and that listener uses the adapter.
        if (notificationLevel == NotificationSubscriptionJob.NotificationLevel.ALL) {
            tweetAdapter = new TweetAdapter(this, allTweets);
            loadsheddingSwitch.setChecked(false);
        } else {
            tweetAdapter = new TweetAdapter(this, loadsheddingTweets);
            loadsheddingSwitch.setChecked(true);
        }

        ListView listView = (ListView) findViewById(R.id.list1);
        listView.setAdapter(tweetAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });


        LinearLayout layout = findViewById(R.id.layout_twitter);

        // Both ads are set up only while alerts are disabled; otherwise bannerAd and
        // interstitialAd stay null, which is why each later use checks for null.
        if (!FeatureFlags.isAlertsEnabled()) {
            bannerAd = new BannerAdManager(this, bannerAdUnitId);
            bannerAd.setHourRange(0, 0);
            bannerAd.getAdView().setId(androidx.core.view.ViewCompat.generateViewId());

            // A hidden banner is not added to the layout; a refresh is scheduled instead.
            if (!bannerAd.isAdHidden(this)) {
                layout.addView(bannerAd.getAdView());
            } else bannerAd.scheduleRefresh(this);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    adClosed = true;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null)
            bannerAd.destroyAd();
        unregisterReceiver(tweetReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (bannerAd != null)
            bannerAd.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null)
            bannerAd.resumeAd();

        refreshTweets();

        // Trace: onCreate sets launchedOnce to false, so the first resume only sets it to true.
        // The next resume, on return from another screen, offers the interstitial and sets the
        // flag back to false. Ads are therefore offered on alternate resumes until one is closed.
        if (launchedOnce && !adClosed)
        {
            launchedOnce = false;
            if (interstitialAd != null && interstitialAd.isLoaded())
                interstitialAd.show();
            else
                Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
        else
            launchedOnce = true;
    }
}
