/*
 * Lets the user pick a notification sound for each preference whose key ends in "_ringtone";
 * SettingsActivity opens this screen before Android O. The activity hosts
 * NotificationSettingsFragment and swaps in nested preference screens. The fragment shows each
 * stored sound as a summary and opens the system ringtone picker on click with request code 1. It
 * then writes the picked URI, as a string, under the clicked key in default shared preferences.
 */
package com.dallezo.loadsheddingnotifier.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;

public class NotificationSettingsActivity extends ThemedActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Builds the fragment named by the clicked preference, with its extras as arguments and caller
     * as target. The replace is added to the back stack so Back returns to the previous screen.
     * Returning true tells the caller the navigation was handled.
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
                .replace(R.id.notification_settings, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings_activity);
        // A recreated activity keeps the fragment the system restores, with its picker request.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.notification_settings, new NotificationSettingsFragment())
                    .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like Back, so it pops any nested screen first before leaving the
        // activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NotificationSettingsFragment extends PreferenceFragmentCompat {
        /**
         * Set on every preference click and kept across recreation. saveRingtone writes under
         * whichever key was clicked last.
         */
        private String selectedPreferenceKey;

        /**
         * Shows the ringtone's own title, or the fixed silent label when RingtoneManager finds no
         * ringtone for the URI.
         */
        private void setRingtoneSummary(Preference ringtonePreference, String ringtoneStringUri) {
            Ringtone ringtone =
                    RingtoneManager.getRingtone(
                            getContext(),
                            Uri.parse(ringtoneStringUri)
                    );

            String ringtoneDisplayTitle;

            ringtoneDisplayTitle = (ringtone != null ?
                    ringtone.getTitle(getContext())
                    : "Default ringtone (Silent)");

            ringtonePreference.setSummary(ringtoneDisplayTitle);
        }

        /**
         * With no context, or nothing stored under the key, this returns the system default
         * notification URI as a string. The picker and the summaries therefore treat an unset key
         * as the default sound.
         */
        private String getStoredRingtone(String ringtonePreferenceKey) {
            Context context = getContext();
            if (context == null) {
                return String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI);
            }

            String defaultVal = String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI);
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return appPreferences.getString(ringtonePreferenceKey, defaultVal);
        }

        private void saveRingtone(String ringtoneUri) {
            // Looks up the last clicked key. If that key is not on this screen, the summary update
            // is skipped, but the value is still stored below.
            Preference ringtonePreference = findPreference(selectedPreferenceKey);
            if (ringtonePreference != null) {
                setRingtoneSummary(ringtonePreference, ringtoneUri);
            }
            // apply() writes asynchronously, while the summary above already shows the new value.
            if (getContext() != null) {
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putString(
                                selectedPreferenceKey,
                                ringtoneUri
                        )
                        .apply();
            }
        }

        /**
         * Walks only the direct children of the root screen, so a ringtone preference nested
         * inside a category gets no summary here.
         */
        private void updateRingtoneSummaries() {
            PreferenceGroup screen = getPreferenceScreen();
        int prefCount = screen.getPreferenceCount();
            for (int i = 0; i < prefCount; i++) {
                Preference preference = screen.getPreference(i);
                if (preference != null) {
                    String preferenceKey = preference.getKey();
                    if (preferenceKey.endsWith("_ringtone")) {

                        String storedRingtoneUri = getStoredRingtone(preferenceKey);
                        setRingtoneSummary(
                                preference,
                                storedRingtoneUri
                        );
                    }
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Only results for request code 1 that carry data are handled here; everything else
            // goes to the superclass.
            if (requestCode == 1 && data != null) {
                Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                String ringtoneIdentifier;
                // The picker returns no URI when silent is chosen. That case is stored as the
                // empty string, the value read as silent.
                if (ringtoneUri != null) {
                    ringtoneIdentifier = ringtoneUri.toString();
                } else {
                    ringtoneIdentifier = "";
                }

                saveRingtone(ringtoneIdentifier);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Pairs with the restore in onCreatePreferences.
            outState.putString("selectedPreferenceKey", selectedPreferenceKey);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.notification_preferences, rootKey);
            // A picker opened before the screen was recreated still answers for the key clicked then.
            if (savedInstanceState != null)
                selectedPreferenceKey = savedInstanceState.getString("selectedPreferenceKey");

            // Runs on every creation, so the summaries reflect values stored while the screen was
            // away.
            updateRingtoneSummaries();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // The key is recorded on every click, not only ringtone ones, and saveRingtone uses it
            // when the picker answers.
            selectedPreferenceKey = preference.getKey();
            if (selectedPreferenceKey.endsWith("_ringtone")) {

                Intent intentRingtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                String storedRingtone = getStoredRingtone(selectedPreferenceKey);
                // an empty value stands for "silent", a missing one for the default sound
                Uri currentSelection = storedRingtone == null ? Settings.System.DEFAULT_NOTIFICATION_URI : storedRingtone.length() == 0 ? null : Uri.parse(storedRingtone);

                // With nothing stored, getStoredRingtone already returns the default URI string,
                // which parses back to the default. A stored "" passes null, which the picker
                // shows as silent.
                intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentSelection);

                // Request code 1 is the value onActivityResult matches.
                startActivityForResult(intentRingtone, 1);
                return true;
            } else {
                return super.onPreferenceTreeClick(preference);
            }
        }
    }
}
