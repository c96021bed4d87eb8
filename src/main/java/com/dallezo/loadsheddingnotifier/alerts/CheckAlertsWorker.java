/*
 * Checks each configured zone's load-shedding alerts in the background, posts a notification when
 * an alert enters its warning or alarm window, and cancels it once that window ends. doWork reads
 * preferences, builds per-zone alert lists through loadZones, and restores the alarm and warning
 * sets already notified from AlertStore. For each zone it then drops entries that are no longer
 * active and adds new ones. The alarm and warning sets are kept in step with AlertStore, so later
 * runs do not notify again. Every run finishes by queueing the next run 50 to 70 seconds later.
 */
package com.dallezo.loadsheddingnotifier.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.dallezo.loadsheddingnotifier.zones.ZoneSchedule;
import com.dallezo.loadsheddingnotifier.zones.ZoneScheduleLoader;
import com.dallezo.loadsheddingnotifier.slots.SlotLoader;
import com.dallezo.loadsheddingnotifier.slots.SlotScheduler;
import com.dallezo.loadsheddingnotifier.status.ScheduleStatus;
import stage.StageStore;
import com.dallezo.loadsheddingnotifier.pending.PendingStatusStore;
import com.dallezo.loadsheddingnotifier.model.StatusChangeWithOffsets;
import com.dallezo.loadsheddingnotifier.push_notifications.PushNotifier;
import com.dallezo.loadsheddingnotifier.AlertType;
import com.dallezo.loadsheddingnotifier.NumberParser;
import com.dallezo.loadsheddingnotifier.AlertStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class CheckAlertsWorker extends androidx.work.Worker {
    public CheckAlertsWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Assigned at the start of doWork; loadZones reads it, so doWork must set it before calling
     * loadZones.
     */
    private SharedPreferences prefs;
    /**
     * Parallel to zoneSchedules: index i in both arrays is zone number i, from 0 to zoneCount - 1.
     */
    private ArrayList<Alert>[] zoneAlerts;
    private ZoneSchedule[] zoneSchedules;
    private AlertStore alertStore;

    private int zoneCount = 0;
    /**
     * Pairs of (zone index, alert) already notified; filled from AlertStore each run so an alert
     * is only announced once across runs.
     */
    private final HashSet<Pair<Integer, Alert>> warnings = new HashSet<>();
    private final HashSet<Pair<Integer, Alert>> alarms = new HashSet<>();

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            // Executed in background thread

            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // When alerts are turned off this returns early, but the finally block still runs, so
            // the worker keeps rescheduling itself.
            boolean showAlerts = prefs.getBoolean("notifications_show_alerts", true);
            if (!showAlerts) {
                return Result.success();
            }

            GregorianCalendar now = new GregorianCalendar();

            String sAlertTime = prefs.getString("notifications_alert_time", "60");
            // Minutes of advance notice for warnings; if the stored text does not parse,
            // NumberParser gets 60 as the fallback value.
            int nAlertTime = NumberParser.parseInt(sAlertTime, 60);

            loadZones(context, now, nAlertTime);

            alertStore = new AlertStore(context);
            // Type 0 holds alarms, type 1 holds warnings
            int numAlarms = alertStore.load(0, alarms);
            if (numAlarms > 0) {
                String msg = "Loaded " + numAlarms + " alarms";
            }
            int numWarnings = alertStore.load(1, warnings);
            if (numWarnings > 0) {
                String msg = "Loaded " + numWarnings + " alerts";
            }

            Date currentTime = new Date();
            int currentStatus = StageStore.readStage(prefs); // the pending statuses of now are applied by ScheduleStatus.create
            List<StatusChangeWithOffsets> schedule = PendingStatusStore.getSchedule(prefs);
            long timeModified = PendingStatusStore.getTimeModified(prefs);

            String msg = "Checking alerts (nZones = " + zoneCount + ")";
            // Inactive entries are removed before new ones are added, so an alert whose warning
            // window has just ended can be re-added as an alarm in the same pass.
            for (int i = 0; i < zoneCount; i++) {
                List<Alert> alerts = zoneAlerts[i];
                ZoneSchedule zoneSchedule = zoneSchedules[i];
                String providerName = zoneSchedule.providerName;
                ScheduleStatus status = ScheduleStatus.create(prefs, providerName, currentStatus, timeModified, schedule);
                removeInactiveWarnings(context, i, status, now, nAlertTime);
                removeInactiveAlarms(context, i, status, now);
                boolean quiet = zoneSchedule.isQuietTime(now);

                for (Alert alert : alerts) {
                    // Alerts are only raised when there is a current or pending stage; with
                    // neither, only the removal steps run for this zone.
                    if (status.hasCurrentStage() || status.hasPendingStage()) {
                        // Alarm is tested before warning, so in one pass an alert adds an alarm or
                        // a warning, never both.
                        if (alert.isAlarmActive(now, status)) {
                            AlertTimes alertTimes = AlertTimeCalculator.calculate(now, alert, status, true);
                            addAlarm(context, i, zoneSchedule.name, alert, alertTimes, quiet);
                        } else if (alert.isWarningActive(now, status, nAlertTime)) {
                            AlertTimes alertTimes = AlertTimeCalculator.calculate(now, alert, status, true);
                            addWarning(context, i, zoneSchedule.name, alert, alertTimes, quiet);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("error", "Exception while checking for new alerts", e);
        } finally {
            // Runs after success, an exception or the early return, so the next check is always
            // queued.
            enqueueRandomDelayed(WorkManager.getInstance(context));
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    /**
     * Walks the whole set but acts only on pairs for zoneNumber, deleting them through the
     * iterator so the set is not modified during iteration.
     */
    private void removeInactiveAlarms(Context context, int zoneNumber, ScheduleStatus status, Calendar now) {
        // Remove alarms that have ended
        var it = alarms.iterator();
        while (it.hasNext()) {
            var pair = it.next();
            if (pair.first == null || pair.second == null)
                continue;

            int zoneNum = pair.first;
            if (zoneNum != zoneNumber)
                continue;

            Alert alert = pair.second;
            if (!alert.isAlarmActive(now, status)) {
                int alertType = 0;
                alertStore.delete(alertType, zoneNum, alert);
                it.remove();

                // Make sure this notification gets removed
                PushNotifier pushNotifier = new PushNotifier(context);
                // Cancels by zone number, so whatever notification is showing for this zone goes
                // away.
                pushNotifier.cancel(zoneNum);
            }
        }
    }

    /**
     * Same procedure as removeInactiveAlarms, but it tests the warning window, which depends on
     * nAlertTime, and uses store type 1.
     */
    private void removeInactiveWarnings(Context context, int zoneNumber, ScheduleStatus status, Calendar now, int nAlertTime) {
        // Remove warnings that are no longer active
        var it = warnings.iterator();
        while (it.hasNext()) {
            var pair = it.next();
            if (pair.first == null || pair.second == null)
                continue;

            int zoneNum = pair.first;
            if (zoneNum != zoneNumber)
                continue;

            Alert alert = pair.second;
            if (!alert.isWarningActive(now, status, nAlertTime)) {
                int alertType = 1;
                alertStore.delete(alertType, zoneNum, alert);
                it.remove();

                // Make sure this notification gets removed
                PushNotifier pushNotifier = new PushNotifier(context);
                pushNotifier.cancel(zoneNum);
            }
        }
    }

    /**
     * Duplicate detection uses Pair equality, which compares the zone number and the Alert's own
     * equals, so a matching alert already in the set is skipped without saving or notifying again.
     */
    private void addAlarm(Context context, int nZone, String zoneName, Alert alert, AlertTimes alertTime, boolean quiet) {
        Pair<Integer, Alert> pair = new Pair<>(nZone, alert);
        if (alarms.contains(pair)) {
            // No need to do anything if we have already added it
            return;
        }

        alarms.add(pair);

        // Save the alert
        alertStore.save(0, nZone, alert);
        sendNotification(context, nZone, zoneName, alert, alertTime, AlertType.ALARM, quiet);
    }

    private void addWarning(Context context, int nZone, String zoneName, Alert alert, AlertTimes alertTime, boolean quiet) {
        Pair<Integer, Alert> pair = new Pair<>(nZone, alert);
        if (warnings.contains(pair)) {
            // No need to do anything if we have already added it
            return;
        }

        warnings.add(pair);

        // Save the alert
        alertStore.save(1, nZone, alert);
        sendNotification(context, nZone, zoneName, alert, alertTime, AlertType.WARNING, quiet);
    }

    private void sendNotification(Context context, int nZone, String zoneName, Alert alert, AlertTimes alertTime, AlertType type, boolean quiet) {
        // Builds the stage label, for example stage 4 with plus set gives "Stage 4+".
        String stage = "Stage " + alert.stage + (alert.plus ? "+" : "");
        String msg = "";
        switch (type) {
            case ALARM:
                msg += stage + " load shedding schedule currently active";
                break;
            case EARLY_WARNING:
                // %tR formats as 24-hour HH:MM, so a time of 18:00 reads "... scheduled at 18:00".
                msg += "Early warning: Possible " + stage + " load shedding scheduled at " + String.format("%tR", alertTime.time);
                break;
            case WARNING:
                msg += stage + " load shedding scheduled at " + String.format("%tR", alertTime.time);
                break;
            // Any other type produces no notification.
            default:
                return;
        }
        PushNotifier pushNotifier = new PushNotifier(context);
        pushNotifier.show(type, nZone, zoneName, msg, quiet);
    }

    /**
     * REPLACE under the shared unique name makes an immediate run take the place of a pending
     * delayed one, so only one queued check exists.
     */
    public static void enqueueNow(WorkManager workManager) {
        // Add task to background queue
        OneTimeWorkRequest workRequest = OneTimeWorkRequest.from(CheckAlertsWorker.class);
        workManager.enqueueUniqueWork("CHECK_ALERTS_WORKER_TAG", ExistingWorkPolicy.REPLACE, workRequest);
    }

    public static void enqueueRandomDelayed(WorkManager workManager) {
        Random random = new Random();
        // nextInt(20000) yields 0 to 19999, so the delay ranges from 50000 to 69999 ms, for
        // example 50000 + 12345 = 62345 ms.
        int randomInt = random.nextInt(20000);
        int delay = 50000 + randomInt;

        // Add task to background queue with random initial delay
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckAlertsWorker.class)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build();
        workManager.enqueueUniqueWork("CHECK_ALERTS_WORKER_TAG", ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Builds one schedule and one alert list per zone. Each list starts empty, so a zone without
     * slots still has a valid entry for doWork's loop.
     */
    private void loadZones(Context context, Calendar now, int nAlertTime) {
        Calendar alertTime = (Calendar)now.clone();
        alertTime.add(Calendar.MINUTE, nAlertTime);

        // Defaults to 0 when unset, which leaves both arrays empty and skips the zone loop in
        // doWork.
        zoneCount = prefs.getInt("num_zones", 0);

        String msg = "LoadAlerts (m_nZones = " + zoneCount + ")";

        zoneAlerts = new ArrayList[zoneCount];
        zoneSchedules = new ZoneSchedule[zoneCount];
        for (int i = 0; i < zoneCount; i++) {
            zoneAlerts[i] = new ArrayList<Alert>();

            zoneSchedules[i] = ZoneScheduleLoader.load(context, i);

            String msg2 = "loading slots for zone " + i;

            List zoneRecords = SlotScheduler.getSlots(zoneSchedules[i]);
            if (zoneRecords.isEmpty())
                continue;

            SlotLoader slotLoader = SlotScheduler.getLoader(zoneRecords);
            if (slotLoader != null) {
                // Copies i into a variable that is never reassigned, so the callback lambda can
                // capture it and write the alerts to this zone's slot.
                int finalI = i;
                slotLoader.load(context, zoneRecords, null, true, alerts -> setZoneAlerts(finalI, alerts));
            }
        }
    }

    /**
     * Replaces the zone's list with the loader's result. The list must be an ArrayList, otherwise
     * the cast throws ClassCastException, which doWork's catch block logs.
     */
    private void setZoneAlerts(int zoneNum, List alerts) {
        zoneAlerts[zoneNum] = (ArrayList<Alert>)alerts;
    }
}
