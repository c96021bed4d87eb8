package com.dallezo.loadsheddingnotifier;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import java.util.List;

public class SettingsActivity extends PreferenceActivity
{

    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            // value must not be null. bindSummary passes "" when nothing is stored.
            String stringValue = value.toString();

            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // This shows the entry label, not the stored value. A value that is not in the
                // list clears the summary.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            }
            else if (preference instanceof RingtonePreference)
            {
                if (TextUtils.isEmpty(stringValue))
                {
                    // No ringtone has been selected, set to silent
                    preference.setSummary(R.string.pref_ringtone_silent);
                }
                else
                {
                    Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                    // A URI that no longer resolves to a ringtone leaves the summary empty.
                    if (ringtone == null)
                    {
                        preference.setSummary(null);
                    }
                    else
                    {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            }
            else if (preference instanceof EditTextPreference)
            {
                // Only the alert time text preference shows its value as summary
                if (preference.getKey().equals("notifications_alert_time"))
                {
                    stringValue = stringValue + " minutes";

                    preference.setSummary(stringValue);
                }
            }
            else
            {
                preference.setSummary(stringValue);
            }
            // Returning true always lets the new value be saved.
            return true;
        }
    };

    private void loadPreferenceScreens()
    {
        // In two-pane mode the headers and fragments show these settings instead.
        if (!useSinglePane(this))
        {
            return;
        }

        // The container supplies the screen the categories are appended to. Each category is added
        // before its XML, so its preferences follow it in the list.
        addPreferencesFromResource(R.xml.pref_container);

        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_header_general);
        getPreferenceScreen().addPreference(category);
        addPreferencesFromResource(R.xml.pref_general);

        category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_header_notifications);
        getPreferenceScreen().addPreference(category);
        addPreferencesFromResource(R.xml.pref_notification);

        category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_header_twitter);
        getPreferenceScreen().addPreference(category);
        addPreferencesFromResource(R.xml.pref_twitter);

        category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_header_status_updates);
        getPreferenceScreen().addPreference(category);
        addPreferencesFromResource(R.xml.pref_status_updates);

        category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_header_grid_status_monitoring);
        getPreferenceScreen().addPreference(category);
        addPreferencesFromResource(R.xml.pref_grid_status_monitoring);

        bindSummary(findPreference("notifications_ringtone"));
        bindSummary(findPreference("notifications_alert_ringtone"));
        bindSummary(findPreference("notifications_alert_time"));
        bindSummary(findPreference("twitter_notifications"));
        bindSummary(findPreference("sync_frequency"));
        bindSummary(findPreference("grid_status_frequency"));
    }

    private static boolean isLargeScreen(Context ctx)
    {
        // Only the size bits of screenLayout are compared, and only XLARGE counts as large.
        int screenLayout =
                (ctx.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK);
        return screenLayout >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The preference must not be null, so every key passed in must exist in the XML loaded before
     * the call. Its stored value must be a String, since it is read with getString.
     */
    private static void bindSummary(Preference preference)
    {

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    private static boolean useSinglePane(Context ctx)
    {
        // Headers and fragments need Honeycomb, so older devices always get the single combined
        // list.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                || !isLargeScreen(ctx);
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Only these classes may be loaded through the fragment extra. A new settings fragment
        // must be listed here or it is rejected.
        if (fragmentName.equals(SettingsActivity.GeneralPreferenceFragment.class.getName()))
        {
            return true;
        }

        if (fragmentName.equals(SettingsActivity.NotificationPreferenceFragment.class.getName()))
        {
            return true;
        }

        if (fragmentName.equals(SettingsActivity.TwitterPreferenceFragment.class.getName()))
        {
            return true;
        }

        if (fragmentName.equals(SettingsActivity.DataSyncPreferenceFragment.class.getName()))
        {
            return true;
        }

        if (fragmentName.equals(SettingsActivity.GridStatusPreferenceFragment.class.getName()))
        {
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // In single-pane mode no headers are added, and the combined list from
        // loadPreferenceScreens is shown.
        if (!useSinglePane(this))
        {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onIsMultiPane()
    {
        // This is true exactly when useSinglePane is false, since that already implies a large
        // screen.
        return isLargeScreen(this) && !useSinglePane(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // This runs after onCreate has finished and does nothing in two-pane mode.
        loadPreferenceScreens();
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_general);

        }
    }

    /**
     * This fragment shows notification preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindSummary(findPreference("notifications_ringtone"));
            bindSummary(findPreference("notifications_alert_ringtone"));
            bindSummary(findPreference("notifications_alert_time"));

        }
    }

    /**
     * This fragment shows twitter preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TwitterPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_twitter);


            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindSummary(findPreference("twitter_notifications"));

        }
    }

    /**
     * This fragment shows status update preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_status_updates);


            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindSummary(findPreference("sync_frequency"));
        }
    }

    /**
     * This fragment shows grid status monitoring preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GridStatusPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_grid_status_monitoring);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindSummary(findPreference("grid_status_frequency"));

        }
    }

}
