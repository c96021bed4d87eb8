/*
 * Shows the app's main settings screen and its nested preference screens. Opening it with a
 * CANCEL_NOTIFICATION_ID extra dismisses that notification. It also scrolls to the preference that
 * controls that kind of notification and marks it with a tinted arrow icon. The notification
 * sounds entry opens per-channel system settings on Android O and later, or
 * NotificationSettingsActivity before that. The clear-data entry asks for confirmation, then wipes
 * stored data and preferences and starts MainActivity.
 */
package com.dallezo.loadsheddingnotifier.settings;

import analytics.Analytics;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;
import com.dallezo.loadsheddingnotifier.schedule_page.MainActivity;

import data.AppDataCleaner;

import graphics.DrawableTint;

public class SettingsActivity extends ThemedActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private Analytics analytics;
    /**
     * Static so that the static nested SettingsFragment can read it. onCreate sets it before the
     * fragment is added.
     */
    private static String appPackageName;

    /**
     * Same navigation as in NotificationSettingsActivity, but into R.id.settings.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        Bundle args = pref.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = Analytics.getInstance(this);
        analytics.logEvent("settings_open");

        // SettingsFragment reads the same extra again to choose a scroll target. Here it only
        // removes the notification, with id 0 as the fallback.
        if (getIntent() != null && getIntent().hasExtra("CANCEL_NOTIFICATION_ID")) {
            int notificationId = getIntent().getIntExtra("CANCEL_NOTIFICATION_ID", 0);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }

        appPackageName = getPackageName();

        setContentView(R.layout.settings_activity);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * No-op handler for the No button, since the dialog dismisses itself when a button is
         * pressed.
         */
        private static void ignoreDialog(DialogInterface dialog, int which) {
        }

        /**
         * Clears stored app data, then every default shared preference, then starts MainActivity,
         * so the app reopens with no areas or settings.
         */
        private void clearAppData(DialogInterface dialog, int which) {
            AppDataCleaner.clear();
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().clear().apply();
            startActivity(new Intent(getContext(), MainActivity.class));
        }

        private static CharSequence alertTimeSummary(EditTextPreference preference) {
            // With getText() returning "30", the summary reads "Trigger alert notifications 30 minutes
            // before load shedding".
            return "Trigger alert notifications " + preference.getText() + " minutes before load shedding";
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(com.dallezo.loadsheddingnotifier.R.xml.root_preferences, rootKey);

            // The summary provider recomputes the text from the current value whenever the
            // preference changes.
            Preference preference =  findPreference(
                    "notifications_alert_time");
            if (preference != null) {
                ((EditTextPreference)preference).setSummaryProvider((Preference.SummaryProvider<EditTextPreference>) SettingsFragment::alertTimeSummary);
            }

            Preference notificationSettingsPreference = findPreference("notification_ringtone_settings");
            if (notificationSettingsPreference != null) {
                // Made visible on every API level; onPreferenceTreeClick picks the path for the
                // running version.
                notificationSettingsPreference.setVisible(true);
            }

            try {
                // Any exception while finding or styling the target is swallowed, so the screen
                // still opens without the highlight.
                if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("CANCEL_NOTIFICATION_ID")) {

                    Preference scrollTarget = null;

                    int notificationId = getActivity().getIntent().getIntExtra("CANCEL_NOTIFICATION_ID", 0);
                    String notificationPrefKey = null;
                    // Maps each notification id to the key of the preference that controls it: 1
                    // notifications_show_status, 3 twitter_notifications, 4
                    // notifications_show_outlook, 5 area_notice_notifications_shown_type, 7
                    // notifications_show_area_ads. Every id of 1000 or more maps to
                    // notifications_show_alerts. So 1004 scrolls to the alerts preference, while 2
                    // or 6 scroll nowhere.
                    if (notificationId == 1) {
                        notificationPrefKey = "notifications_show_status";
                    } else if (notificationId == 3) {
                        notificationPrefKey = "twitter_notifications";
                    } else if (notificationId == 4) {
                        notificationPrefKey = "notifications_show_outlook";
                    } else if (notificationId == 5) {
                        notificationPrefKey = "area_notice_notifications_shown_type";
                    } else if (notificationId == 7) {
                        notificationPrefKey = "notifications_show_area_ads";
                    } else if (notificationId >= 1000) {
                        notificationPrefKey = "notifications_show_alerts";
                    }

                    if (notificationPrefKey != null) {
                        scrollTarget = findPreference(notificationPrefKey);
                    }

                    if (scrollTarget != null) {
                        scrollToPreference(scrollTarget);
                        scrollTarget.setIcon(R.drawable.ic_round_arrow_forward_24);
                        Drawable icon = scrollTarget.getIcon();
                        // The target's icon is replaced with an arrow tinted with the theme's
                        // buttonPositiveColor, falling back to 0 when the attribute is not set.
                        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[] { R.attr.buttonPositiveColor });
                        int alertColor = styledAttributes.getColor(0, 0);
                        // A TypedArray must be recycled once its values are read.
                        styledAttributes.recycle();
                        DrawableTint.apply(icon, alertColor);
                    }
                }
            } catch (Exception e) {
            }
        }

        private void openChannelSettings(DialogInterface dialog, int which) {

            // which is the tapped row's index, in the order of notificationTypes. 1 maps to area
            // alert, 2 to outlook, 3 to twitter and 4 to area notice; 0 or anything else falls
            // through to status.
            int channelId =
                    which == 1 ? R.string.area_alert_notification_channel_id :
                            which == 2 ? R.string.outlook_notification_channel_id :
                                    which == 3 ? R.string.twitter_notification_channel_id :
                                            which == 4 ? R.string.area_notice_notification_channel_id :
                                                    R.string.status_notification_channel_id;

            // Opens the system page for one notification channel, identified by this package and
            // the channel id string. This action exists only from Android O, the only versions on
            // which this dialog is offered.
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, appPackageName);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getContext().getString(channelId));
            startActivity(intent);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String preferenceKey = preference.getKey();
            if (preferenceKey.equals("notification_ringtone_settings")) {
                // Notification channels and their per-channel sound settings exist from Android O
                // on, so older versions fall back to the in-app ringtone screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence[] notificationTypes = new CharSequence[] {
                            "Status notifications",
                            "Area alert notifications",
                            "Outlook notifications",
                            "Twitter notifications",
                            "Area notice notifications"
                    };
                    Context ctx = getContext();
                    if (ctx != null) {
                        new AlertDialog.Builder(ctx)
                                .setTitle("Select notification type")
                                .setItems(notificationTypes, this::openChannelSettings)
                                .create().show();
                    }
                } else {
                    Intent intent = new Intent(getContext(), NotificationSettingsActivity.class);
                    startActivity(intent);
                }

                // Returning true marks the click as consumed, so the base class takes no further
                // action.
                return true;
            } else if (preferenceKey.equals("clear_app_data")) {

                Context ctx = getContext();
                if (ctx != null) {
                    // Only the Yes button runs clearAppData; otherwise the data is left untouched.
                    new AlertDialog.Builder(ctx)
                            .setTitle("Clear app data")
                            .setMessage("Are you sure you want to clear all areas and settings for Load Shedding Notifier?")
                            .setNegativeButton("No", SettingsFragment::ignoreDialog)
                            .setPositiveButton("Yes", this::clearAppData)
                            .create()
                            .show();
                }
                return true;
            } else {
                return super.onPreferenceTreeClick(preference);
            }
        }
    }
}
