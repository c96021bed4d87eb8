/*
 * Robolectric tests that drive the launcher and zone screens as a user would, against a local stub
 * server. They find views by their displayed text in the activity window and any shown dialogs,
 * then tap, long-press, type or pick spinner entries. Static fields hold the launcher controller,
 * the screen a menu item opened, and the activity whose windows the helpers search. launch and
 * menu set them and the helpers read them, so launch must come first. Each action ends by idling
 * the main looper and AsyncTasks run inline, so every step sees the result of the one before.
 * Schedule downloads run only when runJobs executes the tagged job requests.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The six zone jobs of issue 4, each from the launcher as a user drives it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ZoneJobsTest {
    /**
     * Set by launch; tests recreate or restart it to rotate the screen or return to it.
     */
    static ActivityController<MainActivity> launcher;
    /**
     * Set by menu only when the chosen item starts an activity.
     */
    static ActivityController<? extends Activity> screen;  // the activity a menu item opened
    /**
     * The activity whose window and dialogs every search and action uses. It must be reassigned
     * after a recreate or a change of screen.
     */
    static Activity activity;
    /**
     * Started straight on the shared stub data directory, without copying it.
     */
    static ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        // AsyncTasks run on the calling thread, so a download has finished before click or type
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a download ends before the next step
        server = ReplacementServer.start(new File("stubs/replacement/data"));
    }

    @Test
    public void easySearchOnFirstStartAddsATabWithItsSchedule() {
        MainActivity main = launch();
        click("Please note");
        type("Melv");
        click("Melville - Block 1");
        type("Home");
        addQuietTime("Nights");                 // the typed name stays
        // recreate stands in for a rotation. activity is reassigned so searches use the new
        // window, and the idle lets the restored dialogs show.
        activity = main = launcher.recreate().get();  // turned: the dialogs still hold the area being added
        idle();
        click("Save");
        assertTabs(main, "HOME");
        // (?s) lets . match newlines in the multi-line screen text; the pattern looks for an
        // "hh:mm - hh:mm" slot.
        assertTrue(screenText().matches("(?s).*\\d\\d:\\d\\d - \\d\\d:\\d\\d.*"));
    }

    @Test
    public void eskomSuburbSearchDownloadsTheSchedule() throws Exception {
        MainActivity main = openChooser();
        click("Eskom Suburb Search");
        type("Bothav");
        click("Bothaville");
        type("Mom");
        click("Save");
        // The schedule download only happens when this runs the GET_SCHEDULE_TAG job requests.
        runJobs("GET_SCHEDULE_TAG");
        assertTabs(main, "MOM");
        assertShowsDownloadedSchedule(1017401);
    }

    @Test
    public void municipalPickerSavesTheChosenArea() {
        MainActivity main = openChooser();
        click("Municipal Areas");
        select("Gauteng");
        select("Johannesburg (City Power)");
        select("Rosebank - Block 3");
        type("Office");
        click("Save");
        assertTabs(main, "OFFICE");
        // The chosen "Rosebank - Block 3" is expected back with zoneType 3.
        ZoneStorage.Zone zone = ZoneStorage.loadZone(main, 1);
        assertEquals("Johannesburg (City Power)", zone.cityName);
        assertEquals(3, zone.zoneType);
        assertTrue(screenText().matches("(?s).*\\d\\d:\\d\\d - \\d\\d:\\d\\d.*"));
    }

    @Test
    public void advancedSearchWalksProvinceMunicipalitySuburb() throws Exception {
        MainActivity main = openChooser();
        click("Eskom Advanced Search");
        select("Gauteng");
        select("City of Tshwane");
        select("Soshanguve");
        type("Granny");
        click("Save");
        runJobs("GET_SCHEDULE_TAG");
        assertTabs(main, "GRANNY");
        assertEquals("Gauteng", ZoneStorage.loadZone(main, 1).province);
        assertShowsDownloadedSchedule(1016702);
    }

    @Test
    public void cantFindYourAreaAsksForASearchThenMailsTheHistory() {
        launch();
        click("Please note");
        // Cancelling the search leaves nothing in the history, so the next tap only asks for a
        // search first.
        click("Cancel");
        click("Contact developer");
        assertTrue(screenText().contains("First search for suburbs"));
        click("Search");
        type("Zzyzx");
        assertTrue(screenText().contains("No matching suburbs found"));
        click("Cancel");
        click("Contact developer");
        // The mail intent is wrapped in a chooser and taken back out through EXTRA_INTENT. The
        // search history holds the typed text in lower case.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Search history:\nzzyzx\n"));
    }

    @Test
    public void editAreasRenamesSetsQuietTimesAndDeletesAndTheTabsFollow() {
        Context context = RuntimeEnvironment.getApplication();
        // Zones are saved before launch, so the launcher opens with their tabs and skips Easy
        // Search.
        saveMunicipalZone(context, "Home", 1);
        saveMunicipalZone(context, "Work", 3);
        MainActivity main = launch();
        assertTabs(main, "HOME", "WORK");
        menu("Edit areas");
        click("Work");
        addQuietTime("Nights");
        addQuietTime("Office hours");
        // Opens the Nights entry for editing.
        click("22:00 - 06:00");
        activity = screen.recreate().get();  // turned: the open quiet-time editor comes back, still on that entry
        idle();
        // The toggle leaves days at 63, the value asserted below.
        top().findViewById(R.id.chk_sunday).performClick();
        click("OK");
        // Long-press and confirm remove the Office hours entry.
        longClick("08:00 - 17:00");
        click("YES");
        type("Office");
        click("Save");
        longClick("Home");
        click("YES");
        // Finishing the zone list and restarting the launcher makes it rebuild its tabs from
        // storage.
        activity.finish();
        launcher.restart().resume();
        idle();
        assertTabs(main, "OFFICE");
        ZoneStorage.Zone office = ZoneStorage.loadZone(main, 1);
        assertEquals(1, office.quietTimes.size());
        assertEquals(63, office.quietTimes.get(0).days);
        assertEquals("22:00 - 06:00", office.quietTimes.get(0).formatTimeRange());
        assertEquals(3, office.zoneType);
    }

    @Test
    public void anAreaAddedAfterDeletesShowsItsRowsAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        saveMunicipalZone(context, "Home", 1);
        saveMunicipalZone(context, "Mom", 2);
        saveMunicipalZone(context, "Work", 3);
        MainActivity main = launch();
        menu("Edit areas");
        longClick("Home");
        click("YES");
        longClick("Mom");
        click("YES");
        activity.finish();
        launcher.restart().resume();
        // menu acts on activity, so it is pointed back at the launcher for "Add area".
        activity = main;
        menu("Add area");
        type("Melv");
        click("Melville - Block 1");
        type("Again");
        click("Save");
        assertTabs(main, "WORK", "AGAIN");
        // The page of the tab now selected; its schedule list must already have rows.
        View page = main.pagerAdapter.getFragment(main.pager.getCurrentItem()).getView();
        assertTrue(((ListView) page.findViewById(R.id.list_schedule)).getCount() > 0);
    }

    // ---- the user's actions and what the screen shows ----

    /** The launcher on a start with What's New closed (with no zones, Easy Search and the notice follow). */
    static MainActivity launch() {
        // setup runs create, start, resume and makes the window visible.
        launcher = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launcher.get();
        idle();
        // Closes What's New. With no zones saved, Easy Search and the notice are shown next.
        click("Close");
        return launcher.get();
    }

    /** First start, Easy Search cancelled, "Can't find your area?" -> Advanced search: the add-zone chooser. */
    static MainActivity openChooser() {
        MainActivity main = launch();
        click("Please note");
        click("Cancel");
        click("Advanced search");
        return main;
    }

    static void saveMunicipalZone(Context context, String name, int area) {
        ZoneStorage.Zone zone = new ZoneStorage.Zone();
        // The block number also serves as zoneType and as the last ZoneItem argument.
        zone.suburb = new ZoneItem("Block " + area, "Johannesburg (City Power)", "Gauteng", area);
        zone.zoneName = name;
        zone.cityName = "Johannesburg (City Power)";
        zone.zoneType = area;
        ZoneStorage.saveNewZone(context, zone);
    }

    static void addQuietTime(String kind) {
        // The button is looked up in the topmost window; the idle lets the quiet-time dialog
        // appear before its options are clicked.
        top().findViewById(R.id.btn_add_quiet_time).performClick();
        idle();
        click(kind);
        click("OK");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        // getShownDialogs also returns dismissed dialogs, so only those still showing are added.
        // Later dialogs come last, so the list runs from bottom to top.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    static View top() {
        List<View> roots = roots();
        return roots.get(roots.size() - 1);
    }

    static View find(String text) {
        List<View> roots = roots();
        View view = null;
        // Searches from the topmost window down, so a dialog's view wins over a view with the same
        // text beneath it.
        for (int i = roots.size() - 1; view == null && i >= 0; i--) view = find(roots.get(i), text);
        // On failure, the message lists everything that is visible.
        assertNotNull("not on screen: " + text + "\n" + screenText(), view);
        return view;
    }

    private static View find(View view, String text) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A null text matches the first visible EditText; any other text must equal a TextView's
        // text exactly, buttons included.
        if (text == null ? view instanceof EditText : view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view or list row showing the text, in the topmost window that shows it. */
    static void click(String text) {
        View view = find(text);
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            // performItemClick goes through the AdapterView, so its OnItemClickListener gets the
            // row's position and id.
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable()) view = (View) view.getParent();
            view.performClick();
        }
        idle();
    }

    static void longClick(String text) {
        longClick(find(text));
        idle();
    }

    /** Long-presses the list row that holds view (the start's longclick step too). */
    static void longClick(View row) {
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // The long-click listener is called directly, so the list must have one set.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
    }

    /** Types into the top window's focused text field, or its first one. */
    static void type(String text) {
        View field = top().findFocus();
        // Without a focused EditText, the first visible one in the top window is used.
        if (!(field instanceof EditText)) field = find(top(), null);
        ((EditText) field).setText(text);
        idle();
    }

    /** Picks the entry in the top window's first spinner that offers it. */
    static void select(String text) {
        assertTrue("no spinner offers " + text, select(top(), text));
        idle();
    }

    /** Picks the entry in the first shown, enabled spinner below view that offers it (the start's select step too). */
    static boolean select(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        // Disabled or hidden spinners are passed over, so in a chain of spinners the entry goes to
        // whichever one currently offers it.
        if (view instanceof Spinner && view.isEnabled() && ((Spinner) view).getAdapter() != null) {
            for (int p = 0; p < ((Spinner) view).getAdapter().getCount(); p++) {
                // Adapter items are compared through String.valueOf, so their toString must equal
                // the shown text.
                if (String.valueOf(((Spinner) view).getAdapter().getItem(p)).equals(text)) {
                    ((Spinner) view).setSelection(p);
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (select(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Picks an options menu item; an activity it starts becomes the current one. */
    static void menu(String title) {
        // A new menu is built on every call from the activity's own onCreateOptionsMenu. item
        // stays null if no title matches.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getTitle().toString().equals(title)) item = menu.getItem(i);
        activity.onOptionsItemSelected(item);
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // The launcher is paused and stopped as it would be behind the new screen. The started
            // intent is always opened as ZoneListActivity.
            launcher.pause().stop();
            screen = Robolectric.buildActivity(ZoneListActivity.class, started).setup();
            activity = screen.get();
            idle();
        }
    }

    static String screenText() {
        StringBuilder text = new StringBuilder();
        for (View root : roots()) collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Every visible TextView, buttons included, adds one line, in depth-first order over each
        // root.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** The launcher's tabs, titled as it shows them (upper case). */
    static void assertTabs(MainActivity main, String... names) {
        ActionBar bar = main.getSupportActionBar();
        // The tab count must match exactly, not just the names given.
        assertEquals(names.length, bar.getTabCount());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], bar.getTabAt(i).getText().toString());
    }

    /** The page shows a slot of the file ScheduleJob wrote from the server's pages. */
    static void assertShowsDownloadedSchedule(int suburbId) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "suburb_" + suburbId);
        String screen = screenText();
        boolean shown = false;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] slot = line.split(",");
            // Fields 2 and 3 of a line are joined as they appear on screen. A line with "06:00"
            // and "08:30" there is looked for as "06:00 - 08:30", and one match is enough.
            shown |= screen.contains(slot[2] + " - " + slot[3]);
        }
        assertTrue(screen, shown);
    }

    /** Runs the jobs of the tag as the platform's job service does (nothing runs them here on its own). */
    static List<String> runJobs(String tag) {
        // The service only supplies the context for JobProxy.Common.
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        List<String> results = new ArrayList<>();
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            JobProxy.Common common = new JobProxy.Common(service, new JobCat("test"), request.getJobId());
            // Each request is taken as pending, marked as starting, then run synchronously. Its
            // result's toString, such as "SUCCESS", is collected in request order.
            JobRequest pending = common.getPendingRequest(true, false);
            common.markStarting(pending);
            results.add(common.executeJobRequest(pending, null).toString());
        }
        // Delivers whatever the finished jobs posted to the main thread, so the screen shows their
        // results.
        idle();
        return results;
    }
}
