/*
 * Robolectric tests for MainActivity's launcher features: menu items start share, email,
 * schedule-error report and help intents; the bars image opens the power grid status key; the
 * notice dismisses on tap; the rating prompt on back follows run and date rules; and older zone
 * preferences are migrated on launch. The @Before step marks one zone and the current version as
 * seen, so each launch goes straight to the main screen without first-start dialogs.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.dallezo.loadsheddingnotifier.StatusJobTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void oneZoneSeenBefore() {  // no What's New, no add-zone prompt
        // 424 matches the version_code the migration test sees written after upgrading, so
        // preferences at this value count as current.
        prefs().edit().putInt("version_code", 424).putInt("num_zones", 1).commit();
    }

    /**
     * Builds the real options menu and selects one item, then takes the next intent the activity
     * started; each call consumes the intent its own selection produced.
     */
    private static Intent pick(MainActivity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        activity.onOptionsItemSelected(item);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A chooser wraps the real intent in EXTRA_INTENT, so it is unwrapped; any other intent is
        // returned as started.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void shareEmailReportAndHelpStartTheirIntents() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent share = pick(activity, R.id.action_share);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.dallezo.loadsheddingnotifier"));
        Intent email = pick(activity, R.id.action_email_developer);
        assertEquals("developer@notifier.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Load Shedding Notifier", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must be exactly the version, digits and dots, followed by two newlines and
        // nothing else.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).matches("App version: [0-9.]+\n\n"));
        Intent report = pick(activity, R.id.action_report_schedule_errors);
        assertEquals("Load Shedding Notifier - Schedule errors", report.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Suburb: \nProvince: \nDetails: \n"));

        // The help item's own intent launches HelpActivity, so the test also checks which page
        // that screen loads.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, pick(activity, R.id.action_help)).setup().get();
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        // Reading a first byte above zero shows the asset exists and is not empty.
        assertTrue(help.getAssets().open("help.html").read() > 0);  // the page ships in the app
    }

    @Test
    public void barsOpenGridStatusKeyAndNoticeClosesOnTap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.img_bars).performClick();
        // Runs the work posted to the main looper so the dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog key = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(key.isShowing());
        assertEquals("Power grid status", shadowOf(key).getTitle());
        key.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(key.isShowing());

        // The notice is shown directly here, since the @Before preferences keep first start from
        // showing it.
        new NoticeDialogFragment().show(activity.getSupportFragmentManager(), "notice");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.txt_notice).performClick();
        // Asserted without idling the looper, so the tap dismisses the dialog at once.
        assertFalse(notice.isShowing());
    }

    @Test
    public void ratingPromptOnBackFollowsItsDates() {
        long now = System.currentTimeMillis();
        // 22 days since the first run and 11 since the last request clear both limits that the
        // later assertions test: more than 21 days and more than 10 days.
        prefs().edit().putInt("run_count", 5).putLong("first_run", now - 22 * DAY).putLong("last_rate_request", now - 11 * DAY).commit();
        assertTrue(promptOnBack());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) prompt.findViewById(R.id.check_dont_show_again)).setChecked(true);
        // Declining with the box ticked stores declined_rating, which then keeps back presses
        // silent.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("declined_rating", false));
        assertFalse(promptOnBack());

        // With the decline cleared, only the date rules can still hold the prompt back.
        prefs().edit().putBoolean("declined_rating", false).commit();
        assertFalse(promptOnBack());  // asked 0 days ago: not again within 10 days
        // Removing last_rate_request leaves first_run as the only date rule in play, and 20 days
        // is under the limit.
        prefs().edit().putLong("first_run", now - 20 * DAY).remove("last_rate_request").commit();
        assertFalse(promptOnBack());  // under 21 days since the first run
    }

    /**
     * Builds a fresh activity for each check and counts shown dialogs before and after back; true
     * only when a new dialog appeared and is still showing.
     */
    private static boolean promptOnBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size() > shown && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void upgradeZoneDataMigratesZonesOfAnOlderVersion() {
        Context context = RuntimeEnvironment.getApplication();
        // Version 48 with two zones makes the launch run the zone upgrade.
        prefs().edit().putInt("version_code", 48).putInt("num_zones", 2).commit();
        // Old zones live in their own preference files, zone_1 and zone_2, each with a city name
        // and a zone number.
        context.getSharedPreferences("zone_1", 0).edit().putString("city_name", "Steve Tshwete (Middelburg)").putInt("zone", 3).commit();
        context.getSharedPreferences("zone_2", 0).edit().putString("city_name", "Drakenstein").putInt("zone", 3).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The same old zone 3 maps to different numbers for different cities, so the upgrade
        // depends on the city name.
        assertEquals(12, context.getSharedPreferences("zone_1", 0).getInt("zone", 0));
        assertEquals(11, context.getSharedPreferences("zone_2", 0).getInt("zone", 0));  // 3 + 7 = 10 becomes 11
        assertEquals(424, prefs().getInt("version_code", 0));
        assertNull(context.getSharedPreferences("zone_1", 0).getString("zone_name", null));
    }
}
