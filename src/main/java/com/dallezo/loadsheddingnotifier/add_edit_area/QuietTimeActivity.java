/*
 * Shows one quiet time, a set of weekdays with a start and an end time, for adding or editing, and
 * returns it to the caller. onCreate picks the starting value: either the QuietTime passed in with
 * its idx, or a new one that applyPreset builds from defaultOption. Day check boxes map to bits 0
 * (Monday) to 6 (Sunday) of days, and the two time fields open 24-hour pickers that write straight
 * into quietTime. Save rebuilds days from the boxes and returns quietTime with idx; the delete
 * item returns it as "deletedQuietTime" with idx. Both replies use RESULT_OK.
 */
package com.dallezo.loadsheddingnotifier.add_edit_area;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;

import analytics.Analytics;

import com.dallezo.loadsheddingnotifier.model.QuietTime;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;

public class QuietTimeActivity extends ThemedActivity {
    /**
     * Index of the preset chosen in the caller's type dialog, or -1 when an existing quiet time is
     * edited.
     */
    private int defaultOption = -1;
    /** The position of the quiet time edited in the caller's list, -1 for a new one. */
    private int idx = -1;
    /**
     * The single object that the time pickers, the save button and the delete dialog all read and
     * write.
     */
    QuietTime quietTime = null;
    private Analytics analytics;
    // true when no existing quiet time was passed in and a preset is used
    private boolean isNew;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = Analytics.getInstance(this);
        analytics.logEvent("quiet_time_open");

        setContentView(R.layout.activity_quiet_time);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras != null) {
            // A preset request takes priority: quietTime and idx are read only when defaultOption
            // is absent, so idx stays -1 for a new entry.
            defaultOption = extras.getInt("defaultOption", -1);
            if (defaultOption == -1) {
                quietTime = (QuietTime) extras.getSerializable("quietTime");
                idx = extras.getInt("idx", -1);
            }
        }
        // Index i of this array matches bit i of QuietTime.days, from Monday as bit 0 to Sunday as
        // bit 6.
        final CheckBox[] dayBoxes = {
            findViewById(R.id.chk_monday),
            findViewById(R.id.chk_tuesday),
            findViewById(R.id.chk_wednesday),
            findViewById(R.id.chk_thursday),
            findViewById(R.id.chk_friday),
            findViewById(R.id.chk_saturday),
            findViewById(R.id.chk_sunday)
        };

        // This must be taken before applyPreset replaces the null, and the branch below always
        // replaces it.
        isNew = quietTime == null;
        if (quietTime == null) {
            // 0 - work pattern 1 (08h00 - 17h00 Mon-Fri)
            // 1 - work pattern 2 (17h00 - 08h00 Mon-Fri)
            // 2 - saturday & sunday
            // 3 - 22h00 - 06h00 every day
            // other - 06h00 - 18h00 Mon-Fri

            if (defaultOption == 0) { // office hours
                applyPreset(0, 4, 8, 17);
            }
            else if (defaultOption == 1) { // after hours
                applyPreset(0, 4, 17, 8);
            }
            else if (defaultOption == 2) { // weekend preset
                applyPreset(5, 7, 0, 0);
            }
            else if (defaultOption == 3) { // Night pattern 1
                applyPreset(0, 7, 22, 6);
            }
            else { // custom
                // Also reached with defaultOption -1 when no quiet time came with the intent, for
                // example when there are no extras at all.
                applyPreset(0, 4, 6, 18);
            }
        }

        // Ticks the boxes from days: for example, days 31 (bits 0 to 4) ticks Monday to Friday.
        // Only bits 0 to 6 are read.
        for (int i = 0; i < 7; ++i) {
            dayBoxes[i].setChecked((quietTime.days & (1 << i)) != 0);
        }

        final EditText txtStartTime = findViewById(R.id.txtStartTime);
        setTimeText(txtStartTime, quietTime.startHour, quietTime.startMinute);
        // Returning true consumes every touch, so the EditText's own touch handling is skipped and
        // only lifting the finger opens the picker.
        txtStartTime.setOnTouchListener( new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MotionEvent.ACTION_UP == event.getAction()) {
                    // The picker starts at the stored time in 24-hour mode. A chosen time updates
                    // both the text and quietTime at once: 17:30 sets startHour 17 and startMinute
                    // 30.
                    new TimePickerDialog(QuietTimeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            setTimeText(txtStartTime, hourOfDay, minute);

                            quietTime.startHour = hourOfDay;
                            quietTime.startMinute = minute;
                        }
                    }, quietTime.startHour, quietTime.startMinute, true).show();
                }

                return true;
            }
        });
        txtStartTime.performClick();

        final EditText txtEndTime = findViewById(R.id.txtEndTime);
        setTimeText(txtEndTime, quietTime.endHour, quietTime.endMinute);
        // Works like the start field but for endHour and endMinute. No order between start and end
        // is enforced, so an end before the start, as in the 17h00 to 08h00 preset, is kept as
        // entered.
        txtEndTime.setOnTouchListener( new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(MotionEvent.ACTION_UP == event.getAction()) {
                    new TimePickerDialog(QuietTimeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                            setTimeText(txtEndTime, hourOfDay, minute);

                            quietTime.endHour = hourOfDay;
                            quietTime.endMinute = minute;
                        }
                    }, quietTime.endHour, quietTime.endMinute, true).show();
                }

                return true;
            }
        });

        setTitle(isNew ? "Add Quiet Time" : "Edit Quiet Time");

        final Button saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // days is rebuilt from scratch: Monday and Wednesday checked give 1 + 4 = 5. idx
                // goes back unchanged, so the caller can replace the entry (idx >= 0) or append it
                // (-1).
                quietTime.days = 0;
                for (int i = 0; i < 7; ++i) {
                    if (dayBoxes[i].isChecked()) {
                        quietTime.days += 1 << i;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("quietTime", quietTime);
                intent.putExtra("idx", idx);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Save is enabled only while at least one box is checked. These listeners are attached
        // after the initial setChecked calls above, so loading a quiet time does not run them.
        for (int i = 0; i < 7; ++i) {
            dayBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    for (int i = 0; i < 7; ++i) {
                        if (dayBoxes[i].isChecked()) {
                            saveButton.setEnabled(true);
                            return;
                        }
                    }
                    saveButton.setEnabled(false);
                }
            });
        }
    }

    /**
     * Both day bounds are inclusive and each bit is added once: (0, 4) gives 1 + 2 + 4 + 8 + 16 =
     * 31, Monday to Friday. Both minutes are set to 0, so presets start and end on the hour.
     */
    private void applyPreset(int startDay, int stopDay, int startHour, int stopHour) {
        quietTime = new QuietTime();

        quietTime.days = 0;
        for (int i = startDay; i <= stopDay; ++i) {
            quietTime.days += 1 << i;
        }
        quietTime.startHour = startHour;
        quietTime.startMinute = 0;
        quietTime.endHour = stopHour;
        quietTime.endMinute = 0;
    }

    /**
     * Pads each value to two digits: 8 and 5 give "08:05".
     */
    final void setTimeText(final EditText timeEdit, final int hours, final int minutes) {
        timeEdit.setText(String.format("%02d:%02d", hours, minutes));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_edit_quiet_time, menu);
        // A new quiet time has no entry in the caller's list to delete, so its delete item is
        // hidden.
        if (isNew) {
            menu.findItem(R.id.action_delete_zone).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The caller ignores anything but RESULT_OK, so time and day changes made here are
                // dropped.
                setResult(RESULT_CANCELED);
                onBackPressed();
                return true;

            case R.id.action_delete_zone:
                showDeleteConfirmation();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reachable only for an edited entry, because onCreateOptionsMenu hides the item otherwise.
     * Yes returns the entry and its idx with RESULT_OK, and No just closes the dialog.
     */
    private void showDeleteConfirmation() {
        new AlertDialog.Builder(this).setTitle("Delete quiet time")
                .setIcon(2131230850)
                .setMessage("Are you sure you want to delete this quiet time?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // The caller removes the entry at "idx".
                        intent.putExtra("deletedQuietTime", quietTime);
                        intent.putExtra("idx", idx);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).setCancelable(true).create().show();
    }
}
