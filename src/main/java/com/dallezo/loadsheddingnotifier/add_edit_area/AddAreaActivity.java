/*
 * Lets the user turn a SearchArea passed by the caller into a new Area, name it, and manage its
 * quiet times before saving. onCreate copies the search result into a fresh Area and binds its
 * quietTimes list to a QuietTimeAdapter. Taps and the add button open QuietTimeActivity for a
 * result, and a long press deletes after a confirmation. onActivityResult merges the returned
 * quiet time into that same list, which refreshViews redraws on resume. Saving writes the area to
 * AreaStore, schedules it when it has a schedule id, and finishes with RESULT_OK.
 */
package com.dallezo.loadsheddingnotifier.add_edit_area;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import analytics.Analytics;

import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.model.QuietTime;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.dallezo.storage.AreaStore;

import com.dallezo.loadsheddingnotifier.QuietTimeAdapter;
import com.dallezo.loadsheddingnotifier.ScheduleJob;

public class AddAreaActivity extends ThemedActivity
{
    /**
     * Built in onCreate from the "search_area" extra, and read by every later method.
     */
    private       Area      area;
    /**
     * One request code serves both the add and the edit launches of QuietTimeActivity.
     * onActivityResult tells the two apart by the "idx" extra, not by this code.
     */
    private final int       requestCode             = 1;
    private       EditText  zoneNameEdit;
    /**
     * Wraps area.quietTimes directly, so any change to that list appears after
     * notifyDataSetChanged.
     */
    private       QuietTimeAdapter quietTimeAdapter;
    private TextView suburbText;
    private TextView municipalityText;
    private Analytics analytics;

    private void saveArea()
    {
        AreaStore areaStore = AreaStore.getInstance();
        // The name is taken from the text field at save time, so what is stored is whatever
        // refreshViews filled in or the user typed.
        area.name = zoneNameEdit.getText().toString();
        areaStore.addArea(area);
        // A scheduleId of -1 means no schedule id, and only areas that have one get a schedule
        // job.
        if (area.scheduleId != -1)
            ScheduleJob.scheduleForSuburb(area);
    }

    private void showQuietTimeTypeDialog(final Activity activity)
    {
        // The chosen index, from 0 for "Office hours" to 4 for "Other", reaches QuietTimeActivity
        // as "defaultOption".
        String[] quietTimeOptions = { "Office hours", "After hours", "Weekends", "Nights", "Other" };

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select type of quiet time to add").setInverseBackgroundForced(true).setItems(quietTimeOptions, (dialog, which) ->
        {
            addQuietTime(activity, dialog, which);
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void editQuietTime(Activity activity, final int idx)
    {
        Intent toQuietTimesIntent = new Intent(getApplicationContext(), QuietTimeActivity.class);
        toQuietTimesIntent.putExtra("idx", idx);
        // Both the entry and its index are sent, so a result that carries "idx" back replaces that
        // entry in place.
        toQuietTimesIntent.putExtra("quietTime", area.quietTimes.get(idx));

        activity.startActivityForResult(toQuietTimesIntent, requestCode);
    }

    private void confirmDeleteQuietTime(Activity activity, final int idx)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        dialogBuilder.setTitle("Delete quiet time");
        dialogBuilder.setMessage("Do you want to delete the selected quiet time?");
        dialogBuilder.setPositiveButton("YES", (dialog, which) ->
        {
            deleteQuietTime(idx, dialog, which);
        });

        dialogBuilder.setNegativeButton("NO", (dialog, which) ->
        {
            dismissDialog(dialog, which);
        });

        dialogBuilder.show();
    }

    private void addQuietTime(Activity activity, DialogInterface dialog, int which)
    {
        // No "idx" extra is sent here, so a returned quiet time takes the append path in
        // onActivityResult.
        Intent toQuietTimesIntent = new Intent(getApplicationContext(), QuietTimeActivity.class);
        toQuietTimesIntent.putExtra("defaultOption", which);
        activity.startActivityForResult(toQuietTimesIntent, requestCode);
    }

    private void deleteQuietTime(int idx, DialogInterface dialog, int which)
    {
        // Removes by position. idx is the row that was long-pressed in a list the adapter draws
        // from this same list.
        area.quietTimes.remove(idx);
        quietTimeAdapter.notifyDataSetChanged();
    }

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private void onAddQuietTimeClick(View view)
    {
        showQuietTimeTypeDialog(this);
    }

    private boolean onQuietTimeLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        confirmDeleteQuietTime(this, position);
        // Returning true consumes the long press, so the tap handler that opens the editor does
        // not also fire.
        return true;
    }

    private void onQuietTimeClick(AdapterView<?> parent, View view, int position, long id)
    {
        editQuietTime(this, position);
    }

    private void onSaveClick(View view)
    {
        saveArea();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Runs on every resume, including after QuietTimeActivity returns. That is how list changes
     * made in onActivityResult get drawn. It also fills an empty name field from area.
     */
    public void refreshViews()
    {
        quietTimeAdapter.notifyDataSetChanged();
        suburbText.setText(area.suburb);
        municipalityText.setText(area.getMunicipality());
        // Only an empty field is filled, so a name the user typed survives a round trip to
        // QuietTimeActivity.
        if (zoneNameEdit.getText().length() == 0) zoneNameEdit.setText(area.getName());
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // Results with another request code, or a cancelled QuietTimeActivity, go to the base
        // class and leave the list untouched.
        if (requestCode == this.requestCode && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                QuietTime deletedQuietTime;
                // A "quietTime" extra replaces the entry at "idx", or is appended. Only when it is
                // absent is a "deletedQuietTime" extra looked for.
                QuietTime newQuietTime = (QuietTime)data.getExtras().getSerializable("quietTime");

                if (newQuietTime != null)
                {
                    // An "idx" of 2 replaces the third entry. A missing "idx" reads as -1, so the
                    // quiet time is appended.
                    if (data.getIntExtra("idx", -1) >= 0) area.quietTimes.set(data.getIntExtra("idx", -1), newQuietTime); else area.quietTimes.add(newQuietTime);
                }
                else // otherwise check for a deleted quiet time
                {
                    deletedQuietTime = (QuietTime)data.getExtras().getSerializable("deletedQuietTime");
                    if (deletedQuietTime != null)
                    {
                        // Without "idx", the match goes through QuietTime.equals. A negative index
                        // means no match, and the list is left unchanged.
                        int index = data.getIntExtra("idx", area.quietTimes.indexOf(deletedQuietTime));
                        if (index >= 0)
                            area.quietTimes.remove(index);
                    }
                }
            }

            // The list is not redrawn here. onResume runs after this and calls refreshViews.
            return;
        }

        // Otherwise, pass to base
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        analytics = Analytics.getInstance(this);
        analytics.logEvent("add_zone_open");

        setContentView(R.layout.activity_edit_zone);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Add New Area");

        Intent intent = getIntent();
        // The caller must supply extras, since containsKey is called on them directly. Without
        // "search_area", area stays unset.
        Bundle args = intent.getExtras();
        if (args.containsKey("search_area"))
        {
            SearchArea searchArea = (SearchArea)args.getSerializable("search_area");
            area = new Area();
            area.region = searchArea.region;
            area.municipality = searchArea.municipality;
            area.suburb = searchArea.suburb;
            // The schedule id is copied only when the area reports that it needs one. Otherwise
            // scheduleId keeps the default that Area gives it.
            if (area.needsScheduleId())
                area.scheduleId = searchArea.scheduleId;

            area.block = searchArea.block;
            // With a block of -1, the search result's whole blocks list is taken. With any other
            // value, that single block is added to area.blocks.
            if (area.block == -1)
                area.blocks = searchArea.blocks;
            else
                area.blocks.add(area.block);
        }
        String targetActivity = intent.getExtras().getString("nextActivity");

        suburbText = findViewById(R.id.text_suburb);
        municipalityText = findViewById(R.id.text_municipality);
        zoneNameEdit = findViewById(R.id.edit_zone_name);

        // Add quiet times button
        FloatingActionButton addQuietTimeFab = findViewById(R.id.btn_add_quiet_time);
        addQuietTimeFab.setOnClickListener(this::onAddQuietTimeClick);

        // Quiet times list: long press deletes, tap edits
        ListView quietTimeListView = findViewById(R.id.list_quiet_times);
        quietTimeListView.setOnItemLongClickListener(this::onQuietTimeLongClick);
        quietTimeListView.setOnItemClickListener(this::onQuietTimeClick);
        // The adapter holds area.quietTimes, so area must already be built when this line runs.
        quietTimeAdapter = new QuietTimeAdapter(this, area.quietTimes);
        quietTimeListView.setAdapter(quietTimeAdapter);

        zoneNameEdit.setEnabled(true);
        Button saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_activity_edit_zone, menu);

        MenuItem deleteAreaItem = menu.findItem(R.id.action_delete_zone);
        // Hidden because the area is not yet stored, so there is nothing to delete.
        deleteAreaItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // RESULT_CANCELED tells the caller that nothing was saved.
            setResult(RESULT_CANCELED);
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        analytics.logEvent("add_zone_resume");

        // Redraws the list and the suburb, municipality and name fields each time the screen
        // returns, including after onActivityResult.
        refreshViews();

        super.onResume();
    }
}
