/*
 * Robolectric tests that drive the two settings screens through their preference fragments and
 * check where each user action ends up: in the default SharedPreferences, the area store, the
 * notification manager or an intent the activity started. Each test builds its activity with
 * setup(), finds the PreferenceFragmentCompat by container id through the fragment helper, clicks
 * preferences or feeds activity results straight to the fragment, and then reads the prefs field
 * back. The screens and the tests share one default preferences file, so what a screen writes is
 * what the assertions read.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.settings.NotificationSettingsActivity;
import com.dallezo.loadsheddingnotifier.settings.SettingsActivity;
import com.dallezo.storage.AreaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The application Robolectric creates for the current test; prefs below is its default
     * preferences file, which the preference screens write.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Returns whatever fragment sits in the given container id. The cast throws ClassCastException
     * if that container holds some other fragment type, and the result is null if nothing is
     * attached there.
     */
    private static PreferenceFragmentCompat fragment(FragmentActivity activity, int container) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Starting with CANCEL_NOTIFICATION_ID 4 must remove notification 4, give the outlook
     * preference an icon but not the status one, and bind the alert time to its summary.
     */
    @Test
    public void settingsFromANotificationCancelsItHighlightsItsSettingAndStoresWhatTheJobsRead() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 4, the same id the intent carries, so the empty list
        // checked below shows the activity cancelled it.
        notifications.notify(4, new Notification());
        Intent start = new Intent(app, SettingsActivity.class).putExtra("CANCEL_NOTIFICATION_ID", 4);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, start).setup().get();
        // Runs the tasks queued on the main looper so work the activity posted during setup is
        // done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        PreferenceFragmentCompat settings = fragment(activity, R.id.settings);
        assertNotNull(settings.findPreference("notifications_show_outlook").getIcon());
        assertNull(settings.findPreference("notifications_show_status").getIcon());
        EditTextPreference alertTime = settings.findPreference("notifications_alert_time");
        // With nothing stored the summary shows 60, the same value the getString call below falls
        // back to.
        assertEquals("Trigger alert notifications 60 minutes before load shedding", alertTime.getSummary());
        assertTrue(settings.findPreference("notification_ringtone_settings").isVisible());

        // what the user changes here is what StatusJob and CheckAlertsJob read
        ((SwitchPreferenceCompat) settings.findPreference("notifications_show_status")).performClick();
        // setText persists through the preference itself, so the read below sees "15" with no
        // separate commit.
        alertTime.setText("15");
        // A fallback of true makes this fail unless the click stored false.
        assertFalse(prefs.getBoolean("notifications_show_status", true));
        assertEquals("15", prefs.getString("notifications_alert_time", "60"));
        // The summary follows the new text, going from 60 to 15.
        assertEquals("Trigger alert notifications 15 minutes before load shedding", alertTime.getSummary());
    }

    /**
     * Cancel in the clear-data dialog must keep both areas and the stored alert time; OK must
     * empty preferences and areas and start the schedule screen.
     */
    @Test
    public void clearAppDataAsksThenEmptiesAreasAndPreferencesAndOpensTheMainScreen() {
        AreaStore.getInstance().load(); // the store outlives the test application that an earlier test used
        for (String name : new String[] {"Home", "Work"}) {
            Area area = new Area();
            area.name = name;
            AreaStore.getInstance().addArea(area);
        }
        // commit writes synchronously, so both values are stored before the activity is built.
        prefs.edit().putString("notifications_alert_time", "15").putBoolean("show_all_stages", true).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = fragment(activity, R.id.settings);

        // The first round taps the negative button and must leave the seeded value and both areas
        // untouched.
        settings.findPreference("clear_app_data").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("15", prefs.getString("notifications_alert_time", null));
        assertEquals(2, AreaStore.getInstance().areas.size());

        // The second round confirms, and idling lets the clearing and the start of the next
        // activity run before the checks.
        settings.findPreference("clear_app_data").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getAll().isEmpty());
        assertTrue(AreaStore.getInstance().areas.isEmpty());
        // On the emptied store getArea(0) still returns an area, whose name is the empty string.
        assertEquals("", AreaStore.getArea(0).name);
        assertTrue(app.getSharedPreferences("zone_2", 0).getAll().isEmpty());
        // The full package is needed because this test's own package also holds a MainActivity
        // class.
        assertEquals(com.dallezo.loadsheddingnotifier.schedule_page.MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A picked URI must be stored as its string, a silent pick as "", and a result that arrives
     * after the activity is recreated must still land under the right key.
     */
    @Test
    public void ringtonePickerStoresTheChoiceAndSilentIsReadBackAsSilent() {
        // The controller is kept so the activity can be recreated later in this test.
        ActivityController<NotificationSettingsActivity> controller = Robolectric.buildActivity(NotificationSettingsActivity.class).setup();
        NotificationSettingsActivity activity = controller.get();
        PreferenceFragmentCompat sounds = fragment(activity, R.id.notification_settings);
        Preference alertSound = sounds.findPreference("notifications_alert_ringtone");

        alertSound.performClick();
        // Clicking the preference must start the system ringtone picker instead of changing the
        // value itself.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The result goes straight to the fragment with request code 1, and the fragment stores
        // the URI's string form.
        sounds.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("notifications_alert_ringtone", null));

        // Silent: the picker returns no URI; the jobs (NotificationHelper) and the next picker read "" as silent
        sounds.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals("", prefs.getString("notifications_alert_ringtone", null));
        alertSound.performClick();
        picker = shadowOf(activity).getNextStartedActivity();
        // The existing-URI extra is present but null, which the system picker takes to mean that
        // silent is the current choice.
        assertTrue(picker.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        assertNull(picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        // Opens the picker for the general ringtone; the activity is then recreated before the
        // picker's result arrives.
        sounds.findPreference("notifications_ringtone").performClick();
        sounds = fragment(controller.recreate().get(), R.id.notification_settings);  // turned while the picker is open
        sounds.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The result reaches the rebuilt fragment and is stored under notifications_ringtone, not
        // the alert key, so which preference opened the picker survives the recreation.
        assertEquals(tone.toString(), prefs.getString("notifications_ringtone", null));
    }
}
