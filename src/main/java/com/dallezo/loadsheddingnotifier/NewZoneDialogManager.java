/*
 * Callback interface that host activities implement. Dialog fragments cast their activity to it in
 * onAttach and use it to report added zones, quiet time changes and cancellation.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Dialog;

public interface NewZoneDialogManager {

    public void registerDialog(Dialog dialog);
    public void addZone(Zone zone);
    public ZoneStorage.Zone getCurrentZone();
    public void addQuietTime(ZoneStorage.Zone.QuietTime qt);
    public void reloadZone(int zoneId);
    /**
     * position is the index of the entry in the current zone's quietTimes list.
     */
    public void updateQuietTime(int position, ZoneStorage.Zone.QuietTime qt);
    public void refreshSchedule();
    public void dismissDialogs();
    public void onNewZoneCancelled();

}
