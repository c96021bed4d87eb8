/*
 * Robolectric tests of the schedule page and of ScheduleLoader. The first test sets up two zones
 * in preferences, a municipal Cape Town zone and suburb 77, then drives the launcher's pager pages
 * through schedule and stage broadcasts and reads each row's stage code, time and active colour.
 * The second loads a written suburb file and checks sorting, labels and day separators. The
 * periodic-loader test recomputes each bundled raw schedule's occurrences on its own, then
 * compares them with the loader's slots before and after compute().
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchedulePageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsEachZonesRowsAndReactsToScheduleAndStageBroadcasts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("num_zones", 2).putInt("last_status", 3).commit();   // stage 2
        // Zone 1 is the municipal Cape Town zone. Zone 2 names only suburb 77, which has no
        // schedule file yet.
        context.getSharedPreferences("zone_1", 0).edit().putString("city_name", "City of Cape Town")
                .putInt("zone", 1).putString("zone_name", "Sea Point - Area 1").commit();
        context.getSharedPreferences("zone_2", 0).edit().putInt("suburb_id", 77)
                .putString("zone_name", "Fort Beaufort").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();  // turned: the pager restores its pages
        shadowOf(Looper.getMainLooper()).idle();
        // Pages are found by section number, not by pager position.
        MainActivity.ScheduleFragment municipal = page(activity, 1), suburb = page(activity, 2);

        // capetown_zone1 lists every stage in full: only stage 2's rows are active at stage 2.
        assertTrue(rows(municipal).size() > 4);
        // Row codes are the stage plus one, as with last_status, so at stage 2 the active rows are
        // exactly those with code 3.
        for (String row : rows(municipal)) assertEquals(row, row.startsWith("3"), row.endsWith(" active"));
        assertTrue(rows(suburb).isEmpty());
        // 0 is View.VISIBLE, so the info text shows while the suburb has no schedule.
        assertEquals(0, suburb.getView().findViewById(R.id.text_info).getVisibility());

        // The suburb's schedule arrives (as ScheduleStore writes it) and SCHEDULE_CHANGED reloads it.
        String tomorrow = String.format("%tF", System.currentTimeMillis() + 86400000L);
        // The file's stages 3 and 1 show as codes 4 and 2, sorted by time, and at stage 2 only the
        // stage 1 slot is active.
        write("suburb_77", "3," + tomorrow + ",12:00,14:30\n1," + tomorrow + ",08:00,10:30\n");
        context.sendBroadcast(new Intent("SCHEDULE_CHANGED").setPackage(context.getPackageName()).putExtra("SUBURB_ID", 77));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2 08:00 - 10:30 active", "4 12:00 - 14:30 inactive"), rows(suburb));

        // Code 4 rows turn active on both pages, so STAGE_NUMBER is read on the same scale as
        // last_status and the row codes.
        context.sendBroadcast(new Intent("STATUS_CHANGED").setPackage(context.getPackageName()).putExtra("STAGE_NUMBER", 4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2 08:00 - 10:30 active", "4 12:00 - 14:30 active"), rows(suburb));
        for (String row : rows(municipal)) assertEquals(row, row.startsWith("4"), row.endsWith(" active"));
    }

    @Test
    public void prepareEntriesOrdersLabelsAndSeparatesDaysAfterStages5To8AreDropped() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 1);
        // d1 is tomorrow and d2 the day after. Only `day` is moved later, so the separators are
        // built from it.
        String d1 = String.format("%tF", day), yesterday = String.format("%tF", System.currentTimeMillis() - 86400000L);
        day.add(Calendar.DAY_OF_YEAR, 1);
        String d2 = String.format("%tF", day);
        // The lines are written out of order. The stage 5 slot on d1 and yesterday's slot are not
        // expected in the result, and d1's 22:00-00:30 slot crosses midnight.
        write("suburb_5", "2," + d2 + ",06:00,08:30\n5," + d1 + ",18:00,20:30\n1," + yesterday + ",10:00,12:30\n"
                + "3," + d1 + ",22:00,00:30\n1," + d1 + ",04:00,06:30\n4," + d2 + ",02:00,04:30\n");
        ScheduleLoader loader = new ScheduleLoader();
        assertTrue(loader.loadSuburbSchedule(context, "suburb_5"));
        // A missing file gives false.
        assertFalse(loader.loadSuburbSchedule(context, "suburb_6"));
        loader.removeStage5To8();
        loader.prepareEntries();

        List<String> seen = new ArrayList<>();
        for (Timeslot slot : loader.entries)
            seen.add(String.format("%tF %<tR-%tR %s [%s]", slot.start, slot.end, slot.label, slot.description));
        day.add(Calendar.DAY_OF_YEAR, -1);
        // The separator is the weekday, the day of the month and the month name, for example
        // "Tuesday, 5 March".
        String sep1 = String.format("%tA, %<te %<tB", day);
        day.add(Calendar.DAY_OF_YEAR, 1);
        String sep2 = String.format("%tA, %<te %<tB", day);
        assertEquals(List.of(d1 + " 04:00-06:30 1 [" + sep1 + "]", d1 + " 22:00-00:30 3 []",
                d2 + " 02:00-04:30 4 [" + sep2 + "]", d2 + " 06:00-08:30 2 []"), seen);
        // Suburb schedules do not require an exact stage match.
        assertFalse(loader.exactStageMatch);
    }

    /** Each line's slots fall on its day of the period, the first not yet ended; compute() moves them on. */
    @Test
    public void periodicLoadersPlaceSlotsOnTheirDaysAndComputeMovesThemOn() throws Exception {
        check("capetown_zone1", 0, 1, true);
        check("moqhaka_zone1", 0, 1, false);
        check("buffalo_city_zone1", 7, 1, true);
        check("pe_zone1", 8, 4, true);
        check("abaqulusi_zone1", 5, 6, false);
        check("umhlathuze_zone1", 49, 1, false);
    }

    /** period 0: day of the month; 7: day of the week from Monday = 1; else day of a cycle from the file's first line. */
    private void check(String name, int period, int copies, boolean exact) throws Exception {
        ScheduleLoader loader = new ScheduleLoader();
        // Each prefix picks its loader, and the loaders given `true` are expected to report an
        // exact stage match.
        if (name.startsWith("capetown")) loader.loadSchedule(context, name, true);
        else if (name.startsWith("moqhaka")) loader.loadZoneSchedule(context, name);
        else if (name.startsWith("buffalo")) loader.loadBuffaloCitySchedule(context, name, true);
        else if (name.startsWith("pe_")) loader.loadNelsonMandelaBaySchedule(context, name, true);
        else if (name.startsWith("abaqulusi")) loader.loadAbaqulusiSchedule(context, name);
        else loader.loadUmhlathuzeSchedule(context, name);
        assertEquals(name, exact, loader.exactStageMatch);

        String[] lines = NumberParser.readLines(context, context.getResources().getIdentifier(name, "raw", context.getPackageName()));
        boolean cycle = period != 0 && period != 7;
        // Cycle files start with the cycle's first date, so their slot lines begin at index 1.
        LocalDate cycleStart = cycle ? LocalDate.parse(lines[0]) : null;
        List<Long> first = new ArrayList<>(), next = new ArrayList<>();
        for (int i = cycle ? 1 : 0; i < lines.length; i++) {
            String[] f = lines[i].split(",");
            // Field 1 is the day number. The length in minutes lies in 1..1440, so 22:00-00:30
            // gives (30-1320+1439)%1440+1 = 150 and equal times give a full day.
            int dayNo = Integer.parseInt(f[1]), start = minutes(f[2]), length = (minutes(f[3]) - start + 1440 - 1) % 1440 + 1;
            // The search starts yesterday, so a slot from yesterday that runs past midnight still
            // counts if it has not ended.
            LocalDate date = LocalDate.now().minusDays(1);
            // The first `copies` occurrences not yet ended are what the loader should hold now,
            // and the following `copies` are where compute() should move them.
            for (int found = 0; found < 2 * copies; date = date.plusDays(1)) {
                boolean on = period == 0 ? date.getDayOfMonth() == dayNo : period == 7 ? date.getDayOfWeek().getValue() == dayNo
                        : Math.floorMod(ChronoUnit.DAYS.between(cycleStart, date), period) == dayNo - 1;
                Calendar at = Calendar.getInstance();
                // clear() zeroes seconds and milliseconds, so times compare exactly with the
                // loader's.
                at.clear();
                at.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), start / 60, start % 60);
                if (on && at.getTimeInMillis() + length * 60000L > System.currentTimeMillis())
                    (found++ < copies ? first : next).add(at.getTimeInMillis());
            }
        }
        assertEquals(name, sorted(first), starts(loader.entries));
        for (Timeslot slot : loader.entries) {
            long length = slot.end.getTimeInMillis() - slot.start.getTimeInMillis();
            // compute() must move a slot to its next occurrence while keeping its length.
            slot.compute();
            assertEquals(name, length, slot.end.getTimeInMillis() - slot.start.getTimeInMillis());
        }
        assertEquals(name, sorted(next), starts(loader.entries));
    }

    private static int minutes(String time) {
        // Appending ":0" lets a bare hour parse: "18" gives 1080, and "18:30" still uses only its
        // first two parts.
        String[] hm = (time + ":0").split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    private static List<Long> sorted(List<Long> list) {
        // The list is sorted in place and the same list is returned.
        Collections.sort(list);
        return list;
    }

    private static List<Long> starts(List<Timeslot> slots) {
        List<Long> list = new ArrayList<>();
        for (Timeslot slot : slots) list.add(slot.start.getTimeInMillis());
        return sorted(list);
    }

    private void write(String name, String text) throws Exception {
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), name))) {
            out.write(text);
        }
    }

    private static MainActivity.ScheduleFragment page(MainActivity activity, int section) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof MainActivity.ScheduleFragment && ((MainActivity.ScheduleFragment) fragment).sectionNumber == section)
                return (MainActivity.ScheduleFragment) fragment;
        // Fails the test when no restored page has that section.
        throw new AssertionError("no page " + section);
    }

    /** "<stage code> <time text> active|inactive" for each row, as the page's adapter binds it. */
    private static List<String> rows(MainActivity.ScheduleFragment page) {
        ListView list = page.getView().findViewById(R.id.list_schedule);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is bound fresh with no view to reuse, and black text marks an active row.
            TextView time = adapter.getView(i, null, list).findViewById(R.id.text_time);
            rows.add(((Timeslot) adapter.getItem(i)).type + " " + time.getText()
                    + (time.getCurrentTextColor() == 0xff000000 ? " active" : " inactive"));
        }
        return rows;
    }
}
