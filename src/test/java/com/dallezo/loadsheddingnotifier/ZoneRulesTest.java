/*
 * Robolectric tests that run the app's search screen, schedule jobs and zone storage against the
 * local ReplacementServer, so real HTTP calls get answers from the data files under
 * stubs/replacement/data. Each test starts a fresh server first and makes AsyncTasks run inline,
 * so work started by a click or a keystroke is done before the next assertion. The screen, job and
 * zone helpers, and the shared server field, come from the static import of ZoneJobsTest. Stopping
 * and restarting the server inside a test is how a network failure is simulated.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import replacement.ReplacementServer;

import static com.dallezo.loadsheddingnotifier.ZoneJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths the zone jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ZoneRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Runs every AsyncTask on the calling thread, so screenText() right after type() already
        // shows the search result or error.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = ReplacementServer.start(new File("stubs/replacement/data"));
    }

    @Test
    public void shortTextAsksForMoreAndAFailedEskomSearchOffersARetry() throws Exception {
        launch();
        click("Please note");
        type("Me");
        assertTrue(screenText().contains("Type at least 3 letters to start searching"));
        type("");
        assertFalse(screenText().contains("Type at least 3 letters"));
        click("Cancel");
        click("Advanced search");
        click("Eskom Suburb Search");
        type("Bo");
        assertTrue(screenText().contains("Type at least 3 letters to start searching"));
        // With the server closed, the next search cannot connect and the screen shows the error
        // and retry link; a new server is started before the retry.
        server.stop();
        type("Bot");
        assertTrue(screenText().contains("Error getting Eskom supplied suburbs"));
        server = ReplacementServer.start(new File("stubs/replacement/data"));
        click("Click here to try again.");
        assertTrue(screenText().contains("Botshabelo Section A"));
        assertFalse(screenText().contains("Bothaville Industrial")); // Eskom's total 0: no schedule
    }

    @Test
    public void aFailedDownloadKeepsThePreviousSchedule() throws Exception {
        // Seeds one stored schedule row so the test can check that a failed download neither
        // overwrites nor truncates it.
        File schedule = new File(context.getFilesDir(), "suburb_1016702");
        Files.write(schedule.toPath(), "1,2030-01-07,08:00,10:30\n".getBytes());
        server.stop();
        ScheduleJob.scheduleForSuburb(new Zone2("Soshanguve", "City of Tshwane", "Gauteng", 1016702, 24));
        assertEquals(Collections.singletonList("FAILURE"), runJobs("GET_SCHEDULE_TAG"));
        assertEquals(Arrays.asList("1,2030-01-07,08:00,10:30"), Files.readAllLines(schedule.toPath()));
        // A failed job must not announce a change; scheduleChanged() gives null when no
        // SCHEDULE_CHANGED broadcast was sent.
        assertNull(scheduleChanged());
    }

    @Test
    public void theEnglishSchedulePageIsStoredOnADeviceInAnotherLanguage() throws Exception {
        Locale language = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        // The default locale is restored in finally, so a failed assertion does not leave later
        // tests running in German.
        try {
            ScheduleJob.scheduleForSuburb(new Zone2("Soshanguve", "City of Tshwane", "Gauteng", 1016702, 24));
            assertEquals(Collections.singletonList("SUCCESS"), runJobs("GET_SCHEDULE_TAG"));
        } finally {
            Locale.setDefault(language);
        }
        // More than 10 lines means a full schedule page was parsed and stored, not just an error
        // or an empty reply.
        assertTrue(Files.readAllLines(new File(context.getFilesDir(), "suburb_1016702").toPath()).size() > 10);
    }

    @Test
    public void aSearchPassLeavesTheResultsOfThePassBeforeForTheScreen() {
        SuburbAdapter.SuburbFilter filter = new SuburbAdapter(context, null, null).createFilter();
        Object bot = filter.performFiltering("Bot");  // published on the UI thread while the next pass runs
        filter.performFiltering("Mel");
        // Reads the private values field of the first pass's result by reflection; it must still
        // hold the "Bot" matches after the "Mel" pass has run.
        List<Zone2> found = ReflectionHelpers.getField(bot, "values");
        assertTrue(found.get(0).getRegion().startsWith("Bot"));
    }

    @Test
    public void theUpdaterRefreshesTheScheduleAndRemovingItsZoneRenumbersAndCancelsIt() throws Exception {
        // Gran is saved between two municipal zones, so it is zone 2 of 3 and its removal must
        // shift Work down.
        saveMunicipalZone(context, "Home", 1);
        ZoneStorage.Zone gran = new ZoneStorage.Zone();
        gran.suburb = new Zone2("Soshanguve", "City of Tshwane", "Gauteng", 1016702, 24);
        gran.zoneName = "Gran";
        gran.province = "Gauteng";
        ZoneStorage.saveNewZone(context, gran);
        saveMunicipalZone(context, "Work", 3);
        launch(); // onStart gives each Eskom zone a 13-hour updater

        // The updater's job id is stored under the suburb id; -1 means no updater was recorded.
        int updater = context.getSharedPreferences("schedule_updaters", Context.MODE_PRIVATE).getInt("1016702", -1);
        assertEquals("UPDATE_SCHEDULE_TAG", JobManager.instance().getJobRequest(updater).getTag());
        // The updater runs first and the schedule download second; the download should then write
        // the file and broadcast SCHEDULE_CHANGED with the suburb id.
        runJobs("UPDATE_SCHEDULE_TAG");
        runJobs("GET_SCHEDULE_TAG");
        assertTrue(Files.readAllLines(new File(context.getFilesDir(), "suburb_1016702").toPath()).size() > 10);
        assertEquals(1016702, scheduleChanged().getIntExtra("SUBURB_ID", 0));

        // After Gran is removed, the count drops from 3 to 2 and Work with its type moves into
        // slot 2. Slot 3 then loads with an empty name, and the updater job and its stored id are
        // both gone.
        ZoneRemover.removeZones(context, 2, 3);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("num_zones", 0));
        assertEquals("Work", ZoneStorage.loadZone(context, 2).zoneName);
        assertEquals(3, ZoneStorage.loadZone(context, 2).zoneType);
        assertEquals("", ZoneStorage.loadZone(context, 3).zoneName);
        assertNull(JobManager.instance().getJobRequest(updater));
        assertFalse(context.getSharedPreferences("schedule_updaters", Context.MODE_PRIVATE).contains("1016702"));
    }

    static Intent scheduleChanged() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("SCHEDULE_CHANGED".equals(intent.getAction())) return intent;
        return null;
    }
}
