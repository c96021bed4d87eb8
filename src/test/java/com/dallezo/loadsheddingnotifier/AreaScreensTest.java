/*
 * Robolectric tests that drive the area screens end to end. They cover searching suburbs, adding
 * an area with quiet times, listing, renaming and deleting areas, and editing or deleting quiet
 * times. Each test runs against a ReplacementServer started from stubs/replacement/data before it
 * and stopped after it. Results are passed between screens by hand: the test takes the next
 * started intent from the shadow activity and feeds a result back with receiveResult. Helpers run
 * the main looper, poll for asynchronous results and read text from lists and dialogs.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.add_edit_area.AddAreaActivity;
import com.dallezo.loadsheddingnotifier.add_edit_area.AreaListActivity;
import com.dallezo.loadsheddingnotifier.add_edit_area.AreaSearchActivity;
import com.dallezo.loadsheddingnotifier.add_edit_area.EditAreaActivity;
import com.dallezo.loadsheddingnotifier.add_edit_area.QuietTimeActivity;
import com.dallezo.loadsheddingnotifier.add_edit_area.SearchArea;
import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.model.QuietTime;
import com.dallezo.storage.AreaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The NEW area screens (issue 7): search, add, edit, quiet times, list. */
@RunWith(RobolectricTestRunner.class)
public class AreaScreensTest {
    private ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start(new File("stubs/replacement/data"));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void aSuburbFoundByNameIsAddedAndItsOpenPageFillsWithTheDownloadedSchedule() throws Exception {
        // With nextActivity set to zoneList, the test expects a picked suburb to open
        // AddAreaActivity for a result.
        AreaSearchActivity search = Robolectric.buildActivity(AreaSearchActivity.class,
                new Intent().putExtra("nextActivity", "zoneList")).setup().get();
        RecyclerView list = search.findViewById(R.id.lst_suburbs);
        ((EditText) search.findViewById(R.id.edt_easy_search_suburb)).setText("Bots");
        // Search results arrive asynchronously, so the list is polled rather than checked after a
        // single idle.
        waitFor(() -> text(list).contains("Botshabelo Section A"));      // Eskom's FindSuburbs
        assertTrue(text(list).contains("Botshabelo - Zone 5"));          // the app's municipal lists
        assertEquals("Click your area in the list below", feedback(search));
        clickRow(list, "Botshabelo Section A");
        // The pick must start AddAreaActivity with request code 1 and the suburb as a serialized
        // SearchArea carrying the id the server data gives it.
        ShadowActivity.IntentForResult add = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(AddAreaActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(1, add.requestCode);
        SearchArea area = (SearchArea) add.intent.getSerializableExtra("search_area");
        assertEquals("Botshabelo Section A", area.suburb);
        assertEquals(1018001, area.scheduleId);
        // An OK result from the add screen makes the search screen finish.
        shadowOf(search).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertTrue(search.isFinishing());

        AddAreaActivity added = Robolectric.buildActivity(AddAreaActivity.class, add.intent).setup().get();
        ((EditText) added.findViewById(R.id.edit_zone_name)).setText("Home");
        added.findViewById(R.id.btnSave).performClick();
        // The main screen is kept in ZoneJobsTest's static field because its helpers run the jobs
        // and check the page on that activity.
        ZoneJobsTest.activity = Robolectric.buildActivity(com.dallezo.loadsheddingnotifier.schedule_page.MainActivity.class).setup().get();
        ZoneJobsTest.runJobs("GET_SCHEDULE_TAG");                         // the download the save started
        ZoneJobsTest.assertShowsDownloadedSchedule(1018001);
    }

    @Test
    public void shortOrEmptySearchesGiveFeedbackAndNoAreas() {
        AreaSearchActivity search = Robolectric.buildActivity(AreaSearchActivity.class).setup().get();
        EditText field = search.findViewById(R.id.edt_easy_search_suburb);
        RecyclerView list = search.findViewById(R.id.lst_suburbs);
        field.setText("Bo");
        idle();
        assertEquals("Type at least 3 letters to start searching", feedback(search));
        // A cleared field hides the feedback view, so visibility is checked directly; feedback()
        // would return the same empty string for a shown but empty view.
        field.setText("");
        idle();
        assertEquals(View.GONE, search.findViewById(R.id.text_feedback).getVisibility());
        // A query long enough to reach the server but matching nothing shows feedback and leaves
        // the adapter with no rows.
        field.setText("Zzzq");
        waitFor(() -> feedback(search).equals("No matching suburbs found"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void anAddedAreaWithAQuietTimeIsStoredWhereTheMainScreensReadIt() {
        // The search step is skipped by building the SearchArea that the add screen reads from its
        // search_area extra.
        SearchArea found = new SearchArea();
        found.suburb = "Bothaville";
        found.municipality = "Nala";
        found.region = "Free State";
        found.scheduleId = 1011740;
        ActivityController<AddAreaActivity> controller = Robolectric.buildActivity(AddAreaActivity.class,
                new Intent().putExtra("search_area", found)).setup();
        AddAreaActivity add = controller.get();
        ((EditText) add.findViewById(R.id.edit_zone_name)).setText("Home");
        // The add button opens a dialog of presets, and the chosen one opens in QuietTimeActivity
        // for a result, starting at 22:00.
        add.findViewById(R.id.btn_add_quiet_time).performClick();
        clickDialogItem(3);                                              // "Nights"
        Intent quietTimeRequest = shadowOf(add).getNextStartedActivityForResult().intent;
        QuietTimeActivity quiet = Robolectric.buildActivity(QuietTimeActivity.class, quietTimeRequest).setup().get();
        assertEquals("22:00", ((TextView) quiet.findViewById(R.id.txtStartTime)).getText().toString());
        quiet.findViewById(R.id.btnSave).performClick();
        // The editor's own result intent is delivered back, and the add screen adds the quiet time
        // to its list.
        shadowOf(add).receiveResult(quietTimeRequest, Activity.RESULT_OK, shadowOf(quiet).getResultIntent());
        controller.pause().resume();                                     // back from the editor: the typed name stays
        ((ListView) add.findViewById(R.id.list_quiet_times)).performItemClick(null, 0, 0);
        // Clicking the first quiet time reopens it in a new editor, where Sunday is cleared before
        // saving.
        quietTimeRequest = shadowOf(add).getNextStartedActivityForResult().intent;
        quiet = Robolectric.buildActivity(QuietTimeActivity.class, quietTimeRequest).setup().get();
        ((android.widget.CheckBox) quiet.findViewById(R.id.chk_sunday)).setChecked(false);
        quiet.findViewById(R.id.btnSave).performClick();                 // the edited entry replaces the first
        shadowOf(add).receiveResult(quietTimeRequest, Activity.RESULT_OK, shadowOf(quiet).getResultIntent());
        add.findViewById(R.id.btnSave).performClick();
        assertTrue(add.isFinishing());

        // The area is read back through both stores: ZoneStorage is asked for zone 1, while
        // AreaStore holds the same area at index 0. The edited quiet time should start at hour 22
        // with days 63.
        ZoneStorage.Zone zone = ZoneStorage.loadZone(add, 1);              // the OLD main screen's read
        assertEquals("Home", zone.zoneName);
        assertEquals(1011740, zone.suburbId);
        assertEquals(1, zone.quietTimes.size());
        assertEquals(22, zone.quietTimes.get(0).startHour);
        assertEquals(63, zone.quietTimes.get(0).days);
        assertEquals("Home", AreaStore.getArea(0).name);                   // the NEW main screen's read
    }

    @Test
    public void theListOpensAnAreaToRenameAndDeleteIt() {
        // Areas keep the order they were added in, so Work is at index 0 and Home at index 1 in
        // both the list and the store.
        AreaStore.getInstance().addArea(area("Work"));
        AreaStore.getInstance().addArea(area("Home"));
        AreaListActivity areas = Robolectric.buildActivity(AreaListActivity.class).setup().get();
        idle();
        ListView list = areas.findViewById(R.id.list_zones);
        assertEquals("Home", list.getAdapter().getItem(1).toString());
        // Clicking Home starts EditAreaActivity with a plain intent, which is reused below for the
        // delete.
        list.performItemClick(null, 1, 1);
        Intent editIntent = shadowOf(areas).getNextStartedActivity();
        ActivityController<EditAreaActivity> controller = Robolectric.buildActivity(EditAreaActivity.class, editIntent).setup();
        EditAreaActivity edit = controller.get();
        EditText name = edit.findViewById(R.id.edit_zone_name);
        assertEquals("Home", name.getText().toString());
        name.setText("Cottage");
        // Pausing and resuming checks that the typed but unsaved name survives the screen losing
        // focus.
        controller.pause().resume();                                     // the typed name stays
        assertEquals("Cottage", name.getText().toString());
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("Cottage", AreaStore.getArea(1).name);

        // A fresh edit screen from the same intent deletes the area; button1 is the dialog's
        // positive button, which confirms it.
        edit = Robolectric.buildActivity(EditAreaActivity.class, editIntent).setup().get();
        shadowOf(edit).clickMenuItem(R.id.action_delete_zone);
        clickDialogButton(android.R.id.button1);
        assertTrue(edit.isFinishing());
        // After reloading the store, only Work should remain, now at index 0.
        AreaStore.getInstance().load();
        assertEquals(1, AreaStore.getInstance().areas.size());
        assertEquals("Work", AreaStore.getArea(0).name);
    }

    @Test
    public void anEditedQuietTimeReplacesTheOneEditedAndCanThenBeDeleted() {
        Area home = area("Home");
        home.quietTimes.add(quietTime(31, 8, 17));
        home.quietTimes.add(quietTime(31, 22, 6));
        AreaStore.getInstance().addArea(home);
        // The area and its index are passed in through the area_data and area_idx extras.
        EditAreaActivity edit = Robolectric.buildActivity(EditAreaActivity.class,
                new Intent().putExtra("area_data", home).putExtra("area_idx", 0)).setup().get();
        ListView list = edit.findViewById(R.id.list_quiet_times);
        list.performItemClick(null, 1, 1);
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        QuietTimeActivity quiet = Robolectric.buildActivity(QuietTimeActivity.class, request).setup().get();
        ((android.widget.CheckBox) quiet.findViewById(R.id.chk_saturday)).setChecked(true);
        quiet.findViewById(R.id.btnSave).performClick();
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(quiet).getResultIntent());
        // Checking Saturday turns the second entry's days from 31 into 63; that entry is replaced
        // in place and the first stays untouched.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(quietTime(31, 8, 17), list.getAdapter().getItem(0));
        assertEquals(quietTime(63, 22, 6), list.getAdapter().getItem(1));

        list.performItemClick(null, 1, 1);
        request = shadowOf(edit).getNextStartedActivityForResult().intent;
        quiet = Robolectric.buildActivity(QuietTimeActivity.class, request).setup().get();
        ((android.widget.CheckBox) quiet.findViewById(R.id.chk_monday)).setChecked(false); // changed, then deleted
        shadowOf(quiet).clickMenuItem(R.id.action_delete_zone);
        clickDialogButton(android.R.id.button1);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(quiet).getResultIntent());
        // Monday was changed before the delete, yet the result removes the entry outright, leaving
        // only the first quiet time.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(quietTime(31, 8, 17), list.getAdapter().getItem(0));
    }

    /**
     * Every test area is the same suburb, id 1011740 in Nala, so only the name tells them apart.
     */
    private static Area area(String name) {
        Area area = new Area();
        area.name = name;
        area.municipality = "Nala";
        area.suburb = "Bothaville";
        area.scheduleId = 1011740;
        return area;
    }

    private static QuietTime quietTime(int days, int startHour, int endHour) {
        QuietTime quietTime = new QuietTime();
        quietTime.days = days;
        quietTime.startHour = startHour;
        quietTime.endHour = endHour;
        return quietTime;
    }

    /**
     * Runs the tasks queued on the main looper, such as text-change callbacks and posted UI
     * updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times with 50 ms pauses, idling the main looper each time, for about 5
     * seconds in all. The final assertion fails with that message if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
        assertTrue("waited 5 s", condition.getAsBoolean());
    }

    /**
     * A hidden feedback view counts as empty text, so checking for a message fails when the view
     * is gone.
     */
    private static String feedback(Activity search) {
        TextView feedback = search.findViewById(R.id.text_feedback);
        return feedback.getVisibility() == View.VISIBLE ? feedback.getText().toString() : "";
    }

    /**
     * The list is laid out at 400 by 4000 pixels so its rows exist as child views. Each row's
     * text1 and text2 are then collected, and turning the separator into a newline puts each on
     * its own line.
     */
    private static String text(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 400, 4000);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(((TextView) row.findViewById(R.id.text1)).getText()).append(" / ")
                    .append(((TextView) row.findViewById(R.id.text2)).getText()).append("\n");
        }
        return text.toString().replace(" / ", "\n");
    }

    /**
     * Clicks every row whose first line equals suburb exactly: duplicate rows are all clicked, and
     * when nothing matches, nothing is clicked.
     */
    private static void clickRow(RecyclerView list, String suburb) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text1)).getText().toString().equals(suburb))
                row.performClick();
        }
    }

    /**
     * Clicks an item in the latest dialog's list by position, then idles so the item's handler,
     * such as one starting the editor, takes effect.
     */
    private static void clickDialogItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * Clicks a button of the latest dialog by view id, then idles so the click's work runs.
     */
    private static void clickDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }
}
