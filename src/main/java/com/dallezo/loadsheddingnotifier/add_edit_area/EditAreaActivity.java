/*
 * Edits one stored area: its name and its list of quiet times. onCreate reads the area and its
 * store index from the intent extras and binds area.quietTimes to a QuietTimeAdapter. Taps, long
 * presses and the add button either open QuietTimeActivity under request code 1 or delete an entry
 * in place. The reply comes back through onActivityResult, which changes area.quietTimes, and then
 * onResume, which refreshes the list. Only Save writes the area to AreaStore, under the index it
 * was loaded with; the delete menu item goes through AreaStore.deleteArea and finishes when its
 * callback reports true.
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

import androidx.appcompat.app.ActionBar;

import analytics.Analytics;

import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.loadsheddingnotifier.model.QuietTime;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.dallezo.storage.AreaStore;

import util.Callback;

import com.dallezo.loadsheddingnotifier.QuietTimeAdapter;

public class EditAreaActivity extends ThemedActivity {

    private TextView suburbText;
    private TextView municipalityText;
    private EditText zoneNameEdit;
    /**
     * Both launches of QuietTimeActivity (edit and add) use this code, so onActivityResult cannot
     * tell them apart by code and relies on the returned extras instead.
     */
    private final int requestCode = 1;
    private QuietTimeAdapter quietTimeAdapter;
    private Area area;
    /**
     * Position of the area in AreaStore, used by both saveArea and deleteArea.
     */
    private int areaIndex;
    private Analytics analytics;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle extras = data.getExtras();
                // A returned "quietTime" is appended to the list, or replaces the entry at "idx"
                // when it came from editing an existing entry.
                QuietTime quietTime = (QuietTime) extras.getSerializable("quietTime");
                if (quietTime != null) {
                    if (extras.getInt("idx", -1) >= 0) area.quietTimes.set(extras.getInt("idx", -1), quietTime); else area.quietTimes.add(quietTime);
                }
                else {
                    quietTime = (QuietTime) extras.getSerializable("deletedQuietTime");
                    if (quietTime != null) {
                        // Without "idx", indexOf matches through QuietTime.equals. When nothing
                        // matches, the list is left unchanged.
                        int index = extras.getInt("idx", area.quietTimes.indexOf(quietTime));
                        if (index >= 0) {
                            area.quietTimes.remove(index);
                        }
                    }
                }
            }
        }
        else {
            // Any other request code, and any result other than RESULT_OK, goes to the superclass
            // unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = Analytics.getInstance(this);
        analytics.logEvent("edit_zone_open");

        setContentView(R.layout.activity_edit_zone);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Edit Area");

        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if (extras.containsKey("area_data")) {
            areaIndex = extras.getInt("area_idx");
            area = (Area) extras.getSerializable("area_data");
        }
        myIntent.getExtras().getString("nextActivity");

        suburbText = findViewById(R.id.text_suburb);
        municipalityText = findViewById(R.id.text_municipality);
        zoneNameEdit = findViewById(R.id.edit_zone_name);

        FloatingActionButton addQuietTimeButton = findViewById(R.id.btn_add_quiet_time);
        addQuietTimeButton.setOnClickListener(this::onAddQuietTimeClick);

        ListView quietTimeList = findViewById(R.id.list_quiet_times);
        quietTimeList.setOnItemLongClickListener(this::onQuietTimeLongClick);
        quietTimeList.setOnItemClickListener(this::onQuietTimeClick);

        quietTimeAdapter = new QuietTimeAdapter(this, area.quietTimes);
        quietTimeList.setAdapter(quietTimeAdapter);

        zoneNameEdit.setEnabled(true);

        Button saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    /**
     * Stores the area, including the name typed into the field, then returns RESULT_OK to the
     * caller.
     */
    private void onSaveClick(View view) {
        saveArea();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Opens the tapped entry for editing and sends its position, so the reply can replace that
     * entry in place.
     */
    private void onQuietTimeClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        openQuietTimeEditor(EditAreaActivity.this, position);
    }

    /**
     * Returning true consumes the long press, so the item click listener does not fire as well.
     */
    private boolean onQuietTimeLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        showDeleteQuietTimeDialog(EditAreaActivity.this, position);
        return true;
    }

    private void onAddQuietTimeClick(final View view) {
        showQuietTimeTypeDialog(EditAreaActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_edit_zone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up leaves with RESULT_CANCELED, and neither the name nor any quiet-time change made
            // here is written to AreaStore.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                onBackPressed();
                return true;

            case R.id.action_delete_zone:
                confirmDelete(this::onDeleteConfirmed);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called from the AreaStore callback; a false result keeps this screen open.
     */
    private void onDeleteConfirmed(final Boolean confirmed) {
        if (confirmed) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The Boolean that AreaStore.deleteArea hands back is passed on unchanged to callback through
     * acceptResult.
     */
    private void confirmDelete(Callback<Boolean> callback) {
        AreaStore store = AreaStore.getInstance();
        store.deleteArea(this, areaIndex, confirmed -> acceptResult(callback, confirmed));
    }

    private static void acceptResult(Callback<Boolean> callback, Boolean confirmed) {
        callback.accept(confirmed);
    }

    @Override
    public void onResume() {
        analytics.logEvent("edit_zone_resume");
        refreshViews();
        super.onResume();
    }

    /**
     * The entry is sent as a Serializable extra, so QuietTimeActivity edits its own deserialized
     * instance. Its changes reach this list only through the returned result.
     */
    private void openQuietTimeEditor(Activity activity, int idx) {
        Intent intent = new Intent(getApplicationContext(), QuietTimeActivity.class);
        intent.putExtra("idx", idx);
        intent.putExtra("quietTime", area.quietTimes.get(idx));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Deletion here skips QuietTimeActivity; YES removes the entry at the position captured at the
     * moment of the long press.
     */
    private void showDeleteQuietTimeDialog(Activity activity, int idx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Delete quiet time");
        builder.setMessage("Do you want to delete the selected quiet time?");
        builder.setPositiveButton("YES", (dialog, which) -> removeQuietTime(idx, dialog, which));
        builder.setNegativeButton("NO", EditAreaActivity::dismissDialog);
        builder.show();
    }

    private void removeQuietTime(int index, DialogInterface dialog, int which) {
        area.quietTimes.remove(index);
        quietTimeAdapter.notifyDataSetChanged();
    }

    /**
     * The chosen position, 0 to 4 in the order of options, becomes defaultOption in
     * QuietTimeActivity. Values 0 to 3 pick the matching preset there, and 4 ("Other") falls to
     * its last branch.
     */
    private void showQuietTimeTypeDialog(Activity activity) {
        CharSequence options[] = new CharSequence[] { "Office hours", "After hours", "Weekends", "Nights", "Other" };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select type of quiet time to add")
                .setInverseBackgroundForced(true)
                .setItems(options, (dialog, which) -> openQuietTimeWithType(activity, dialog, which)).create().show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * No idx is sent, so the reply carries idx -1 and onActivityResult appends the new entry.
     */
    private void openQuietTimeWithType(Activity activity, DialogInterface dialog, int which) {
        Intent intent = new Intent(getApplicationContext(), QuietTimeActivity.class);
        intent.putExtra("defaultOption", which);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The text field is the only source for area.name; it is copied into the area just before the
     * area is saved at areaIndex.
     */
    private void saveArea() {
        AreaStore store = AreaStore.getInstance();
        area.name = zoneNameEdit.getText().toString();
        store.save(areaIndex, area);
    }

    private void refreshViews() {
        quietTimeAdapter.notifyDataSetChanged();
        suburbText.setText(area.suburb);
        municipalityText.setText(area.getMunicipality());
        // Runs on every resume; only an empty name field is filled, so text typed since the last
        // save is kept. The field is copied into area only in saveArea.
        if (zoneNameEdit.getText().length() == 0) zoneNameEdit.setText(area.name);
    }
}
