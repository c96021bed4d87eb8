package com.dallezo.loadsheddingnotifier;

import android.content.Context;

import androidx.core.util.Pair;

import com.dallezo.loadsheddingnotifier.alerts.Alert;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The alerts already posted, for the NEW alert check: the OLD DatabaseHelper's ActiveAlerts
 * table (type 0 alarms, 1 warnings), its rows read and written through DatabaseHelper. A slot is
 * stored as the OLD version stores it: StageID the stage code (stage + 1), Details the key.
 */
public class AlertStore {
    private final DatabaseHelper helper;

    public AlertStore(Context context) {
        helper = new DatabaseHelper(context);
    }

    /** Replaces the set's contents with the stored alerts of the type; returns their number. */
    public int load(int type, HashSet<Pair<Integer, Alert>> alerts) {
        HashSet<Pair<Integer, Timeslot>> slots = new HashSet<>();
        helper.loadActiveAlerts(type, slots);
        alerts.clear();
        for (Pair<Integer, Timeslot> slot : slots)
            alerts.add(new Pair<>(slot.first, toAlert(slot.second)));
        return alerts.size();
    }

    public void save(int type, int zone, Alert alert) {
        helper.insertAlert(type, zone, toTimeslot(alert));
    }

    public void delete(int type, int zone, Alert alert) {
        helper.deleteAlert(type, zone, toTimeslot(alert));
    }

    /**
     * The alert check's form of the slots a ScheduleLoader loaded. A slot that also applies at the
     * stages above its own (no exact stage match) gets "+" after its key, so the mark survives
     * the store (Details holds the key).
     */
    public static ArrayList<Alert> toAlerts(ScheduleLoader loader) {
        ArrayList<Alert> alerts = new ArrayList<>();
        for (Timeslot slot : loader.entries) {
            Timeslot copy = toTimeslot(new Alert());
            copy.type = slot.type;
            copy.start = slot.start;
            copy.end = slot.end;
            copy.setKey(slot.getKey() + (loader.exactStageMatch ? "" : "+"));
            alerts.add(toAlert(copy));
        }
        return alerts;
    }

    private static Alert toAlert(Timeslot slot) {
        Alert alert = new Alert();
        alert.stage = slot.type - 1;
        alert.plus = slot.getKey().endsWith("+");
        alert.start = slot.start;
        alert.end = slot.end;
        alert.key = slot.getKey();
        return alert;
    }

    private static Timeslot toTimeslot(Alert alert) {
        Timeslot slot = new Timeslot() {
            @Override
            public boolean compute() {
                return false;
            }
        };
        slot.type = alert.stage + 1;
        slot.start = alert.start;
        slot.end = alert.end;
        slot.setKey(alert.key);
        return slot;
    }
}
