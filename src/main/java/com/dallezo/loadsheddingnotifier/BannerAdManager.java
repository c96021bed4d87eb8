/*
 * Wraps one smart-banner AdView that starts loading as soon as it is built, and keeps a hide
 * window in the default shared preferences. When the user closes an ad, the listener stores a
 * start time five minutes later and an end time some random number of hours later, and isAdHidden
 * compares the clock with those two values. scheduleRefresh drives a Handler that alternately
 * destroys the view and builds a fresh one, replacing the adView field each time.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.Random;

public class BannerAdManager {

    private Random random = new Random();
    private Handler handler = null;
    private AdView adView;
    private Runnable destroyTask = null;
    private Runnable reloadTask = null;
    /**
     * Bounds for the hide length in hours; as the upper bound is exclusive, the defaults give 72
     * to 119 hours.
     */
    private int minHours = 72;
    private int maxHours = 120;
    private String adUnitId;

    public BannerAdManager(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
        createAdView(activity);
    }

    private void createAdView(final Context context) {
        adView = new AdView(context.getApplicationContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adUnitId);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener()  {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int errcode) {

            }

            @Override
            public void onAdClosed() {
                // zero disables hiding the banner
                if (maxHours == 0)
                    return;

                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                // This needs maxHours above minHours, because nextInt throws on a bound of zero or
                // less.
                int hours = random.nextInt(maxHours - minHours) + minHours;
                long destroyTime = new Date().getTime() + 5*60*1000; // delay five minutes
                // This is int arithmetic, so hours above 596 overflow before the result widens to
                // long.
                long nextTime = new Date().getTime() + hours*60*60*1000;

                appPrefs.edit().putLong("hide_ba", destroyTime).commit();
                appPrefs.edit().putLong("show_ba", nextTime).commit();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {

            }
        });
    }

    public AdView getAdView() {
        return adView;
    }

    public void setHourRange(int minHours, int maxHours) {
        this.minHours = minHours;
        this.maxHours = maxHours;
    }

    public boolean isAdHidden(Context context) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        long hide_ba = appPrefs.getLong("hide_ba", 0);
        long show_ba = appPrefs.getLong("show_ba", 0);
        long now = new Date().getTime();
        // With neither key stored, both read 0, so now < show_ba is false and the ad shows.
        // Example: if the ad closed at time T and hours was 80, it is hidden from T plus 5 minutes
        // up to T plus 80 hours.
        return (now > hide_ba && now < show_ba);
    }

    public void pauseAd() {
        if(adView != null)
            adView.pause();
    }

    public void scheduleRefresh(final Context context) {
        // alternately destroy the banner and load a new one after random delays
        handler = new Handler();
        reloadTask = new Runnable() {
            @Override
            public void run() {
                createAdView(context);
                handler.postDelayed(destroyTask, random.nextInt(25000) + 30000);
            }
        };
        destroyTask = new Runnable() {
            @Override
            public void run() {
                Log.d("wordflashfree", "Destroying banner ad");
                // destroyAd removes both pending tasks, so the reload must be posted after it or
                // it would be cancelled; the gap without a banner is 15 to 39.999 seconds.
                destroyAd();
                handler.postDelayed(reloadTask, random.nextInt(25000) + 15000);
            }
        };
        // The tasks refer to each other through fields, so both are assigned before the first
        // post; a view stays up 30 to 54.999 seconds.
        handler.postDelayed(destroyTask, random.nextInt(25000) + 30000);
    }

    public void resumeAd() {
        if(adView != null)
            adView.resume();
    }

    public void destroyAd() {
        if(adView != null)
            adView.destroy();
        if(handler != null) {
            handler.removeCallbacks(destroyTask);
            handler.removeCallbacks(reloadTask);
        }
    }

    public static void initialize(Activity activity, Runnable onReady) {
        // onReady runs directly after this call returns, on the same thread.
        com.google.android.gms.ads.MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000");
        onReady.run();
    }
}
