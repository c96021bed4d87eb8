/*
 * Shows stored tweets in a list, either all of them or only those LoadSheddingFilter flags, with a
 * switch to choose between the two. reloadTweets fills allTweets from the database, rebuilds
 * loadsheddingTweets, and then copies the chosen list into displayedTweets, the list the adapter
 * was built with. Each resume reloads and, when there are no tweets or the newest is over an hour
 * old, enqueues GetEskomTweetsWorker. That worker's GOT_NEW_TWEETS broadcast reaches the receiver
 * registered in onCreate and unregistered in onDestroy, which reloads again. Banner and
 * interstitial ads are set up only when ads are not disabled.
 */
package com.dallezo.loadsheddingnotifier.tweets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;

import com.dallezo.loadsheddingnotifier.BannerAdManager;
import com.dallezo.loadsheddingnotifier.DatabaseHelper;
import com.dallezo.loadsheddingnotifier.LoadSheddingFilter;
import com.dallezo.loadsheddingnotifier.NotificationSubscriptionJob.NotificationLevel;
import com.dallezo.loadsheddingnotifier.NumberParser;
import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;
import com.dallezo.loadsheddingnotifier.Tweet;
import com.dallezo.loadsheddingnotifier.TweetAdapter;
import com.dallezo.loadsheddingnotifier.push_notifications.NotificationScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import androidx.work.WorkManager;

import analytics.Analytics;

import premium.AdsDisabledChecker;

import exitprompt.BackPressGuard;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class TwitterActivity extends ThemedActivity {

    //Remember if this is the first time the activity has been resumed
    private static boolean isFirstResume = true;

    //Remember if the interstitial ad was dismissed
    private static boolean adDismissed = false;

    private NewTweetsReceiver tweetReceiver;

    private TweetAdapter adapter = null;
    /**
     * The adapter holds this list object, so it is cleared and refilled in place and never
     * reassigned; otherwise notifyDataSetChanged would not show the new content.
     */
    private List<Tweet> displayedTweets = new ArrayList<>();

    //All tweets received
    private List<Tweet> allTweets = new ArrayList<>();

    //Loadshedding tweets (always a subset of the allTweets)
    private List<Tweet> loadsheddingTweets = new ArrayList<>();

    /**
     * When true the list shows allTweets, and when false only loadsheddingTweets; it is set from
     * the preference in onCreate and then by the switch.
     */
    private boolean showAllTweets;

    private BannerAdManager bannerAd = null;
    /**
     * Stays null when ads are disabled, which showInterstitial checks.
     */
    private InterstitialAd interstitialAd;

    private Analytics analytics;

    /**
     * Declared as an inner class so onReceive can call reloadTweets on this activity; it runs on
     * the main thread, so the list and adapter are updated there.
     */
    private class NewTweetsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("GOT_NEW_TWEETS")) {

                reloadTweets();

            }

        }

    }

    private void reloadTweets() {

        final DatabaseHelper tweetDatabase = new DatabaseHelper(getApplicationContext());

        tweetDatabase.loadTweets(allTweets);

        // Clearing before the filter pass keeps repeated reloads from adding the same tweets to
        // the subset again.
        loadsheddingTweets.clear();

        for (Tweet tweet : allTweets) {

            if (LoadSheddingFilter.isLoadSheddingText(tweet.text)) {

                loadsheddingTweets.add(tweet);

            }

        }
        
        updateDisplayedTweets();

    }

    private void registerTweetReceiver() {

        // Register to receive broadcasts about new tweets
        IntentFilter filter = new IntentFilter();
        filter.addAction("GOT_NEW_TWEETS");
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps' broadcasts out; the
        // worker's broadcast comes from this app, so it still arrives.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(tweetReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(tweetReceiver, filter);

    }

    /**
     * Does nothing when ads are disabled, or once the user has closed an interstitial since the
     * last onCreate.
     */
    private void showInterstitial() {

        if (!adDismissed && interstitialAd != null) {

            interstitialAd.show();

        }

    }

    private void updateDisplayedTweets() {

        displayedTweets.clear();

        if (showAllTweets) {

            for (Tweet tweet : allTweets) {

                displayedTweets.add(tweet);

            }

        } else {

            for (Tweet tweet : loadsheddingTweets) {

                displayedTweets.add(tweet);

            }

        }

        // adapter is null until onCreate builds it, and the receiver is registered before that
        // point, so an early broadcast must not touch it.
        if (adapter != null) {

            adapter.notifyDataSetChanged();

        }

    }

    @Override
    public boolean onSupportNavigateUp() {

        // Up navigation goes through the same path as back, including the guard and the
        // interstitial.
        onBackPressed();

        return true;

    }

    @Override
    public void onBackPressed() {

        // When intercept returns true, leaving is handed to the callback, whose onContinue calls
        // the superclass directly and skips the interstitial; when false, the ad is tried and the
        // activity goes back at once.
        if (!BackPressGuard.intercept(this, new BackPressGuard.Callback() {

            @Override
            public void onContinue() {
                TwitterActivity.super.onBackPressed();
            }

        })) {

            showInterstitial();

            super.onBackPressed();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        analytics = Analytics.getInstance(this);

        analytics.logEvent("twitter_open");

        super.onCreate(savedInstanceState);

        // These flags are static and outlive any one instance, so each new activity starts them
        // over.
        isFirstResume = true;
        adDismissed = false;

        setContentView(R.layout.activity_twitter);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        tweetReceiver = new NewTweetsReceiver();

        registerTweetReceiver();

        final SwitchCompat switchCompat = findViewById(R.id.switch_show_loadshedding_tweet);

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A checked switch means loadshedding tweets only, so showAllTweets is its
                // inverse.
                showAllTweets = !isChecked;

                updateDisplayedTweets();

            }

        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        NotificationLevel filterMode = NotificationLevel.ALL_LOADSHEDDING;

        //Load what the user has set for tweet display mode
        int filterIndex = filterMode.ordinal();

        //Check the value of twitter_notifications preference
        String filterStr = sharedPreferences.getString("twitter_notifications", String.valueOf(filterIndex));

        // The preference stores the NotificationLevel ordinal as a string; an index outside the
        // NONE to ALL range, such as -1, keeps ALL_LOADSHEDDING.
        filterIndex = NumberParser.parseInt(filterStr, filterIndex);

        if (filterIndex >= NotificationLevel.NONE.ordinal() && filterIndex <= NotificationLevel.ALL.ordinal()) {

            filterMode = NotificationLevel.values()[filterIndex];

        }

        adapter = new TweetAdapter(this, displayedTweets);

        // Only ALL shows every tweet; every other level, NONE included, shows the loadshedding
        // subset. The listener, if setChecked fires it, sets the same value.
        if (filterMode == NotificationLevel.ALL) {

            switchCompat.setChecked(false);

            showAllTweets = true;

        } else {

            switchCompat.setChecked(true);

            showAllTweets = false;

        }

        ListView tweetList = findViewById(R.id.list1);

        tweetList.setAdapter(adapter);

        tweetList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }

        });

        LinearLayout layout = findViewById(R.id.layout_twitter);

        AdsDisabledChecker adsDisabledChecker = new AdsDisabledChecker(this);

        if (!adsDisabledChecker.isDisabled()) {

            bannerAd = new BannerAdManager(this, "YOUR_BANNER_AD_UNIT_ID");

            if (bannerAd != null) {

                bannerAd.setHourRange(0, 0);

                View bannerView = bannerAd.getAdView();

                if (bannerView != null) {

                    bannerView.setId(ViewCompat.generateViewId());

                    if (!bannerAd.isAdHidden(this)) {

                        layout.addView(bannerView);

                    } else {

                        bannerAd.scheduleRefresh(this);

                    }
                }

            }

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdClosed() {

                    // Stored in a static flag so it stays set across instances; only onCreate
                    // clears it, so after a close no interstitial shows again until then.
                    adDismissed = true;

                }

            });
            interstitialAd.loadAd(new AdRequest.Builder().build());

        }

    }

    @Override
    protected void onDestroy() {

        if (bannerAd != null) {

            bannerAd.destroyAd();

        }

        // Pairs with registerTweetReceiver in onCreate, so broadcasts stop reaching a destroyed
        // activity.
        unregisterReceiver(tweetReceiver);

        super.onDestroy();

    }

    @Override
    protected void onPause() {

        if (bannerAd != null) {

            bannerAd.pauseAd();

        }

        super.onPause();

    }

    @Override
    protected void onResume() {

        super.onResume();

        analytics.logEvent("twitter_resume");

        if (bannerAd != null) {

            bannerAd.resumeAd();

        }

        reloadTweets();

        Tweet lastTweet = null;

        long dateThreshold = 0;

        if (!allTweets.isEmpty()) {

            // The first entry of allTweets is treated as the newest tweet.
            lastTweet = allTweets.get(0);

            //Time stamp 60 minutes ago
            Calendar cal = new GregorianCalendar();

            cal.add(Calendar.MINUTE, -60);

            dateThreshold = cal.getTimeInMillis();

        }

        //If no tweets exist, or the latest is older than 1 hour, then enqueue the worker to fetch some new ones
        if (lastTweet == null || lastTweet.timestamp < dateThreshold) {

            // The worker uses REPLACE, so repeated resumes restart one fetch instead of stacking
            // several.
            GetEskomTweetsWorker.enqueue(WorkManager.getInstance(getApplicationContext()));

        }

        // With the flag set true in onCreate, resume 1 only clears it and resume 2 tries the ad
        // and sets it back, so the interstitial is tried on every second resume (2, 4, 6 and so
        // on).
        if (!isFirstResume) {

            showInterstitial();

            isFirstResume = true;

        } else {

            isFirstResume = false;

        }

        NotificationScheduler.refresh(getApplicationContext());

    }

}
