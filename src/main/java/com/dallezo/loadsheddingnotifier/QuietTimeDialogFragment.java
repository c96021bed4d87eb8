/*
 * Dialog to add or edit a quiet time for the host's current zone. The constructor picks the mode:
 * a preset for a new entry, or a position and entry to edit. On OK, the checked days become a bit
 * mask and the two pickers give the times. The result goes to the host through addQuietTime or
 * updateQuietTime. Only position and preset survive recreation; the edited entry is looked up
 * again from the host.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import java.util.ArrayList;

public class QuietTimeDialogFragment extends androidx.fragment.app.DialogFragment {

    private NewZoneDialogManager manager;
    private AlertDialog dialog;
    /**
     * Null means add mode. When it is non-null, the OK handler writes into this same object before
     * calling updateQuietTime.
     */
    private ZoneStorage.Zone.QuietTime quietTime = null;
    /**
     * -1 means no entry is being edited; otherwise it is an index into the current zone's
     * quietTimes.
     */
    private int position = -1;
    /**
     * Values 0 to 3 select a preset in onCreateDialog; any other value gives the all-week 06:00 to
     * 18:00 range.
     */
    private int defaultPreset;

    /**
     * Used when the system recreates the dialog, after a rotation for example. onCreateDialog then
     * takes the mode and preset back from the saved state.
     */
    public QuietTimeDialogFragment() {
        super();
    }

    /**
     * Add mode, with the widgets prefilled from the given preset.
     */
    public QuietTimeDialogFragment(int defaultPreset) {
        super();
        this.defaultPreset = defaultPreset;
    }

    /**
     * Edit mode: the widgets show this entry, and OK sends the position back with it.
     */
    public QuietTimeDialogFragment(int position, ZoneStorage.Zone.QuietTime quietTime) {
        super();
        this.position = position;
        this.quietTime = quietTime;
    }

    // Called when the fragment is attached; keeps the host activity as the dialog manager
    @Override
    public void onAttach(Activity activity) {
        // The manager is needed both to look up the entry after recreation and to receive the OK
        // result.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host so we can send events to it
            manager = (NewZoneDialogManager) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NewZoneDialogManager");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The entry object itself is not saved. onCreateDialog finds it again by this position.
        outState.putInt("position", position);
        outState.putInt("defaultPreset", defaultPreset);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position", -1);
            // Without a saved value, getInt returns 0, which is the weekdays preset.
            defaultPreset = savedInstanceState.getInt("defaultPreset");
            // The entry edited is the host's, as ZoneEditDialog handed it in. One the host no
            // longer holds is added as a new quiet time.
            ArrayList<ZoneStorage.Zone.QuietTime> quietTimes = manager.getCurrentZone().quietTimes;
            // Example: position 2 when the zone holds two entries gives null, so the dialog
            // reopens titled "Add Quiet Time".
            quietTime = position >= 0 && position < quietTimes.size() ? quietTimes.get(position) : null;
        }
        // Index d stands for bit 1 << d, from Monday (1) to Sunday (64).
        final CheckBox[] boxes = new CheckBox[7];
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_quiet_time, null);

        boxes[0] = (CheckBox) view.findViewById(R.id.chk_monday);
        boxes[1] = (CheckBox) view.findViewById(R.id.chk_tuesday);
        boxes[2] = (CheckBox) view.findViewById(R.id.chk_wednesday);
        boxes[3] = (CheckBox) view.findViewById(R.id.chk_thursday);
        boxes[4] = (CheckBox) view.findViewById(R.id.chk_friday);
        boxes[5] = (CheckBox) view.findViewById(R.id.chk_saturday);
        boxes[6] = (CheckBox) view.findViewById(R.id.chk_sunday);

        final TimePicker startTime = (TimePicker) view.findViewById(R.id.time_start_time);
        final TimePicker endTime = (TimePicker) view.findViewById(R.id.time_end_time);
        // Both pickers follow the device's 12 or 24 hour setting. Values read from them are still
        // hours 0 to 23.
        startTime.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        endTime.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

        if (quietTime != null) {
            for (int d = 0; d < 7; d++) {
                // Example: days = 96 (32 + 64) checks only Saturday and Sunday, indices 5 and 6.
                boxes[d].setChecked((quietTime.days & (1 << d)) != 0);
            }
            startTime.setCurrentHour(quietTime.startHour);
            startTime.setCurrentMinute(quietTime.startMinute);
            endTime.setCurrentHour(quietTime.endHour);
            endTime.setCurrentMinute(quietTime.endMinute);
        }else{
            int start_hour, end_hour;
            // Monday to Friday, 08:00 to 17:00.
            if (defaultPreset == 0) {  // Weekdays
                start_hour = 8;
                end_hour = 17;
                for (int d = 0; d < 5; d++)
                    boxes[d].setChecked(true);
            } else if (defaultPreset == 1) {  // Weeknights
                // The end hour is earlier than the start hour. The values are saved as picked,
                // with no reordering.
                start_hour = 17;
                end_hour = 8;
                for (int d = 0; d < 5; d++)
                    boxes[d].setChecked(true);
            } else if (defaultPreset == 2) {  // Weekends
                // Start and end are both 00:00.
                start_hour = 0;
                end_hour = 0;
                for (int d = 5; d < 7; d++)
                    boxes[d].setChecked(true);
            } else if (defaultPreset == 3) { // Every night
                start_hour = 22;
                end_hour = 6;
                for (int d = 0; d < 7; d++)
                    boxes[d].setChecked(true);
            }
            else { // Standard Day
                // Any other preset value: every day, 06:00 to 18:00.
                start_hour = 6;
                end_hour = 18;
                for (int d = 0; d < 7; d++)
                    boxes[d].setChecked(true);
            }
            startTime.setCurrentHour(start_hour);
            // Presets set whole hours only, so both minute values are reset to 0.
            startTime.setCurrentMinute(0);
            endTime.setCurrentHour(end_hour);
            endTime.setCurrentMinute(0);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(quietTime == null ? "Add Quiet Time" : "Edit Quiet Time");
        builder.setView(view).setInverseBackgroundForced(true)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // In edit mode this changes the host's own list entry in place, before
                    // updateQuietTime is called.
                    ZoneStorage.Zone.QuietTime qt = (quietTime == null) ? new ZoneStorage.Zone.QuietTime() : quietTime;
                    // The mask is rebuilt from zero. Adding 1 << d once per checked box acts like
                    // a bitwise OR; for example, Monday, Wednesday and Friday give 1 + 4 + 16 =
                    // 21.
                    qt.days = 0;
                    for (int d = 0; d < 7; d++)
                        if (boxes[d].isChecked())
                            qt.days = qt.days + (1 << d);
                    qt.startHour = startTime.getCurrentHour();
                    qt.startMinute = startTime.getCurrentMinute();
                    qt.endHour = endTime.getCurrentHour();
                    qt.endMinute = endTime.getCurrentMinute();
                    if (quietTime == null) // This is a new quiet time setting
                        manager.addQuietTime(qt);
                    else
                        manager.updateQuietTime(position, qt);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Nothing to do; the dialog closes on Cancel by itself.
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        // Create the AlertDialog object and return it
        dialog = builder.create();
        // The listeners are added after the prefill calls to setChecked, so those calls do not
        // fire them while getButton still has no button to return.
        for (int d = 0; d < 7; d++)
            boxes[d].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // OK is enabled as soon as any box is checked, and disabled once all seven are
                    // cleared.
                    for (int d = 0; d < 7; d++)
                        if (boxes[d].isChecked()) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            return;
                        }
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            });
        return dialog;
    }
}
