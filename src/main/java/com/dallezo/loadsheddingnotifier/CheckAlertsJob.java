/*
 * A background job that checks each configured zone's power-cut timetable against the last known
 * stage and shows or withdraws notifications. onRunJob reads preferences, calls loadZones to build
 * one ScheduleLoader per zone, then restores previously raised notifications from DatabaseHelper
 * into three in-memory sets. It expires stale entries from those sets, then scans every zone's
 * slots, raising an alarm for a slot in progress or an alert for a slot that covers the look-ahead
 * time. Each add or removal updates the set, the database row and the zone's notification
 * together. Every run, including one that fails or returns early, ends by scheduling the next run
 * about a minute later.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.core.util.Pair;
import android.util.Log;

import com.evernote.android.job.Job;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Fields are filled by onRunJob before any helper runs, so loadZones, addAlert, addAlarm and
 * showNotification must only be called from within a run.
 */
public class CheckAlertsJob extends Job {
    /**
     * Count read from the num_zones preference; it sizes m_rgZones and bounds the per-zone loops.
     */
    private int m_nZones = 0;
    /**
     * Indexed from 0, while ZoneStorage is addressed from 1, so array slot i holds stored zone i +
     * 1.
     */
    private ScheduleLoader[] m_rgZones;
    /**
     * Each set is keyed by (0-based zone array index, slot) and mirrors the stored rows of one
     * type: alerts 1, alarms 0, early warnings 2.
     */
    private HashSet<Pair<Integer, Timeslot>> m_alerts =
            new HashSet<>();
    /**
     * Alarms are for slots already in progress; alerts in m_alerts are for slots reached within
     * the look-ahead window.
     */
    private HashSet<Pair<Integer, Timeslot>> m_alarms =
            new HashSet<>();
    /**
     * Loaded from storage and expired after their slot ends, but no method here adds to this set.
     */
    private HashSet<Pair<Integer, Timeslot>> m_earlyWarnings =
            new HashSet<>();
    /**
     * Created in onRunJob after the zones are loaded; every insert and delete here passes the same
     * type code that picks the matching set.
     */
    private DatabaseHelper m_storage;
    private SharedPreferences m_prefs;
    /**
     * Null until onRunJob calls getContext, so notifications cannot be built outside a run.
     */
    private Context m_context = null;
    /**
     * Vibrate and ringtone are read once per run in onRunJob and passed unchanged to each
     * notification.
     */
    private boolean m_vibrate;
    private String m_ringtone;

    /**
     * Passed through to AlertNotifier, which receives it alongside the zone index.
     */
    enum AlertType {
        ALARM,
        WARNING,
        EARLY_WARNING
    }

    /**
     * Queues a one-off run with the job library that may start anywhere from 50 to 70 seconds from
     * now; onRunJob calls this from its finally block, making the check repeat roughly once a
     * minute.
     */
    public static void scheduleWindow() {
        int nStartMillis = 50 * 1000;
        int nEndMillis = 70 * 1000;

        new com.evernote.android.job.JobRequest.Builder("CHECK_ALERTS_JOB_TAG")
                .setExecutionWindow(nStartMillis, nEndMillis)
                .build()
                .schedule();
    }

    /**
     * setUpdateCurrent(true) replaces a pending request with the same tag rather than adding a
     * second one, so an immediate run does not pile up next to the scheduled window.
     */
    public static void scheduleNow() {
        new com.evernote.android.job.JobRequest.Builder("CHECK_ALERTS_JOB_TAG")
                .startNow()
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /**
     * Builds the message text for the given type and hands it to AlertNotifier with the zone
     * index, zone name and sound settings; bQuiet is forwarded so the notifier can hold back sound
     * during a quiet time.
     */
    private void showNotification(int nZone, String strZone, Timeslot slot,
            AlertType alertType, boolean bQuiet) {
        String strDescription;

        // %tR prints the slot start as 24-hour hours and minutes, so a slot labelled 4 starting at
        // 18:00 reads "Stage 4 load shedding scheduled at 18:00"; a null type matches no branch
        // and returns without notifying.
        if (alertType == AlertType.ALARM)
            strDescription = "Stage " + slot.label + " load shedding currently active";
        else if (alertType == AlertType.WARNING)
            strDescription = "Stage " + slot.label + " load shedding scheduled at "
                    + String.format("%tR", slot.start);
        else if (alertType == AlertType.EARLY_WARNING)
            strDescription = "Early warning: Possible Stage " + slot.label
                    + " load shedding scheduled at "
                    + String.format("%tR", slot.start);
        else
            return;

        new AlertNotifier(m_context).showLoadSheddingAlert(alertType, nZone,
                strZone, strDescription, m_vibrate, m_ringtone, bQuiet);
    }

    /**
     * Raises at most one warning per (zone, slot) pair: if the pair is already in the set,
     * restored from storage or added earlier this run, nothing is stored or shown again.
     */
    private void addAlert(int nZone, String strZone, Timeslot slot,
            boolean bQuiet) {
        if (m_alerts.contains(
                new Pair<Integer, Timeslot>(nZone, slot)))
            return;

        Log.d("loadsheddingservice", "Adding new alert");

        m_alerts.add(new Pair<Integer, Timeslot>(nZone, slot));
        // Type code 1 here must match the code used when loading and deleting alerts, or the row
        // would be restored into the wrong set.
        m_storage.insertAlert(1, nZone, slot);
        showNotification(nZone, strZone, slot, AlertType.WARNING, bQuiet);
    }

    /**
     * Same flow as addAlert with type code 0; an alert for the same slot is removed separately
     * once the slot starts, so the two are tracked independently.
     */
    private void addAlarm(int nZone, String strZone, Timeslot slot,
            boolean bQuiet) {
        if (m_alarms.contains(
                new Pair<Integer, Timeslot>(nZone, slot)))
            return;

        Log.d("loadsheddingservice", "Adding new alarm");

        m_alarms.add(new Pair<Integer, Timeslot>(nZone, slot));
        m_storage.insertAlert(0, nZone, slot);
        showNotification(nZone, strZone, slot, AlertType.ALARM, bQuiet);
    }

    /**
     * Rebuilds m_rgZones from scratch on each run; with num_zones at 0 the array is empty and the
     * later zone loop does nothing.
     */
    private void loadZones() {
        int i;

        m_nZones = m_prefs.getInt("num_zones", 0);

        Log.i("loadsheddingservice", "LoadAlerts (m_nZones = " + m_nZones + ")");

        m_rgZones = new ScheduleLoader[m_nZones];

        for (i = 0; i < m_nZones; ++i) {
            m_rgZones[i] = new ScheduleLoader();
            // Loads stored zone i + 1 into the loader's listener field, which supplies the suburb
            // id, city name, zone type, zone name and quiet times used below.
            m_rgZones[i].listener =
                    ZoneStorage.loadZone(m_context, i + 1 /*1-based index*/);

            // A suburb id other than -1 takes priority: the suburb file is loaded and the
            // city-name chain is skipped entirely.
            if (m_rgZones[i].listener.suburbId != -1) {
                // Eskom date based file
                Log.d("debug", "loading Eskom date slots for zone " + i);

                m_rgZones[i].loadSuburbSchedule(m_context,
                        "suburb_" + m_rgZones[i].listener.suburbId);
                continue;
            }

            Log.d("debug", "loading slots for zone " + i);

            int nZoneType = m_rgZones[i].listener.zoneType;

            // The city name picks a resource name and a load method; most append the zone type,
            // some shift it, and some ignore it. Examples: "Ekurhuleni - Stage 3" zone 1 loads
            // ekurhuleni_zone17, "Lesedi" zone 2 loads eskom_even_zone11, "Dr Beyers Naude" zone 2
            // or less gives eskom_odd_zone5, 3 or 4 gives eskom_even_zone6 and above 4 gives
            // eskom_even_zone13. A city not listed gets a loader with no load method called.
            if (m_rgZones[i].listener.cityName.equals("City of Cape Town"))
                m_rgZones[i].loadSchedule(m_context,
                        "capetown_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals("Drakenstein"))
                m_rgZones[i].loadSchedule(m_context,
                        "westerncape_zone" + m_rgZones[i].listener.zoneType,
                        false);
            else if (m_rgZones[i].listener.cityName.equals("Western Cape (Eskom)"))
                m_rgZones[i].loadSchedule(m_context,
                        "westerncape_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals("Msukaligwa")
                    || m_rgZones[i].listener.cityName.equals("Makana")
                    || m_rgZones[i].listener.cityName.equals("Mbombela")
                    || m_rgZones[i].listener.cityName.equals("Steve Tshwete (Middelburg)")
                    || m_rgZones[i].listener.cityName.equals("Makhado")
                    || m_rgZones[i].listener.cityName.equals("Modimolle")
                    || m_rgZones[i].listener.cityName.equals("Mkhondo")
                    || m_rgZones[i].listener.cityName.equals("Amahlathi")
                    || m_rgZones[i].listener.cityName.equals("Blue Crane Route")
                    || m_rgZones[i].listener.cityName.equals("King Sabata Dalindyebo"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_odd_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals("Tshwane"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_odd_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals("Moqhaka"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "moqhaka_zone" + nZoneType);
            else if (m_rgZones[i].listener.cityName.equals("Polokwane"))
                m_rgZones[i].loadSchedule(m_context,
                        "polokwane_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals(
                     "Johannesburg (City Power)")
                    || m_rgZones[i].listener.cityName.equals("Tlokwe")
                    || m_rgZones[i].listener.cityName.equals("Randfontein"))
                m_rgZones[i].loadSchedule(m_context,
                        "joburg_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals(
                     "Mangaung (Bloemfontein)"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "centlec_zone" + nZoneType);
            else if (m_rgZones[i].listener.cityName.equals(
                     "Ekurhuleni - Stage 3"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "ekurhuleni_zone" + (nZoneType + 16));
            else if (m_rgZones[i].listener.cityName.equals(
                                    "Ekurhuleni - Alberton/Thokoza - Stage 1")
                    || m_rgZones[i].listener.cityName.equals(
                               "Ekurhuleni - Boksburg/Vosloorus - Stage 1")
                    || m_rgZones[i].listener.cityName.equals(
                               "Ekurhuleni - Brakpan/Kwa Thema - Stage 1")
                    || m_rgZones[i].listener.cityName.equals(
                               "Ekurhuleni - Germiston/Palm Ridge - Stage 1")
                    || m_rgZones[i].listener.cityName.equals(
                               "Ekurhuleni - Springs/Nigel - Stage 1")
                    || m_rgZones[i].listener.cityName.equals(
                               "Ekurhuleni - Tembisa/Olifantsfontein - Stage 1"))
                m_rgZones[i].loadSchedule(m_context,
                        "alberton_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals(
                                    "Ekurhuleni - Benoni/Daveyton - Stage 1") ||
                     m_rgZones[i].listener.cityName.equals(
                               "Ekurhuleni - Edenvale/Bedfordview - Stage 1") ||
                     m_rgZones[i].listener.cityName.equals(
                               "Ekurhuleni - Kempton Park/Esselen Park - Stage 1")
                     )
                m_rgZones[i].loadSchedule(m_context,
                        "benoni_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals(
                     "eMalahleni (Witbank)")) {
                // Need to remap zone 6 to Zone 13
                if (++nZoneType == 6)
                    nZoneType = 13;

                // nZoneType was incremented just above, so here stored 0 loads zone1, and stored 5
                // becomes 6 and is then replaced by 13, loading eskom_odd_zone13.
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_odd_zone" + nZoneType, false);
            } else if (m_rgZones[i].listener.cityName.equals("eThekwini (Durban)"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "ethekwini_zone" + nZoneType);
            else if (m_rgZones[i].listener.cityName.equals("Buffalo City"))
                m_rgZones[i].loadBuffaloCitySchedule(m_context,
                        "buffalo_city_zone" + nZoneType, true);
            else if (m_rgZones[i].listener.cityName.startsWith("uMhlathuze"))
                m_rgZones[i].loadUmhlathuzeSchedule(m_context,
                        "umhlathuze_zone"+ nZoneType);
            else if (m_rgZones[i].listener.cityName.equals("Nelson Mandela Bay"))
                m_rgZones[i].loadNelsonMandelaBaySchedule(m_context,
                        "pe_zone" + nZoneType, true);
            else if (m_rgZones[i].listener.cityName.equals("Emfuleni"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "emfuleni_zone" + nZoneType);
            else if (m_rgZones[i].listener.cityName.equals("Mogale City"))
                m_rgZones[i].loadSchedule(m_context,
                           "joburg_zone16", false);
            else if (m_rgZones[i].listener.cityName.equals("Free State (Eskom)"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_even_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals("Msunduzi (Pietermaritzburg)"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "msunduzi_zone" + nZoneType);
            else if (m_rgZones[i].listener.cityName.equals("Rustenburg"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "rustenburg_zone" + nZoneType);
            else if (m_rgZones[i].listener.cityName.equals("Lesedi"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_even_zone" + (nZoneType + 9), false);
            else if (m_rgZones[i].listener.cityName.equals("Umjindi (Barberton)"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_odd_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals("Emnambithi (Ladysmith)"))
                m_rgZones[i].loadSchedule(m_context,
                        "ladysmith_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals("Tzaneen"))
                m_rgZones[i].loadSchedule(m_context,
                        "tzaneen_zone" + nZoneType, false);
            else if (m_rgZones[i].listener.cityName.equals("Mogalakwena"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "mbombela_zone14");
            else if (m_rgZones[i].listener.cityName.equals("Abaqulusi"))
                m_rgZones[i].loadAbaqulusiSchedule(m_context,
                        "abaqulusi_zone" + nZoneType);
            else if (m_rgZones[i].listener.cityName.equals("Sol Plaatje (Kimberley)"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "kimberley_zone" + nZoneType);
            else if (m_rgZones[i].listener.cityName.equals("Midstream Estate"))
                m_rgZones[i].loadSchedule(m_context, "joburg_zone16", false);
            else if (m_rgZones[i].listener.cityName.equals("Gamagara"))
                m_rgZones[i].loadZoneSchedule(m_context, "mbombela_zone3");
            else if (m_rgZones[i].listener.cityName.equals("Midvaal"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_even_4h_zone8", false);
            else if (m_rgZones[i].listener.cityName.equals("KwaDukuza (Stanger)"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_even_zone11", false);
            else if (m_rgZones[i].listener.cityName.equals("Lephalale"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_odd_zone11", false);
            else if (m_rgZones[i].listener.cityName.equals("Kuruman"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_even_zone9", false);
            else if (m_rgZones[i].listener.cityName.equals("Kanyamazane"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_odd_zone9", false);
            else if (m_rgZones[i].listener.cityName.equals("//Khara Hais"))
                m_rgZones[i].loadSchedule(m_context,
                        "westerncape_zone16", false);
            else if (m_rgZones[i].listener.cityName.equals("Broadlands Estate"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_odd_zone16", false);
            else if (m_rgZones[i].listener.cityName.equals("Dr Beyers Naude"))
                m_rgZones[i].loadSchedule(m_context,
                        (nZoneType <= 2 ? "eskom_odd_zone5" : nZoneType > 4 ? "eskom_even_zone13" : "eskom_even_zone6"),
                        false);
            else if (m_rgZones[i].listener.cityName.equals("Emalahleni"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_odd_zone5", false);
            else if (m_rgZones[i].listener.cityName.equals("Enock Mgijima"))
                m_rgZones[i].loadSchedule(m_context,
                        (nZoneType == 1 || nZoneType == 3 || nZoneType == 5 ?
                            "eskom_odd_zone3" : "eskom_odd_zone15"), false);
            else if (m_rgZones[i].listener.cityName.equals("George"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_even_zone13", false);
            else if (m_rgZones[i].listener.cityName.equals("Great Kei"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_even_zone12", false);
            else if (m_rgZones[i].listener.cityName.equals("Inxuba Yethemba"))
                m_rgZones[i].loadSchedule(m_context,
                        (nZoneType == 1 ? "eskom_even_zone13" : "eskom_odd_zone3"),
                        false);
            else if (m_rgZones[i].listener.cityName.equals("Elundini"))
                m_rgZones[i].loadSchedule(m_context,
                        "eskom_even_zone6", false);
            else if (m_rgZones[i].listener.cityName.equals("Bela Bela")
                    || m_rgZones[i].listener.cityName.equals("Govan Mbeki"))
                m_rgZones[i].loadZoneSchedule(m_context,
                        "mbombela_zone" + nZoneType);
        }
    }

    /**
     * Runs the whole check inside try so an exception is logged rather than failing the job; the
     * result is reported as SUCCESS in every case.
     */
    @Override
    protected Result onRunJob(Params params) {
        try {
            m_context = getContext();

            m_prefs = PreferenceManager.getDefaultSharedPreferences(m_context);

            // Returning here still passes through finally, so with alerts switched off the job
            // keeps rescheduling itself and resumes checking once they are turned back on.
            if (!m_prefs.getBoolean("notifications_show_alerts", true))
                return Result.SUCCESS;

            loadZones();

            m_storage = new DatabaseHelper(m_context);

            // With logging enabled, stored rows are wiped first, so the loads below find none and
            // every matching slot is announced again on this run.
            if (FeatureFlags.isLoggingEnabled())
                m_storage.clearAlerts();

            // Stored alert types: 0 = alarm, 1 = alert, 2 = early warning
            int nLoaded = m_storage.loadActiveAlerts(0, m_alarms);

            if (nLoaded > 0)
                Log.d("loadsheddingservice", "Loaded " + nLoaded + " alarms");

            nLoaded = m_storage.loadActiveAlerts(1, m_alerts);

            if (nLoaded > 0)
                Log.d("loadsheddingservice", "Loaded " + nLoaded + " alerts");

            nLoaded = m_storage.loadActiveAlerts(2, m_earlyWarnings);

            if (nLoaded > 0)
                Log.d("loadsheddingservice", "Loaded " + nLoaded + " warnings");

            // Look-ahead in minutes, stored as a string; a missing value gives "60", and an
            // unparsable one falls back to 60 through parseInt's default.
            int nWindow =
                    NumberParser.parseInt(m_prefs.getString("notifications_alert_time", "60"),
                            60);

            // The stage comes only from the last_status preference, defaulting to 0, which the
            // stage checks below treat as no power cuts in force.
            int nCurrentStage = m_prefs.getInt("last_status", 0);

            StageStatus currentStatus = new StageStatus();

            currentStatus.setStage(nCurrentStage);

            m_vibrate = m_prefs.getBoolean("notifications_status_vibrate", true);
            m_ringtone =
                    m_prefs.getString("notifications_alert_ringtone", "DEFAULT_SOUND");

            // A single "now" taken once is used for every comparison in this run, so all expiry
            // and window checks agree on the same instant.
            Calendar today = Calendar.getInstance();

            Log.i("loadsheddingservice",
                    "Checking alerts (nZones = " + m_nZones + ")");

            Iterator<Pair<Integer, Timeslot>> iter =
                    m_earlyWarnings.iterator();

            while (iter.hasNext()) {
                Pair<Integer, Timeslot> pair = iter.next();
                int nZone = pair.first;
                Timeslot slot = pair.second;

                // Early warnings last until their slot has ended, and removing one also cancels
                // the zone's notification.
                if (today.after(slot.end)) {
                    Log.d("loadsheddingservice", "Removing warning");

                    m_storage.deleteAlert(2, nZone, slot);
                    iter.remove();

                    new AlertNotifier(m_context).cancelNotification(nZone);
                }
            }

            // iter.remove is used instead of removing from the set directly, which would break the
            // iteration.
            iter = m_alerts.iterator();

            while (iter.hasNext()) {
                Pair<Integer, Timeslot> pair = iter.next();
                int nZone = pair.first;
                Timeslot slot = pair.second;
                // An alert is dropped when the stage falls below its slot's stage, for example a
                // stage 4 slot while stage 2 is in force, or once the slot has started; a slot
                // that has started is picked up as an alarm in the zone scan below.
                boolean remove = (slot.type > currentStatus.stage);

                if (today.after(slot.start))
                    remove = true;

                if (remove) {
                    Log.d("loadsheddingservice", "Removing alert");

                    m_storage.deleteAlert(1, nZone, slot);
                    iter.remove();

                    new AlertNotifier(m_context).cancelNotification(nZone);
                }
            }

            // Alarms stay while the slot runs and go once it ends or the stage drops below the
            // slot's stage; removal cancels by zone index, which also clears any other
            // notification shown for that zone.
            iter = m_alarms.iterator();

            while (iter.hasNext()) {
                Pair<Integer, Timeslot> pair = iter.next();
                int nZone = pair.first;
                Timeslot slot = pair.second;

                if (slot.type > currentStatus.stage ||
                        today.after(slot.end)) {
                    Log.d("loadsheddingservice", "Removing alarm");

                    m_storage.deleteAlert(0, nZone, slot);
                    iter.remove();

                    new AlertNotifier(m_context).cancelNotification(nZone);
                }
            }

            // The alert instant is now plus nWindow minutes: at 10:00 with 60 minutes, a slot from
            // 10:30 to 12:30 covers 11:00 and raises an alert, while one from 11:30 does not yet.
            Calendar window = Calendar.getInstance();

            window.add(Calendar.MINUTE, nWindow);

            for (int i = 0; i < m_nZones; ++i) {
                ScheduleLoader zone = m_rgZones[i];

                // Are we in a quiet time?
                Iterator<ZoneStorage.Zone.QuietTime> quietTimesIter =
                        zone.listener.quietTimes.iterator();
                // Starts false and becomes true on the first quiet period that covers the current
                // time; it applies to every slot of this zone on this run.
                boolean quiet = false;

                while (quietTimesIter.hasNext()) {
                    ZoneStorage.Zone.QuietTime quietTime = quietTimesIter.next();
                    // We want day-of-week from 0 to 6, starting on Monday
                    // It's currently from 1 to 7, starting on Sunday
                    int nDay = today.get(Calendar.DAY_OF_WEEK) - 1;
                    if (nDay == 0)
                        nDay = 7;
                    // Worked through: Sunday gives 1, then 0, then 7, then 6, so bit 1 << 6 = 64;
                    // Monday gives 2, then 1, then 0, so bit 1.
                    nDay -= 1;

                    if (!quietTime.includesDays(1 << nDay))
                        continue;

                    // Start and end are both placed on today's date, and only hour and minute come
                    // from the quiet period.
                    Calendar start = Calendar.getInstance();
                    start.set(Calendar.HOUR_OF_DAY, quietTime.startHour);
                    start.set(Calendar.MINUTE, quietTime.startMinute);
                    start.set(Calendar.SECOND, 0);
                    start.set(Calendar.MILLISECOND, 0);

                    Calendar end = Calendar.getInstance();
                    end.set(Calendar.HOUR_OF_DAY, quietTime.endHour);
                    end.set(Calendar.MINUTE, quietTime.endMinute);
                    end.set(Calendar.SECOND, 0);
                    end.set(Calendar.MILLISECOND, 0);

                    // An end of 00:00 would fall before any start on the same day, so it is moved
                    // to the coming midnight; 22:00 to 00:00 then counts as a normal range ending
                    // at midnight.
                    if (quietTime.endHour == 0 && quietTime.endMinute == 0)
                        end.add(Calendar.DAY_OF_YEAR, 1);

                    // When start is not before end the period wraps past midnight: for 22:00 to
                    // 06:00, 23:30 is quiet because it is after the start, and 05:00 because it is
                    // before the end. Both bounds are strict, so the exact start minute is not
                    // quiet.
                    boolean isQuiet = start.before(end) ?
                            (today.after(start) && today.before(end)) :
                            (today.after(start) || today.before(end));

                    if (isQuiet) {
                        quiet = true;
                        break;
                    }
                }

                for (int j = 0; j < zone.entries.size(); ++j) {
                    Timeslot slot = zone.entries.get(j);

                    // A slot that has ended is kept if compute returns true, otherwise it is
                    // removed from the loader's list and j is stepped back so the next entry is
                    // not skipped.
                    if (today.after(slot.end) && !slot.compute()) {
                        zone.entries.remove(j--);
                    }

                    // Slots only count from stage 2 up, and must match the
                    // current stage (or lie below it for an unchanged schedule)
                    if (currentStatus.stage < 2 ||
                            (!zone.exactStageMatch &&
                              currentStatus.stage < slot.type) ||
                            (zone.exactStageMatch &&
                              currentStatus.stage != slot.type))
                        continue;

                    // Checks run in order: a slot covering now becomes an alarm, otherwise a slot
                    // covering the alert instant becomes an alert; a short slot that starts and
                    // ends before the alert instant matches neither. Examples for the stage test
                    // above: with stage 4 and a non-exact loader, stage 2 and 4 slots qualify but
                    // a stage 6 slot does not; with an exact loader only stage 4 slots do.
                    if (slot.start.before(today) && slot.end.after(today))
                        addAlarm(i, zone.listener.zoneName, slot, quiet);
                    else if (slot.start.before(window) && slot.end.after(window))
                        addAlert(i, zone.listener.zoneName, slot, quiet);
                    else {
                        // Existing notifications for this zone are looked up
                        // but left in place
                        for (Pair<Integer, Timeslot> warning :
                                m_earlyWarnings) {
                            if (warning.first == i) {
                                break;
                            }
                        }

                        for (Pair<Integer, Timeslot> alert :
                                m_alerts) {
                            if (alert.first == i) {
                                break;
                            }
                        }

                        for (Pair<Integer, Timeslot> alarm :
                                m_alarms) {
                            if (alarm.first == i) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while loading, reading storage or notifying ends the scan for this run;
            // sets and rows already changed stay as they are.
            Log.e("error", "Exception while checking for new alerts", e);
        } finally {
            // Rescheduling in finally means one failing run does not stop later checks.
            scheduleWindow();
        }

        return Result.SUCCESS;
    }
}
