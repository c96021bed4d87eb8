/*
 * Runs the main schedule screen: a ViewPager of per-area schedule fragments mirrored by action-bar
 * tabs, a status banner and a collapsible outlook card above them, and an optional banner ad. Each
 * onResume reloads the saved areas into zones, which sets the page count, the tab titles and the
 * ScheduleStore keys. Stage changes from EskomStatusStore, page switches and StatusChangeReceiver
 * broadcasts all go through updateSchedules to rewrite the stored schedules and then through
 * refreshSchedules to redraw the banner and, when asked, the fragments. On the first resume,
 * start-up prompts run in a chain: changelog, then ad consent, then update notice, then location
 * permission. The back button goes first to BackPressGuard and then to a rating prompt before the
 * activity exits.
 */
package com.dallezo.loadsheddingnotifier.schedule_page;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import common.AdConsent;
import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.storage.AreaStore;
import stage.StageStore;

import com.dallezo.loadsheddingnotifier.HelpActivity;
import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.RestartBackendWorker;
import com.dallezo.loadsheddingnotifier.ThemedActivity;
import com.dallezo.loadsheddingnotifier.add_edit_area.AreaListActivity;
import com.dallezo.loadsheddingnotifier.add_edit_area.AreaSearchActivity;
import com.dallezo.loadsheddingnotifier.billing.IapPurchaseActivity;
import com.dallezo.loadsheddingnotifier.billing.PurchaseRestorer;
import com.dallezo.loadsheddingnotifier.mainview.BaseScheduleFragment;
import com.dallezo.loadsheddingnotifier.mainview.OldScheduleFragment;
import com.dallezo.loadsheddingnotifier.mainview.ScheduleFragment;
import com.dallezo.loadsheddingnotifier.model.StatusChange;
import com.dallezo.loadsheddingnotifier.model.StatusChangeWithOffsets;
import com.dallezo.loadsheddingnotifier.notices.NoticesActivity;
import com.dallezo.loadsheddingnotifier.outlook.GetOutlookWorker;
import com.dallezo.loadsheddingnotifier.push_notifications.NotificationSettings;
import com.dallezo.loadsheddingnotifier.push_notifications.PushNotifications;
import com.dallezo.loadsheddingnotifier.settings.SettingsActivity;
import com.dallezo.loadsheddingnotifier.tweets.TwitterActivity;

import location.LocationHelper;
import location.PermissionHelper;
import location.LocationResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import androidx.work.WorkManager;

import ads.AdInitializer;
import com.dallezo.loadsheddingnotifier.BannerAdManager;

import analytics.Analytics;
import com.dallezo.loadsheddingnotifier.pending.PendingStatusStore;
import exitprompt.BackPressGuard;
import flags.ZoneFlags;
import forecast.OutlookFormatter;
import outlookcard.OutlookState;
import premium.AdsDisabledChecker;
import selection.ZoneSelector;
import com.dallezo.loadsheddingnotifier.status.EskomStatusStore;
import com.dallezo.loadsheddingnotifier.status.LoadSheddingStatus;
import com.dallezo.loadsheddingnotifier.status.ScheduleStatus;
import com.dallezo.loadsheddingnotifier.status.ScheduleStore;
import com.dallezo.loadsheddingnotifier.status.StatusCalculator;
import com.dallezo.loadsheddingnotifier.status.StatusStyles;
import util.ChangeEvent;
import util.DateUtils;
import util.Navigation;

public class MainActivity extends ThemedActivity
        implements ActionBar.TabListener,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Page position i is also the index into zones and the ScheduleStore key for that area.
     */
    ViewPager pager;
    /**
     * Shared singleton, keyed by -1 for the area-less schedule and by 0..zoneCount-1 for each
     * area.
     */
    public ScheduleStore scheduleStore = ScheduleStore.getInstance();
    /**
     * Set by the preference listener; the next onResume sees it and restarts the activity.
     */
    private boolean themeChanged = false;
    /**
     * Read from "num_zones" in onResume; SchedulePagerAdapter.getCount returns it directly, so it
     * must be current before notifyDataSetChanged.
     */
    private int zoneCount = 0;
    /**
     * Cleared and rebuilt on every onResume, in the same order as the pager pages.
     */
    private List<Area> zones = new ArrayList<>();
    private ActionBar actionBar;
    private TextView eskomStatusView = null;
    private ConstraintLayout outlookCard;
    private TextView outlookTitle;
    private TextView outlookBody;
    private ImageButton closeOutlookButton;
    private ImageButton showOutlookButton;
    /**
     * Singleton holding the card's visibility flag and its default title and body.
     */
    private OutlookState outlookState = null;
    /**
     * Keeps the selected tab index in preferences: onPause writes it and onResume reads it back.
     */
    ZoneSelector zoneSelector;
    private SharedPreferences prefs;
    private EskomStatusStore eskomStatus = null;
    private StatusChangeReceiver statusReceiver;
    SchedulePagerAdapter pagerAdapter = null;
    private LinearLayout adContainer;
    /**
     * Non-null only while a banner sits in adContainer; updateAds creates it and removes it.
     */
    private BannerAdManager adView = null;
    private AdsDisabledChecker purchaseManager;
    private PermissionHelper permissionHelper;
    private LocationHelper locationHelper;
    /**
     * Start-up dialogs run only while this is true, which is the first onResume of each activity
     * instance.
     */
    private boolean firstResume = true;
    private Analytics analytics;
    /**
     * Set by the ad SDK init callback; until then updateAds never builds a banner.
     */
    private boolean adsReady;

    /**
     * Only flips the shared flag; the onOutlookChanged observer then calls updateStatusBanner,
     * which swaps the card and the show button.
     */
    private void showOutlook(View view)
    {
        outlookState.setVisible(true);
    }

    private void openTwitter(View view)
    {
        Intent twitterIntent = new Intent(this, TwitterActivity.class);
        startActivity(twitterIntent);
    }

    /**
     * No-op consumer for the zoneSelector observation set up in onCreate.
     */
    private static void ignoreResult(ChangeEvent event) {}

    /**
     * The Close button does nothing itself; the changelog's dismiss listener runs the next step.
     */
    private static void ignoreClick(DialogInterface dialog, int id) {}

    /**
     * Second step of the first-resume chain, reached only after the changelog closes and consent
     * is done. With no areas it opens area search, schedules outlook work and stops, so permission
     * is not asked. If the previous version was below 400 (for example 350), the stage-display
     * preferences are switched and a notice is shown. Otherwise, as with 400 or above, the
     * location permission request runs at once.
     */
    private void showUpdateNotice(int oldVersion)
    {
        if (zoneCount == 0) {
            openAreaSearch();

            WorkManager workManager = WorkManager.getInstance(getApplicationContext());
            GetOutlookWorker.scheduleOutlookWork(workManager);

            return;
        }

        if (oldVersion < 400) {
            prefs.edit()
                    .putBoolean("show_all_stages", false)
                    .putBoolean("show_stage_5_to_8", true)
                    .apply();

            // Only the Close button leads on to the permission request; cancelling the dialog with
            // back or an outside tap skips it.
            new AlertDialog.Builder(this)
                    .setTitle("New User Interface")
                    .setMessage("Load Shedding Notifier's user interface has been updated to " +
                       "allow for up to 8 load shedding stages. If you prefer the old interface, " +
                       "you can switch back to it from the settings. Your settings have also been " +
                       "updated to show 8 stages if they are available " +
                       "for your area.")
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setCancelable(true)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestLocationPermission();
                        }
                    }).create().show();
        }
        else {
            requestLocationPermission();
        }
    }

    /**
     * The dialog argument is not used; the notice waits behind AdConsent.runAfterConsent so
     * consent handling comes first.
     */
    private void onChangelogDismissed(int oldVersion, DialogInterface dialog)
    {
        AdConsent.runAfterConsent(this, () ->
        {
            showUpdateNotice(oldVersion);
        });
    }
    
    /**
     * Saves the owned SKUs and then calls updateAds, which removes a banner that is already placed
     * if those purchases now disable ads.
     */
    private void onPurchasesRestored(Set<String> skus)
    {
        purchaseManager.updatePurchases(skus);
        updateAds();
    }

    /**
     * Returns true only when the dialog is shown, which tells onBackPressed not to exit yet; both
     * buttons later finish the back press themselves. The prompt needs no "rated_app" or
     * "declined_rating" flag, a stored first run at least 21 days old, and at least 10 days since
     * the last prompt. Example: first run on day 0 means the earliest prompt is day 21; if shown
     * then, the next is no earlier than day 31.
     */
    private boolean maybeShowRatingPrompt()
    {
        if (prefs.getBoolean("rated_app", false)) {
            return false;
        }

        if (prefs.getBoolean("declined_rating", false)) {
            return false;
        }

        // A stored 0 means no first-run time was recorded; it is stored now and the prompt is
        // skipped this time. onCreate also writes it on the very first launch.
        long firstRun = prefs.getLong("first_run", 0);
        if (firstRun == 0) {
            prefs.edit().putLong("first_run", (new GregorianCalendar()).getTimeInMillis()).apply();
            return false;
        }

        Calendar current = new GregorianCalendar();
        Calendar futureDate = new GregorianCalendar();
        futureDate.setTimeInMillis(firstRun);
        futureDate.add(Calendar.DAY_OF_YEAR, 21);

        if (DateUtils.isBefore(current, futureDate)) {
            return false;
        }

        // A value of 0 means the user has never been asked, so the 10-day gap check is skipped.
        long lastRateRequest = prefs.getLong("last_rate_request", 0);
        if (lastRateRequest != 0) {
            Calendar nextRequestDate = new GregorianCalendar();
            nextRequestDate.setTimeInMillis(lastRateRequest);
            nextRequestDate.add(Calendar.DAY_OF_YEAR, 10);
            if (DateUtils.isBefore(current, nextRequestDate)) {
                return false;
            }
        }

        // Stored before the dialog appears, so every prompt shown starts a new 10-day wait
        // whatever the answer.
        prefs.edit().putLong("last_rate_request", (new GregorianCalendar()).getTimeInMillis()).apply();


        // The check box is read only by the "No thanks" button.
        View checkBoxView = View.inflate(this, R.layout.check_box_only, null);

        final CheckBox checkBox = checkBoxView.findViewById(R.id.check_dont_show_again);
        checkBox.setChecked(false);
        checkBox.setText(getString(R.string.prompt_dont_ask_me_again));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Rate 5 stars");
        alertDialog
                .setMessage("If you like this app or find it useful please help promote it by giving it a 5 star rating and a positive review")
                .setView(checkBoxView)
                .setCancelable(false)
                .setPositiveButton(
                "Rate 5 stars",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Set before leaving the app so the prompt never returns.
                        prefs.edit().putBoolean("rated_app", true).apply();

                        Toast.makeText(MainActivity.this,
                                "Switching to Play Store",
                                Toast.LENGTH_LONG).show();

                        Toast.makeText(MainActivity.this, "Please select your rating below",
                                Toast.LENGTH_LONG).show();

                        // Tries the store app's market: URI first; if no app handles it,
                        // ActivityNotFoundException falls back to the https store page.
                        Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(marketIntent);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + getApplication().getPackageName())));
                        }

                        // Calling the superclass directly skips this class's override, so the
                        // guard and the prompt do not run again and the back press completes.
                        MainActivity.super.onBackPressed();
                    }
                });
        alertDialog.setNegativeButton("No thanks",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // Without the tick, only the 10-day wait holds back the next prompt.
                        if (checkBox.isChecked())
                            prefs.edit().putBoolean("declined_rating", true).apply();

                        dialog.cancel();
                        MainActivity.super.onBackPressed();
                    }
                });

        alertDialog.show();

        return true;
    }

    /**
     * Builds the dialog text from the selected area's schedule. A negative stage means the status
     * is unknown and a positive one means shedding is active now. At 0 it asks StatusCalculator
     * for the next change and reports that change's stage and start time. Example: a next change
     * to stage 2 at 18:00 today gives the describe(2) text and "18:00."; a change tomorrow adds "
     * tomorrow"; a later one adds the weekday and date.
     */
    private void showOutlookDialog()
    {
        // zoneSelectedIndex gives -1 before the pager has any child views. -1 is the schedule that
        // updateSchedules fills without an area name.
        ScheduleStatus schedule = scheduleStore.scheduleFor(zoneSelectedIndex());

        Date now = new Date();

        int stage = schedule.stageAt(now);
        String dialogBody;

        if (stage < 0) {
            dialogBody = "It is not possible to get the current load shedding status right now. " +
                    "This is most likely as a result of Eskom's servers being offline. Please " +
                    "check again in a few minutes.";

        }
        else if (stage > 0) {
            dialogBody = "Load shedding is currently scheduled for all slots that are stage " +
                    stage + ", or below.";

        }
        else {
            // With stage 0 passed in, the result is the next change in the slot list; its stage
            // replaces the local variable below.
            StatusChange statusChange =
                    StatusCalculator.statusChangeAt(now, stage, schedule.slots);
            stage = statusChange.stage;
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(statusChange.startTime.getTime());

            // An upcoming stage of 0 means no change to shedding is found ahead.
            if (stage > 0) {
                dialogBody = "There is no load shedding at present. " +
                        LoadSheddingStatus.describe(stage) + " rotational load shedding is " +
                        "scheduled to start at " + DateUtils.format("HH:mm", cal);

                if (DateUtils.isTomorrow(now, cal)) {
                    dialogBody += " tomorrow";
                }
                else if (!DateUtils.isToday(now, cal)) {
                    dialogBody += " on " + DateUtils.format("EEEE, d MMMM", cal);
                }

                dialogBody += ".";
            }
            else {
                dialogBody = "There is no load shedding scheduled at present.";
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("Current load shedding outlook")
                .setMessage(dialogBody)
                .setCancelable(true)
                .create().show();
    }

    /**
     * Called from onCreate, onResume, the ad init callback and purchase restore, so it must
     * tolerate every partial state. A banner is built only when none exists, ads are not disabled
     * and the SDK is ready. A banner that is already placed is removed once ads become disabled.
     */
    private void updateAds()
    {
        // adContainer is assigned only after BannerAdManager.initialize is started in onCreate, so a
        // callback arriving first finds null here and does nothing. Later calls from onCreate and
        // onResume place the banner.
        if (adContainer == null) {
            return;
        }

        if (adView == null && !purchaseManager.adsDisabled() && adsReady) {
            adView = new BannerAdManager(this, "ca-app-pub-0000000000000000/0000000000");

            if (adView == null) {
                return;
            }

            adView.setHourRange(0, 0);
            View view = adView.getAdView();

            if (view != null) {
                view.setId(ViewCompat.generateViewId());

                // The banner is added to the layout only when it has a view and isAdHidden is
                // false; in every other case it falls through to the code below.
                if (!adView.isAdHidden(this)) {
                    adContainer.addView(view);
                    return;
                }
            }

            // Not placed in the layout: show it on its own and drop the reference
            adView.scheduleRefresh(this);
            adView = null;
        }
        else if (adView != null && purchaseManager.adsDisabled()) {
            // Reached when a purchase disables ads after a banner was placed.
            adContainer.removeView(adView.getAdView());
            adView = null;
        }
    }

    /**
     * The title and body start from outlookState's defaults and are replaced by the schedule's own
     * outlook when OutlookFormatter returns text. Card, text and close-button colours follow the
     * stage that StatusCalculator gives for the current moment.
     */
    private void updateOutlookCard(ScheduleStatus schedule)
    {
        eskomStatus.current();

        String title = outlookState.title;
        String body = outlookState.body;
        Date now = new Date();
        int currentStage = StatusCalculator.statusChangeAt(now, schedule.stageAt(now),
            schedule.slots).stage;
        String scheduleOutlook = OutlookFormatter.describe(now, schedule, 2);

        if (!scheduleOutlook.isEmpty()) {
            // Example: schedule name "Area" gives a title like "Area outlook: 5 March" for today's
            // date.
            title = schedule.name + " outlook: " + DateUtils.formatDate("d MMMM", now);
            body = scheduleOutlook;
        }

        outlookTitle.setText(title);
        outlookBody.setText(body);

        // An opaque colour 0xFFRRGGBB plus 0x30000000 overflows the int, which leaves an alpha of
        // 0x2F and the translucent tint below.
        int color = ContextCompat.getColor(this, StatusStyles.colorResource(currentStage));
        // Translucent tint of the stage colour
        outlookCard.setBackgroundColor(0x30000000 + color);

        outlookTitle.setTextColor(color);
        outlookBody.setTextColor(color);
        // 64 << 24 is 0x40000000, so an opaque 0xFFRRGGBB becomes 0xBFRRGGBB and the button is
        // slightly see-through.
        closeOutlookButton.setColorFilter(color - (64 << 24));
    }

    /**
     * Swaps the outlook card and its show button by the shared flag, then writes the banner text
     * and colours, then refreshes the card. The banner shows only the national status when the
     * selected schedule's zoneId is 9999; otherwise it adds the area line and takes its colours
     * from the area's current stage.
     */
    private void updateStatusBanner()
    {
        boolean outlookVisible = outlookState.isVisible();
        outlookCard.setVisibility(
            outlookVisible ? View.VISIBLE : View.GONE);
        showOutlookButton.setVisibility(
            outlookVisible ? View.GONE : View.VISIBLE);

        LoadSheddingStatus status = eskomStatus.current();
        ScheduleStatus schedule = scheduleStore.scheduleFor(zoneSelectedIndex());

        if (eskomStatusView != null) {
            eskomStatusView.setText("Eskom Status\n" + StatusStyles.label(status));
            int color = ContextCompat.getColor(this, StatusStyles.colorResource(status.stage));
            int backgroundColor = StatusStyles.backgroundColor(status.stage);

            if (schedule.zoneId != 9999) {
                int stage = schedule.stageAt(new Date());
                eskomStatusView.setText("Eskom Status: " + StatusStyles.label(status) +
                                        "\n" + schedule.name + " Status: " +
                                        LoadSheddingStatus.describe(stage));
                color = ContextCompat.getColor(this, StatusStyles.colorResource(stage));
                backgroundColor = StatusStyles.backgroundColor(stage);
            }

            // oldThemeSelected is inherited from the base activity; the old theme uses a flat
            // background colour, while the other theme styles text, background and show button
            // together.
            if (oldThemeSelected) {
                eskomStatusView.setBackgroundColor(backgroundColor);
            }
            else {
                // Before API 16, View.setBackground does not exist, so the deprecated
                // setBackgroundDrawable is used.
                if (Build.VERSION.SDK_INT < 16) {
                    eskomStatusView.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.status_background_stage1));
                } else {
                    eskomStatusView.setBackground(ContextCompat.getDrawable(getApplicationContext(), StatusStyles.drawableRes(status.stage)));
                }

                eskomStatusView.setBackgroundColor(0x30000000 + color);
                eskomStatusView.setTextColor(color);
                showOutlookButton.setColorFilter(color);
            }
        }

        updateOutlookCard(schedule);
    }

    /**
     * The banner is always redrawn. Pages are reloaded only when updateSlots is true, which is the
     * broadcast path where the stored schedule data changed; page switches and stage changes pass
     * false.
     */
    private void refreshSchedules(boolean updateSlots)
    {
        updateStatusBanner();

        if (updateSlots) {
            // Only positions the pager has created or restored are in the adapter's map. The rest
            // come back null and are skipped.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                BaseScheduleFragment fragment = pagerAdapter.fragmentAt(i);
                if (fragment != null) {
                    fragment.loadZone();
                    fragment.refresh();
                }
            }
        }
    }

    /**
     * The "nextActivity" value "main" goes to the search screen with the intent.
     */
    private void openAreaSearch()
    {
        Intent searchIntent = new Intent(this, AreaSearchActivity.class);
        searchIntent.putExtra("nextActivity", "main");
        startActivity(searchIntent);
    }

    /**
     * Reads the pending outlook and its modification time from preferences together with the
     * current national stage, so every schedule written here carries the same values.
     */
    private void updateSchedules()
    {
        List<StatusChangeWithOffsets> outlook = PendingStatusStore.getSchedule(prefs);
        long timeModified = PendingStatusStore.getTimeModified(prefs);
        int currentStage = eskomStatus.current().stage;

        // With no computed outlook, no schedule is touched. Otherwise slot -1 gets an empty area
        // name and each area i its provider name, all sharing the same stage, outlook and its time.
        if (outlook != null) {
            scheduleStore.updateSchedule(prefs, -1, "",
                    currentStage, timeModified, outlook);

            for (int i = 0; i < zones.size(); i++) {
                String providerName = zones.get(i).municipality;
                scheduleStore.updateSchedule(prefs, i, providerName,
                        currentStage, timeModified, outlook);
            }
        }
    }

    /**
     * permissionHelper exists only when LocationHelper.create returned non-null in onCreate, so
     * without location support this does nothing.
     */
    private void requestLocationPermission()
    {
        if (permissionHelper != null) {
            permissionHelper.showRationale(this,
                "Location permission request",
                "Load Shedding Notifier would like to access your device's location to assist " +
                "other users with finding their areas and to optionally inform you about load " +
                "shedding as you move around. Would you like to enable it now?",
                false,
                (granted) -> onLocationPermissionResult(granted)
            );
        }
    }

    /**
     * When granted, one location request is made and its result is dropped.
     */
    private void onLocationPermissionResult(Boolean granted)
    {
        if (granted) {
            if (locationHelper != null) {
                locationHelper.requestLocation(true, (result) -> {
                    MainActivity.ignoreLocation(result);
                });
            }
        }
    }

    private static void ignoreLocation(LocationResult locationResult)
        {}

    /**
     * ACTION_SENDTO with a mailto: URI limits the choice to mail apps; if none resolves, nothing
     * happens and the user is not told. The body is prefixed with an app version line.
     */
    private void sendEmail(String subject, String body)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@notifier.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, "App version: 4.6.24\n\n" + body);
            startActivity(emailIntent);
        }
    }

    /**
     * Order matters here: purchaseManager must exist before ad init can call back into updateAds,
     * and prefs must be loaded before the ZoneSelector and the run counters use them. The store
     * and outlook observers are tied to this activity's lifecycle.
     */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = Analytics.getInstance(this);
        analytics.logEvent("app_open");

        // This is created before BannerAdManager.initialize because onAdsInitialized reaches updateAds,
        // which reads purchaseManager.
        purchaseManager = new AdsDisabledChecker(this);

        PushNotifications.createChannels(getApplicationContext());
        BannerAdManager.initialize(this, () -> onAdsInitialized());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AdConsent.init(this);

        statusReceiver = new StatusChangeReceiver();

        setContentView(R.layout.activity_schedule_page);

        eskomStatusView = findViewById(R.id.text_status);
        // Tapping the banner or the card opens the same outlook dialog.
        eskomStatusView.setOnClickListener(v -> onStatusClicked(v));

        eskomStatus = EskomStatusStore.getInstance();
        eskomStatus.observe(this, event -> onEskomStatusChanged(event));
        outlookState = OutlookState.getInstance();
        outlookState.observe(this, event -> onOutlookChanged(event));

        outlookCard = findViewById(R.id.card_outlook);
        outlookCard.setOnClickListener(v -> onOutlookCardClicked(v));
        outlookTitle = findViewById(R.id.text_outlook_title);
        outlookBody = findViewById(R.id.text_outlook_body);
        closeOutlookButton = findViewById(R.id.button_close);
        showOutlookButton = findViewById(R.id.button_show_outlook);
        // Hidden until updateStatusBanner applies the shared visibility flag.
        outlookCard.setVisibility(View.GONE);
        closeOutlookButton.setOnClickListener(v -> hideOutlook(v));
        showOutlookButton.setOnClickListener(v -> showOutlook(v));

        final ImageView imageBtn = findViewById(R.id.img_twitter);
        imageBtn.setOnClickListener(v -> openTwitter(v));

        //Setup navigation
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Tabs mode lets the tabs act as the pager's indicator; each tab index equals its page
            // index.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        pagerAdapter = new SchedulePagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        zoneSelector = new ZoneSelector(prefs);
        Navigation.bind(zoneSelector);
        zoneSelector.observe(this, result -> ignoreResult(result));

        adContainer = findViewById(R.id.layout_main);
        // Usually a no-op here because adsReady is still false; a later callback places the
        // banner.
        updateAds();

        // Keeps the tab in step with swipes. The bounds check guards pages that appear before
        // onResume rebuilds the tabs.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {}

                @Override
                public void onPageSelected(int i) {
                    if (i < actionBar.getNavigationItemCount()) {
                        actionBar.setSelectedNavigationItem(i);
                    }

                    // Recomputes the stored schedules and redraws the banner for the newly shown
                    // area without reloading the fragments.
                    updateSchedules();
                    refreshSchedules(false);
                }

                @Override
                public void onPageScrollStateChanged(int i){}
            });

        // On the very first launch first_run is recorded, which starts the rating prompt's 21-day
        // wait.
        int launchCount = prefs.getInt("run_count", 0);

        if (launchCount == 0) {
            prefs.edit().putLong("first_run", System.currentTimeMillis()).apply();
        }

        prefs.edit().putInt("run_count", launchCount + 1).apply();

        // Catches "ui_theme" and "notifications_show_area_ads" changes made in the settings
        // screen.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // A null helper means location features are off; every later location call checks for it.
        locationHelper = LocationHelper.create(this);
        if (locationHelper != null) {
            permissionHelper = new PermissionHelper();
        }
        
        AdInitializer initializer = new AdInitializer();
        initializer.start(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.schedule_page, menu);
        return true;
    }

    /**
     * Releases the banner before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroyAd();
        }

        super.onDestroy();
    }

    /**
     * Replacing the stored intent lets the next onResume read an AREA_INDEX extra from this
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Most items open a screen and return true; help and upgrade fall through to the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_add_zone) {
            openAreaSearch();
            return true;
        } else if (id == R.id.action_edit_zones) {
            Intent areaListIntent = new Intent(this, AreaListActivity.class);
            startActivity(areaListIntent);
            return true;
        } else if (id == R.id.action_notices) {
            Intent noticesIntent = new Intent(this, NoticesActivity.class);
            startActivity(noticesIntent);
            return true;
        } else if (id == R.id.action_refresh) {
            Toast.makeText(getApplicationContext(), "Refreshing status", Toast.LENGTH_SHORT).show();
            // The refresh item only schedules a backend restart; new data comes back through the
            // broadcasts and the store observers.
            RestartBackendWorker.scheduleRestart(getApplicationContext());
            return true;
        } else if (id == R.id.action_share) {
            // Any failure while building or starting the share chooser is swallowed silently.
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        "Northwind Load Shedding Notifier");
                String shareText = "Have a look at this app that I have been using.  It notifies you of load shedding that will take place and has schedules for most of South Africa.  If your area isn't included you can contact the developer to get it added.\n\n";

                // Google Play Store
                shareText += "Google Play Store: https://play.google.com/store/apps/details?id=com.dallezo.loadsheddingnotifier \n\n";

                // Huawei AppGallery
                shareText += "Huawei AppGallery: https://appgallery.huawei.com/#/app/C000000000 \n\n";

                shareText += "www.notifier.example";
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(Intent.createChooser(sendIntent, "choose one"));

            } catch (Exception e) {}
            return true;
        } else if (id == R.id.action_email_developer) {
            sendEmail("Load Shedding Notifier", "");
            return true;
        } else if (id == R.id.action_report_schedule_errors) {
            sendEmail("Load Shedding Notifier - Schedule errors",
                "Please give a detailed description of the error in the schedules:\n\n" +
                "Suburb: \n" +
                "Province: \n" +
                "Details: \n");
            return true;
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("asset", "help.html");
            startActivity(intent);

        }
        else if (id == R.id.action_upgrade) {
            Intent launchUpgrade = new Intent(this, IapPurchaseActivity.class);
            startActivity(launchUpgrade);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the tab shown now so onResume can restore it. ActionBar returns -1 when no tab is
     * selected, and onResume ignores negative values.
     */
    @Override
    protected void onPause()
    {
        if (adView != null) {
            adView.pauseAd();
        }

        int position = actionBar.getSelectedNavigationIndex();

        zoneSelector.select(position);

        super.onPause();
    }

    /**
     * Passes the results to permissionHelper, whose callback from showRationale leads to
     * onLocationPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.handleResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs through the callback given to BannerAdManager.initialize.
     */
    private void onAdsInitialized()
    {
        adsReady = true;
        updateAds();
    }

    /**
     * Steps run in this order: publish the stored stage, restart on a theme change, restore
     * purchases and ads, reload areas, rebuild tabs, select a tab, run the first-resume prompts,
     * refresh pages and schedule the backend restart.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        analytics.logEvent("resume_main_activity");

        int currentStage = StageStore.readStage(prefs);
        // Publishing the stage notifies observers such as onEskomStatusChanged, which writes the
        // schedules for the areas loaded so far.
        eskomStatus.update(currentStage);

        // The restart uses the same intent; the new instance starts with themeChanged false, so it
        // does not loop.
        if (themeChanged) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }

        new PurchaseRestorer(this).restore((owned) -> onPurchasesRestored(owned));

        updateAds();
        if (adView != null) {
            adView.resumeAd();
        }

        // Must be set before notifyDataSetChanged because getCount returns zoneCount.
        zoneCount = prefs.getInt("num_zones", 0);
        zones.clear();

        ZoneFlags zoneFlags = ZoneFlags.get();
        // The flags are reset and rebuilt on each resume; capeTownSelected is set only if an
        // area's municipality matches that exact string.
        zoneFlags.reset();

        for (int i = 0; i < zoneCount; i++) {
            Area zone = AreaStore.getArea(i);
            zones.add(zone);

            if (zone.municipality.equals("City of Cape Town (Municipal customers)")) {
                zoneFlags.capeTownSelected = true;
            }
        }

        // Recounts the pages, then builds one tab for each page, titled by pageTitle.
        pagerAdapter.notifyDataSetChanged();
        actionBar.removeAllTabs();

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(
                actionBar
                    .newTab()
                    .setText(pagerAdapter.pageTitle(i))
                    .setTabListener(this));
        }

        Intent intent = getIntent();
        if (intent.hasExtra("AREA_INDEX")) {
            // AREA_INDEX selects that area once; it is removed so later resumes keep the saved tab.
            int targetZone = intent.getIntExtra("AREA_INDEX", 0);
            intent.removeExtra("AREA_INDEX");

            // Indexes at or above the tab count are ignored; the range check below also drops
            // negative values.
            if (targetZone < actionBar.getTabCount()) {
                zoneSelector.select(targetZone);
            }
        }

        int selectedTab = zoneSelector.selected();

        // Selecting the tab fires onTabSelected, which moves the pager to match.
        if (selectedTab >= 0 && selectedTab < zoneCount) {
            try {
                actionBar.setSelectedNavigationItem(selectedTab);
            } catch (Exception ex) {
                Log.e("error", "Exception while setting selected navigation tag", ex);
            }
        }

        if (firstResume) {
            // Show new version features

            try {
                // Both codes keep only their last seven digits before they are compared, for
                // example 123045678 becomes 3045678.
                int newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode % 10000000;
                int oldVersion = prefs.getInt("version_code", 0) % 10000000;

                // The new code is saved before the dialog shows, so the changelog appears once per
                // upgrade. A fresh install stores 0, so it sees the changelog too, and
                // showUpdateNotice then opens area search.
                if (oldVersion < newVersion) {
                    prefs.edit().putInt("version_code", newVersion).apply();

                    View changeLogDialog = LayoutInflater.from(this).inflate(R.layout.changelog_view, null);
                    Dialog d = new AlertDialog.Builder(this)
                            .setTitle("What's New")
                            .setIcon(android.R.drawable.ic_menu_info_details)
                            .setView(changeLogDialog)
                            .setCancelable(true)
                            .setNegativeButton("Close", (dialog, id) -> ignoreClick(dialog, id))
                            .create();

                    d.setOnDismissListener(dialog -> onChangelogDismissed(oldVersion, dialog));
                    d.show();
                }
                else if (zoneCount == 0) {
                    openAreaSearch();
                }
                else {
                    requestLocationPermission();
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        firstResume = false;

        // Only pages the adapter has already created or restored are refreshed; any exception is
        // logged so the resume can finish.
        try {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                BaseScheduleFragment fragment = pagerAdapter.fragmentAt(i);
                if (fragment != null) {
                    fragment.refresh();
                }
            }
        }
        catch (Exception ex) {
            Log.e("error", "Exception while refreshing fragments", ex);
        }

        RestartBackendWorker.scheduleRestart(getApplicationContext());
    }

    /**
     * A theme change only sets a flag, and the restart happens in the next onResume. A change to
     * area-ads notifications applies the notification settings at once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("ui_theme".equals(key)) {
            themeChanged = true;
        }
        else if ("notifications_show_area_ads".equals(key)) {
            NotificationSettings notificationSettings = new NotificationSettings(this);

            notificationSettings.apply();
        }
    }

    /**
     * The receiver is active only between onStart and onStop, so broadcasts sent while the screen
     * is hidden are missed here. On API 33 and above it is registered as not exported, so other
     * apps cannot send to it.
     */
    @Override
    protected void onStart() {
        IntentFilter filters = new IntentFilter();
        filters.addAction("ESKOM_STATUS_CHANGED");
        filters.addAction("PENDING_STATUSES_CHANGED");
        filters.addAction("SCHEDULE_CHANGED");

        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(statusReceiver, filters, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(statusReceiver, filters);

        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(statusReceiver);

        super.onStop();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    /**
     * Moving the pager fires onPageSelected, which syncs the tab back; the bounds check there
     * stops any loop.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

    private void onStatusClicked(View view)
    {
        showOutlookDialog();
    }

    /**
     * Runs on each national stage change: it rewrites the schedules, redraws the banner, then
     * refreshes every stored page without reloading its area.
     */
    private void onEskomStatusChanged(ChangeEvent event)
    {
        updateSchedules();
        refreshSchedules(false);

        if (pagerAdapter != null) {
            pagerAdapter.refreshFragments();
        }
    }

    private void onOutlookChanged(ChangeEvent event)
    {
        updateStatusBanner();
    }

    private void onOutlookCardClicked(View view)
    {
        showOutlookDialog();
    }

    private void hideOutlook(View view)
    {
        outlookState.setVisible(false);
    }

    /**
     * Returns the pager's current item only once it holds child views; with zero areas it stays
     * -1.
     */
    private int zoneSelectedIndex()
    {
        int zoneIndex = -1;

        if (pager.getChildCount() > 0) {
            zoneIndex = pager.getCurrentItem();
        }

        return zoneIndex;
    }

    /**
     * Public entry point that repeats the work done on a page change.
     */
    public void refreshAll()
    {
        updateSchedules();
        refreshSchedules(false);
    }

    /**
     * BackPressGuard gets the first chance; if it intercepts, it can finish the back press later
     * through onContinue. Next the rating prompt may take over. Only when neither acts does the
     * normal back press run.
     */
    @Override
    public void onBackPressed()
    {
        if (BackPressGuard.intercept(this, new BackPressGuard.Callback() {
            public void onContinue()
            {
                MainActivity.super.onBackPressed();
            }
        })) {
            return;
        }

        if (maybeShowRatingPrompt()) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * One page per saved area. The page class follows the theme at creation time, and each page is
     * recorded by position so the activity can refresh it.
     */
    public class SchedulePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * Holds only positions that getItem or instantiateItem have reached; fragmentAt returns
         * null for the rest.
         */
        SparseArray<BaseScheduleFragment> fragments = new SparseArray<>();

        public SchedulePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // The count comes from the outer activity's field, so it changes only when onResume
            // updates zoneCount.
            return zoneCount;
        }

        @Override
        public Fragment getItem(int position)
        {
            BaseScheduleFragment fragment;

            if (oldThemeSelected) {
                fragment = OldScheduleFragment.newInstance(position);
            }
            else {
                fragment = ScheduleFragment.newInstance(position);
            }

            // Recorded here so fragmentAt and refreshFragments can reach the new page.
            fragments.put(position, fragment);
            return fragment;
        }

        public BaseScheduleFragment fragmentAt(int index)
        {
            return fragments.get(index);
        }

        /** Pages the pager restores after the activity is recreated skip getItem, so they are kept here. */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            fragments.put(position, (BaseScheduleFragment) super.instantiateItem(container, position));
            return fragments.get(position);
        }

        /**
         * Expects position < zones.size(); a null area yields an empty title, and other names are
         * upper-cased in the default locale.
         */
        public CharSequence pageTitle(int position) {
            Locale l = Locale.getDefault();
            if (zones.get(position) == null)
                return "";
            return zones.get(position).name.toUpperCase(l);
        }

        public void refreshFragments()
        {
            for (int i = 0; i < fragments.size(); i++) {
                // Keys are positions, so the stored pages are walked by their place in the map
                // (valueAt), not looked up by key.
                BaseScheduleFragment fragment = fragments.valueAt(i);
                if (fragment != null) {
                    fragment.refresh();
                }
            }
        }

    }

    /**
     * Runs on the main thread while registered between onStart and onStop.
     */
    private class StatusChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts with no action are ignored before any string comparison.
            if (intent.getAction() == null) {
                return;
            }

            // PENDING_STATUSES_CHANGED and SCHEDULE_CHANGED (a downloaded suburb schedule) reload the
            // areas into the fragments; other actions do nothing here.
            if (intent.getAction().equals("PENDING_STATUSES_CHANGED")) {
                updateSchedules();
                refreshSchedules(true);
            }
            else if (intent.getAction().equals("SCHEDULE_CHANGED")) {
                refreshSchedules(true);
            }
        }
    }
}
