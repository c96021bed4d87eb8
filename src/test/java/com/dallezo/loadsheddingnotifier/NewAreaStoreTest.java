/*
 * Tests that AreaStore reads and writes the same stored zones that ZoneStorage uses. A zone saved
 * through ZoneStorage reads back as an Area, an Area added through AreaStore reads back as a Zone,
 * and deleting the first area after confirming the dialog leaves the later one at index 0.
 * ZoneTimes.forArea is checked against ScheduleLoader on a bundled schedule file and against a
 * downloaded suburb file.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.model.QuietTime;
import com.dallezo.storage.AreaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import schedule.ScheduleItem;
import zonetimes.ZoneTimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The NEW area store shares the OLD zone files; an area's rows come from the OLD schedule files. */
@RunWith(RobolectricTestRunner.class)
public class NewAreaStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void areasAreTheOldZonesAndDeletingMovesTheLaterOnesUp() {
        ZoneStorage.Zone old = new ZoneStorage.Zone();
        old.zoneName = "Office";
        old.cityName = "Drakenstein";
        old.zoneType = 3;
        old.suburb = new ZoneItem("Paarl", "Drakenstein", "", 3);
        ZoneStorage.saveNewZone(context, old);
        Area area = new Area();
        area.name = "Home";
        area.suburb = "Hatfield";
        // The schedule id comes back as the zone's suburbId.
        area.scheduleId = 1234;
        QuietTime night = new QuietTime();
        night.days = 0x7f;
        night.startHour = 22;
        night.endHour = 6;
        area.quietTimes.add(night);
        AreaStore.getInstance().addArea(area);

        // Areas count from 0 in the order they were saved, so index 0 is the zone saved first.
        Area office = AreaStore.getArea(0);
        assertEquals("Office", office.name);
        assertEquals("Drakenstein", office.municipality);
        assertEquals(3, office.block);
        // A zone saved with a ZoneItem suburb has no schedule id and reads back as -1.
        assertEquals(-1, office.scheduleId);
        // ZoneStorage numbers zones from 1, so zone 2 is the area at index 1.
        ZoneStorage.Zone home = ZoneStorage.loadZone(context, 2);
        assertEquals("Home", home.zoneName);
        assertEquals(1234, home.suburbId);
        assertEquals(22, home.quietTimes.get(0).startHour);
        // The quiet time is compared by equals against the one added.
        assertEquals(night, AreaStore.getArea(1).quietTimes.get(0));

        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        // Deletion waits for the dialog; the callback receives true once the positive button is
        // pressed.
        AreaStore.getInstance().deleteArea(activity, 0, answers::add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, answers.get(0));
        // Reloading from storage shows that the deletion was written, not just made in memory.
        AreaStore.getInstance().load();
        assertEquals(1, AreaStore.getInstance().areas.size());
        assertEquals("Home", AreaStore.getInstance().areas.get(0).name);
    }

    @Test
    public void anAreaReadsTheScheduleFileTheOldScreenReads() throws Exception {
        Area block = new Area();
        block.municipality = "Lesedi"; // the OLD screen loads block n from eskom_even_zone(n + 9)
        block.block = 2;
        ScheduleLoader loader = new ScheduleLoader();
        // Block 2 plus 9 gives file eskom_even_zone11.
        loader.loadSchedule(context, "eskom_even_zone11", true);
        ZoneTimes times = ZoneTimes.forArea(block);
        assertEquals(loader.entries.size(), times.size());
        assertTrue(times.exactStageMatch);

        // an Eskom suburb reads its downloaded file; without stages 5 to 8 the day's heading moves on
        String day = String.format("%tF", System.currentTimeMillis() + 86400000L);
        try (FileWriter file = new FileWriter(new File(context.getFilesDir(), "suburb_5"))) {
            file.write("6," + day + ",08:00,10:30\n2," + day + ",18:00,20:30\n");
        }
        Area suburb = new Area();
        suburb.scheduleId = 5;
        times = ZoneTimes.forArea(suburb);
        List<ScheduleItem> rows = new ArrayList<>();
        // Rows arrive through the callback; only the stage 2 slot becomes a row.
        ZoneTimes.formatterFor(times).buildItems(times, null, true, rows::addAll);
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).stage);
        // The heading taken from the first entry, the dropped stage 6 slot, is carried onto the
        // one remaining row.
        assertEquals(times.get(0).description, rows.get(0).dateHeader);
        assertTrue(rows.get(0).dateHeader.length() > 0 && !rows.get(0).exactStage);
    }
}
