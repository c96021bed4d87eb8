/*
 * Shows notices from a shared repository in a RecyclerView and redraws when the repository reports
 * an update. When ads are not disabled, it adds a banner and loads an interstitial. The
 * interstitial is shown on a back press that the guard does not intercept and on every second
 * resume, but not again once one has been closed, until the next onCreate resets the two static
 * flags. The banner is paused, resumed and destroyed with the activity, and each resume also runs
 * push registration and a notification check.
 */
package com.dallezo.loadsheddingnotifier.notices;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.BannerAdManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import premium.AdsDisabledChecker;

import analytics.Analytics;

import exitprompt.BackPressGuard;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;
import com.dallezo.loadsheddingnotifier.push_notifications.NotificationCheck;
import com.dallezo.loadsheddingnotifier.push_notifications.PushRegistration;

import java.util.List;

import noticelist.Notice;
import noticelist.NoticesAdapter;

import updates.NoticeUpdate;

public class NoticesActivity extends ThemedActivity {
    // Up navigation behaves like the back button
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // If the guard intercepts, it gets a callback that runs the default back behaviour with no
        // interstitial; otherwise the interstitial is offered and then the normal back runs.
        if (!BackPressGuard.intercept(this, new BackPressGuard.Callback() {
            @Override
            public void onContinue() {
                // Calls the superclass method directly, bypassing this override, so the guard is
                // not entered again.
                NoticesActivity.super.onBackPressed(); // call the original one
            }
        })) {
            showInterstitial();
            super.onBackPressed(); // do the normal back
        }
    }

    private List<Notice> notices = null;
    private RecyclerView noticesList;
    private NoticesAdapter noticesAdapter;
    private BannerAdManager bannerAd = null;
    private InterstitialAd interstitialAd;
    /**
     * Static, so they are shared by all instances; onCreate resets both, and firstResume flips on
     * each resume.
     */
    private static boolean firstResume = true;
    private static boolean adDismissed = false;

    private Analytics analytics;

    /**
     * Only acts once the adapter exists; it reloads the field from the repository and tells the
     * adapter to redraw.
     */
    private void onNoticesUpdated(final NoticesRepository repository, final NoticeUpdate notice) {
        if (noticesAdapter != null) {
            notices = repository.getNotices();
            noticesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * interstitialAd stays null when ads are disabled, and adDismissed blocks showing after the
     * user has closed one.
     */
    private void showInterstitial() {
        if (!adDismissed && interstitialAd != null) {
            interstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = Analytics.getInstance(this);
        analytics.logEvent("notices_open");

        // Resets the shared flags so a new screen begins on a first resume with no dismissal
        // recorded.
        firstResume = true;
        adDismissed = false;
        setContentView(R.layout.activity_notices);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final NoticesRepository repository = NoticesRepository.getInstance();
        notices = repository.getNotices();
        noticesAdapter = new NoticesAdapter(notices);
        // The observer is registered with this activity and forwards each update to
        // onNoticesUpdated.
        repository.observe(this, (notice) -> NoticesActivity.this.onNoticesUpdated(repository, notice));
        final View listView = findViewById(R.id.lstNotices);
        // Set the adapter
        if (listView instanceof RecyclerView) {
            Context context = listView.getContext();
            noticesList = (RecyclerView) listView;
            noticesList.setLayoutManager(new LinearLayoutManager(context));
            noticesList.setAdapter(noticesAdapter);
        }

        final LinearLayout layout = findViewById(R.id.layout_notices);

        AdsDisabledChecker checker = new AdsDisabledChecker(this);
        if (!checker.areAdsDisabled()) {
            bannerAd = new BannerAdManager(this, "YOUR_BANNER_AD_UNIT_ID");

            if (bannerAd != null) {
                bannerAd.setHourRange(0, 0);

                View bannerView = bannerAd.getAdView();

                if (bannerView != null) {
                    bannerView.setId(ViewCompat.generateViewId());

                    // A hidden banner is not added to the layout; a refresh is scheduled for it
                    // instead.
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
                    // The message is built but never logged
                    new StringBuilder().append("onAdFailedToLoad: ").append(errorCode);
                }

                @Override
                public void onAdClosed() {
                    // Once an interstitial is closed, showInterstitial stops showing it.
                    adDismissed = true;
                }
            });
            // Loading starts right away so the ad can be ready by the first back press or second
            // resume.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity is destroyed; it is null when ads are disabled.
        if (bannerAd != null) {
            bannerAd.destroyAd();
        }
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

        analytics.logEvent("notices_resume");

        if (bannerAd != null) {
            bannerAd.resumeAd();
        }

        // The interstitial is offered on every other resume
        if (!firstResume) {
            // Trace: onCreate leaves the flag true, so the first resume only sets it false; the
            // second resume shows the ad and sets it true again. The ad is therefore offered on
            // the 2nd, 4th and later even-numbered resumes.
            showInterstitial();
            firstResume = true;
        } else {
            firstResume = false;
        }

        // Both calls get the application context, so nothing they keep is tied to this activity;
        // they run on every resume.
        PushRegistration.register(getApplicationContext());

        NotificationCheck.check(getApplicationContext());
    }
}
