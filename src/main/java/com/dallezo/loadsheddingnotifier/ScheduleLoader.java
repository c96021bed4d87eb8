package com.dallezo.loadsheddingnotifier;

/*
 * Schedule files read here. One slot per line, fields separated by commas. Blank lines and lines
 * starting with '#' are skipped, and so is a line without four fields. Times are HH:mm (24-hour),
 * or the hour alone for a whole hour ("6" is 06:00); an end at or before its start falls on the
 * next day. <stage> is the load shedding stage 1..8;
 * a slot's type is the stage code, stage + 1 (see StageStatus), and its label the stage.
 *
 * <filesDir>/suburb_<id> (loadSuburbSchedule), as ScheduleStore.appendEntry writes it:
 *     <stage>,<yyyy-MM-dd>,<start>,<end>          2,2024-12-05,16:00,18:30
 *   One TimedEntry per line; lines already ended are skipped.
 *
 * res/raw/<name> (every other loader), found with getIdentifier(name, "raw", package):
 *     <stage>,<day>,<start>,<end>                 1,11,06:00,08:30
 *   <day> and the slot class depend on the loader:
 *     loadSchedule, loadZoneSchedule  day of the month 1..31 (MonthlyAlert, repeats monthly in
 *                                     the months that have that day)
 *     loadBuffaloCitySchedule         day of the week, 1 = Monday .. 7 = Sunday (WeeklyTimeslot)
 *     loadNelsonMandelaBaySchedule    day 1..8 of an 8-day cycle (MonthlyTimeslot, four cycles
 *                                     laid out, 32 days)
 *     loadAbaqulusiSchedule           day 1..5 of a 5-day cycle (SpacedFiveEntry, six cycles
 *                                     laid out, 30 days)
 *     loadUmhlathuzeSchedule          day 1..49 of a 49-day cycle (SevenWeekTimeslot)
 *   A cycle file (the last three) starts with one line holding the date of its day 1,
 *   yyyy-MM-dd; the cycle repeats from there in both directions.
 *
 * Each slot is placed at its next occurrence that has not ended yet; compute() later moves it on
 * by one period (one month, week, 32, 30 or 49 days).
 *
 * Stage match: with exactStageMatch a slot applies only at its own stage (the file lists every
 * stage's slots in full); without it a slot applies at its stage and every stage above (no upper
 * bound). loadSchedule, loadBuffaloCitySchedule and loadNelsonMandelaBaySchedule take it as their
 * last argument; the other loaders are unbounded.
 */

import android.content.Context;
import android.util.Log;

import com.dallezo.storage.FileUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

public class ScheduleLoader {
    private static final int MONTHLY = 0, WEEKLY = 1, EIGHT_DAY = 2, FIVE_DAY = 3, SEVEN_WEEK = 4;

    public ArrayList<Timeslot> entries = new ArrayList<Timeslot>();
    public boolean exactStageMatch = false;
    /** The zone these entries belong to (set and read by CheckAlertsJob). */
    ZoneStorage.Zone listener = null;

    public ScheduleLoader() {
    }

    public void clearEntries() {
        entries.clear();
        exactStageMatch = false;
    }

    /**
     * Loads an Eskom suburb file from the files dir. Returns false when it cannot be read (not
     * downloaded yet, for example).
     */
    public boolean loadSuburbSchedule(Context context, String fileName) {
        exactStageMatch = false;
        Calendar now = Calendar.getInstance();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(FileUtils.getFilesFile(context, fileName)), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split(",");
                if (fields.length != 4 || line.startsWith("#"))
                    continue;
                Calendar start = parseDate(fields[1]);
                if (start == null)
                    continue;
                int startMinute = minuteOfDay(fields[2]);
                start.set(Calendar.HOUR_OF_DAY, startMinute / 60);
                start.set(Calendar.MINUTE, startMinute % 60);
                TimedEntry slot = new TimedEntry();
                slot.setKey(Long.toString(start.getTimeInMillis()));
                fill(slot, NumberParser.parseInt(fields[0], 0), start,
                        minutesBetween(startMinute, minuteOfDay(fields[3])));
                if (slot.end.after(now))
                    entries.add(slot);
            }
        } catch (IOException e) {
            Log.d("schedule", "Cannot read " + fileName + ": " + e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public void loadSchedule(Context context, String name, boolean exactStageMatch) {
        this.exactStageMatch = exactStageMatch;
        loadRaw(context, name, MONTHLY);
    }

    public void loadZoneSchedule(Context context, String name) {
        exactStageMatch = false;
        loadRaw(context, name, MONTHLY);
    }

    public void loadBuffaloCitySchedule(Context context, String name, boolean exactStageMatch) {
        this.exactStageMatch = exactStageMatch;
        loadRaw(context, name, WEEKLY);
    }

    public void loadNelsonMandelaBaySchedule(Context context, String name, boolean exactStageMatch) {
        this.exactStageMatch = exactStageMatch;
        loadRaw(context, name, EIGHT_DAY);
    }

    public void loadAbaqulusiSchedule(Context context, String name) {
        exactStageMatch = false;
        loadRaw(context, name, FIVE_DAY);
    }

    public void loadUmhlathuzeSchedule(Context context, String name) {
        exactStageMatch = false;
        loadRaw(context, name, SEVEN_WEEK);
    }

    /** Drops the slots of stages 5 to 8 (codes 6 to 9). */
    public void removeStage5To8() {
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (entries.get(i).type >= 6)
                entries.remove(i);
        }
    }

    /**
     * Orders the slots by start and gives the first slot of each day that day's date as its
     * description (the list's date separator), e.g. "Monday, 5 December"; the others get "".
     */
    public void prepareEntries() {
        Collections.sort(entries, new TimeslotStartComparator());
        Calendar lastDay = null;
        for (Timeslot slot : entries) {
            slot.label = Integer.toString(slot.type - 1);
            if (lastDay == null || lastDay.get(Calendar.YEAR) != slot.start.get(Calendar.YEAR)
                    || lastDay.get(Calendar.DAY_OF_YEAR) != slot.start.get(Calendar.DAY_OF_YEAR))
                slot.description = String.format("%tA, %<te %<tB", slot.start);
            else
                slot.description = "";
            lastDay = slot.start;
        }
    }

    private void loadRaw(Context context, String name, int kind) {
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) {
            Log.d("schedule", "No schedule file " + name);
            return;
        }
        int cycleDays = kind == EIGHT_DAY ? 8 : kind == FIVE_DAY ? 5 : 49;
        Calendar now = Calendar.getInstance();
        Calendar cycleStart = null;
        HashSet<String> slots = new HashSet<String>();

        for (String line : NumberParser.readLines(context, resId)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            if (kind >= EIGHT_DAY && cycleStart == null) {
                cycleStart = parseDate(line);
                if (cycleStart == null)
                    return;
                continue;
            }
            String[] fields = line.split(",");
            int day = fields.length == 4 ? NumberParser.parseInt(fields[1], 0) : 0;
            if (day < 1 || (kind == MONTHLY && day > 31))
                continue;
            int stage = NumberParser.parseInt(fields[0], 0);
            int startMinute = minuteOfDay(fields[2]);
            int duration = minutesBetween(startMinute, minuteOfDay(fields[3]));
            // Unbounded, a slot listed again at a higher stage is read once, at its first (lowest) stage.
            if (!exactStageMatch && !slots.add(day + "," + startMinute + "," + duration))
                continue;

            // Start one period back, so a slot running now is found; compute() then moves it on.
            Calendar start = Calendar.getInstance();
            if (kind == MONTHLY) {
                start.set(Calendar.DAY_OF_MONTH, 1);
                start.add(Calendar.MONTH, -1);
                while (start.getActualMaximum(Calendar.DAY_OF_MONTH) < day)
                    start.add(Calendar.MONTH, 1);
                start.set(Calendar.DAY_OF_MONTH, day);
            } else if (kind == WEEKLY) {
                // Calendar counts Sunday = 1 .. Saturday = 7; the file counts Monday = 1.
                start.add(Calendar.DAY_OF_YEAR, day % 7 + 1 - start.get(Calendar.DAY_OF_WEEK) - 7);
            } else {
                int daysSince = daysBetween(cycleStart, start);
                start.add(Calendar.DAY_OF_YEAR, -(((daysSince % cycleDays) + cycleDays) % cycleDays)
                        + day - 1 - cycleDays);
            }
            start.set(Calendar.HOUR_OF_DAY, startMinute / 60);
            start.set(Calendar.MINUTE, startMinute % 60);

            Timeslot slot = newSlot(kind, stage, day, startMinute, duration);
            fill(slot, stage, start, duration);
            while (!slot.end.after(now))
                step(slot, kind);
            entries.add(slot);

            // The spaced schedules lay out one period of repeats: 4 x 8 days and 6 x 5 days.
            int copies = kind == EIGHT_DAY ? 3 : kind == FIVE_DAY ? 5 : 0;
            for (int i = 0; i < copies; ++i) {
                Timeslot next = newSlot(kind, stage, day, startMinute, duration);
                fill(next, stage, (Calendar) slot.start.clone(), duration);
                step(next, kind);
                entries.add(next);
                slot = next;
            }
        }
    }

    private static Timeslot newSlot(int kind, int stage, int day, int startMinute, int duration) {
        Timeslot slot;
        String key;
        if (kind == MONTHLY) {
            slot = new MonthlyAlert();
            key = day + "," + duration;
        } else if (kind == WEEKLY) {
            slot = new WeeklyTimeslot();
            key = (startMinute / 60) + "," + duration;
        } else if (kind == EIGHT_DAY) {
            slot = new MonthlyTimeslot();
            key = (startMinute / 60) + "," + duration;
        } else if (kind == FIVE_DAY) {
            slot = new SpacedFiveEntry();
            key = stage + "," + duration;
        } else {
            slot = new SevenWeekTimeslot();
            key = (startMinute / 60) + "," + (startMinute % 60) + "," + duration;
        }
        slot.setKey(key);
        return slot;
    }

    /** Moves a slot on by the step its schedule repeats with. */
    private static void step(Timeslot slot, int kind) {
        if (kind == EIGHT_DAY)
            ((MonthlyTimeslot) slot).computeNextCycle();
        else if (kind == FIVE_DAY)
            ((SpacedFiveEntry) slot).computeNextCycle();
        else
            slot.compute();
    }

    private static void fill(Timeslot slot, int stage, Calendar start, int duration) {
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        slot.type = stage + 1;
        slot.label = Integer.toString(stage);
        slot.start = start;
        slot.end = (Calendar) start.clone();
        slot.end.add(Calendar.MINUTE, duration);
    }

    /** "HH:mm" as minutes after midnight. */
    private static int minuteOfDay(String text) {
        int colon = text.indexOf(':');
        if (colon < 0)
            return NumberParser.parseInt(text, 0) * 60;
        return NumberParser.parseInt(text.substring(0, colon), 0) * 60
                + NumberParser.parseInt(text.substring(colon + 1), 0);
    }

    /** Length in minutes; an end at or before the start is on the next day. */
    private static int minutesBetween(int startMinute, int endMinute) {
        int minutes = endMinute - startMinute;
        if (minutes <= 0)
            minutes += 24 * 60;
        return minutes;
    }

    /** Whole days from one date to another, times of day ignored. */
    private static int daysBetween(Calendar from, Calendar to) {
        Calendar a = (Calendar) from.clone();
        Calendar b = (Calendar) to.clone();
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 12);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86400000.0);
    }

    /** A "yyyy-MM-dd" date at midnight, or null. */
    private static Calendar parseDate(String text) {
        try {
            Calendar date = Calendar.getInstance();
            date.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(text.trim()));
            return date;
        } catch (ParseException e) {
            return null;
        }
    }
}
