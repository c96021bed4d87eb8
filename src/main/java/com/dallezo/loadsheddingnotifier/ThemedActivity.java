/*
 * Base activity that reads the "ui_theme" preference in onCreate and applies the matching style
 * before subclasses build their views. It records in oldThemeSelected whether the "old_theme"
 * value, which selects AppTheme, was chosen.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class ThemedActivity extends AppCompatActivity
{
    /**
     * Set only in onCreate, and true only when the stored value is "old_theme". Subclasses should
     * read it only after calling super.onCreate.
     */
    protected boolean oldThemeSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference reads as "light_theme".
        String uiTheme = sharedPreferences.getString("ui_theme", "light_theme");

        int themeId;

        switch (uiTheme)
        {
            case "light_theme":
                themeId = R.style.AppTheme_Light;
                oldThemeSelected = false;
                break;
            case "dark_theme":
                themeId = R.style.AppTheme_Dark;
                oldThemeSelected = false;
                break;
            case "old_theme":
                themeId = R.style.AppTheme;
                oldThemeSelected = true;
                break;
            // Any unrecognised stored value falls back to the light style, the same as the
            // default.
            default:
                themeId = R.style.AppTheme_Light;
                oldThemeSelected = false;
        }

        // The subclasses shown call setContentView only after super.onCreate, so their layouts are
        // inflated with this style.
        setTheme(themeId);
    }
}
