/*
 * Checks a first launch with no stored preferences: What's New shows as an AppCompat AlertDialog;
 * closing it with its negative button leaves the add-zone search and the notice as fragments
 * tagged "new_zone" and "notice"; the options menu then holds eight items, with help last.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsWhatsNewThenAddZoneAndNotice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the posted What's New dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew instanceof AlertDialog && whatsNew.isShowing());
        ((AlertDialog) whatsNew).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both fragments are looked up by tag, so they must be added under exactly these names.
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentByTag("new_zone") instanceof EasySearchDialogFragment);
        assertTrue(fragments.findFragmentByTag("notice") instanceof NoticeDialogFragment);

        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(8, menu.size());
        assertEquals(R.id.action_help, menu.getItem(7).getItemId());
    }
}
