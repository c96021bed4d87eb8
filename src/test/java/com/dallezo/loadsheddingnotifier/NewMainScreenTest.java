/*
 * Tests the new main screen launched by an explicit intent. One test stores stage 2, writes a
 * downloaded schedule file with a stage 1 and a stage 3 slot for tomorrow, and adds a suburb area
 * and a block area. It then checks the tabs, the status line, the rows and the greying of the slot
 * above the stage, and finally that a recreated screen reloads when the file grows and
 * SCHEDULE_CHANGED is broadcast. The other test checks that with no areas, closing What's New
 * opens the area search.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.add_edit_area.AreaSearchActivity;
import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.schedule_page.MainActivity;
import com.dallezo.storage.AreaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import stage.StageStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The NEW main screen, started by an explicit intent as SettingsActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class NewMainScreenTest {

    @Test
    public void twoAreasGiveTwoTabsWithTheirRowsUnderTheStoredStage() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("version_code", 424).commit(); // no What's New
        StageStore.writeStage(prefs, 2);
        // an Eskom suburb, with its downloaded schedule file: two slots tomorrow, stage 1 and stage 3
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Tomorrow's date, so both slots are in the future at any time of day.
        String day = String.format("%tF", tomorrow);
        try (FileWriter file = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "suburb_77"))) {
            file.write("1," + day + ",06:00,08:30\n3," + day + ",16:00,18:30\n");
        }
        Area suburb = new Area();
        suburb.name = "Home";
        suburb.municipality = "Tshwane";
        suburb.suburb = "Hatfield";
        suburb.scheduleId = 77;
        Area block = new Area();
        block.name = "Work";
        block.municipality = "City of Cape Town";
        block.block = 1;
        AreaStore.getInstance().addArea(suburb);
        AreaStore.getInstance().addArea(block);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity activity = controller.get();
        // Lets the pages attach and lay out, so findViewByPosition returns views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, activity.getSupportActionBar().getTabCount());
        // Tab titles are the area names in capitals.
        assertEquals("HOME", activity.getSupportActionBar().getTabAt(0).getText().toString());
        assertEquals("WORK", activity.getSupportActionBar().getTabAt(1).getText().toString());
        // The status names Eskom and the suburb area's municipality, each at the stored stage 2.
        assertEquals("Eskom Status: Stage 2\nTshwane Status: Stage 2",
                ((TextView) activity.findViewById(R.id.text_status)).getText().toString());

        RecyclerView home = page(activity, 0);
        assertEquals(2, home.getAdapter().getItemCount());
        View first = home.getLayoutManager().findViewByPosition(0);
        assertEquals("06:00 - 08:30", ((TextView) first.findViewById(R.id.text_time)).getText().toString());
        assertEquals("Stage 1", ((TextView) first.findViewById(R.id.text_stage)).getText().toString());
        TextView second = home.getLayoutManager().findViewByPosition(1).findViewById(R.id.text_time);
        assertEquals("16:00 - 18:30", second.getText().toString());
        // stage 2 includes the stage 1 slot, not the stage 3 one, which is greyed
        assertTrue(((TextView) first.findViewById(R.id.text_time)).getCurrentTextColor() != second.getCurrentTextColor());
        assertEquals(0xffb0b0b0, second.getCurrentTextColor());
        // The block area has no downloaded file written, yet its page still has rows.
        assertTrue(page(activity, 1).getAdapter().getItemCount() > 0);

        // The new activity instance from recreate is used from here on.
        activity = controller.recreate().get();  // turned, then the schedule downloaded anew: the restored page reloads
        try (FileWriter file = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "suburb_77"), true)) {
            // The writer opens in append mode, adding a third slot after the two already in the
            // file.
            file.write("2," + day + ",20:00,22:30\n");
        }
        // setPackage keeps the broadcast inside the app's package.
        activity.sendBroadcast(new Intent("SCHEDULE_CHANGED").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Two earlier rows plus the appended one.
        assertEquals(3, page(activity, 0).getAdapter().getItemCount());
    }

    @Test
    public void withoutAreasClosingWhatsNewOpensTheAreaSearch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog by any means, not only a button, starts the area search.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AreaSearchActivity.class.getName(), started.getComponent().getClassName());
        // The "main" extra is what the search screen receives as its next activity.
        assertEquals("main", started.getStringExtra("nextActivity"));
    }

    /**
     * Finds the page whose fragment arguments carry the given section_number; throws an
     * AssertionError naming the index when none matches.
     */
    private static RecyclerView page(MainActivity activity, int index) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("section_number") == index)
                return fragment.getView().findViewById(R.id.list_schedule);
        }
        throw new AssertionError("no page " + index);
    }
}
