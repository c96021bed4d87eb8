/*
 * Dialog for saving a zone: it works in add mode when the zone from the host activity has a
 * suburb, and in edit mode otherwise. The host must implement NewZoneDialogManager, which supplies
 * the zone in onCreateDialog and receives the save, reload, refresh and dismiss calls.
 * onCreateDialog builds the views and wires adding, editing and deleting of quiet times on the
 * zone's quietTimes list, and onStart then fills the fields through updateZoneFields. Save writes
 * the typed name, and in add mode the suburb details, before the zone is stored.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class ZoneEditDialog extends DialogFragment {
    NewZoneDialogManager zoneListener;
    /**
     * Set in onCreateDialog from whether the zone has a suburb; it chooses the title, the fields
     * shown and the save path.
     */
    private boolean hasSuburb;
    private TextView suburbLabel, municipalityText, zoneNameLabel, suburbText;
    private EditText zoneNameEdit;
    private ListView quietTimeList;
    /**
     * The host's current zone; deleting a quiet time changes its list straight away, before Save
     * or Cancel.
     */
    private ZoneStorage.Zone editedZone;
    private QuietTimeAdapter quietTimeAdapter;
    private AlertDialog dialog;

    /**
     * Fails at attach time with a ClassCastException naming the activity when it does not
     * implement NewZoneDialogManager.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            zoneListener = (NewZoneDialogManager)activity;
        }
        catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()+ " must implement NewZoneDialogManager");
        }
    }

    /**
     * Needs the views and adapter set in onCreateDialog; called before that, it throws
     * NullPointerException. In add mode the name box starts with the suburb's region text; in edit
     * mode the suburb rows are hidden. A name box already filled keeps what the user typed, as this
     * runs again after each quiet-time change.
     */
    public void updateZoneFields(){
        quietTimeAdapter.notifyDataSetChanged();
        if(hasSuburb){
            suburbText.setText(editedZone.suburb.getRegion());
            municipalityText.setText(editedZone.suburb.getSource());
            if (zoneNameEdit.getText().length() == 0) zoneNameEdit.setText(editedZone.suburb.getRegion());
        }else{
            suburbLabel.setVisibility(View.GONE);
            suburbText.setVisibility(View.GONE);
            municipalityText.setVisibility(View.GONE);
            zoneNameLabel.setText("Zone Name");
            if (zoneNameEdit.getText().length() == 0) zoneNameEdit.setText(editedZone.zoneName);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_edit_zone, null);// Inflate and set the layout for the dialog

        // Relies on zoneListener from onAttach, which the fragment lifecycle runs before
        // onCreateDialog.
        this.editedZone = zoneListener.getCurrentZone();

        suburbLabel = (TextView) dialogView.findViewById(R.id.label_zone_suburb);
        suburbText = (TextView) dialogView.findViewById(R.id.text_suburb);
        zoneNameLabel = (TextView) dialogView.findViewById(R.id.label_zone_name);
        municipalityText = (TextView) dialogView.findViewById(R.id.text_municipality);
        zoneNameEdit = (EditText) dialogView.findViewById(R.id.edit_zone_name);

        CircleButton addQuietTimeButton = (CircleButton) dialogView.findViewById(R.id.btn_add_quiet_time);
        addQuietTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen option's index, from 0 for "Office hours" to 4 for "Custom", is
                // passed to QuietTimeDialogFragment.
                CharSequence[] options = {"Office hours", "After hours", "Weekends", "Nights", "Custom"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Select type of quiet time to add").setInverseBackgroundForced(true).setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        QuietTimeDialogFragment quietTimeDialog = new QuietTimeDialogFragment(which);
                        quietTimeDialog.show(getActivity().getSupportFragmentManager(), "add quiet time");
                    }
                });
                builder.show();

            }
        });

        quietTimeList = (ListView) dialogView.findViewById(R.id.list_quiet_times);
        quietTimeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Quiet Time");
                builder.setMessage("Do you want to delete the selected quiet time?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes from the zone's own list using the position captured when the
                        // long press happened, then refreshes the list view.
                        editedZone.quietTimes.remove(position);
                        quietTimeAdapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                // Returning true consumes the long press, so the item click handler does not also
                // open the quiet-time dialog.
                return true;
            }
        });
        quietTimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A tap opens the quiet-time dialog with the item's position and its current
                // entry.
                QuietTimeDialogFragment quietTimeDialog = new QuietTimeDialogFragment(position, editedZone.quietTimes.get(position));
                quietTimeDialog.show(getActivity().getSupportFragmentManager(), "add quiet time");
            }
        });

        // The adapter gets the zone's quietTimes list, so notifyDataSetChanged after a remove
        // shows the change.
        quietTimeAdapter = new QuietTimeAdapter(getActivity(), editedZone.quietTimes);
        quietTimeList.setAdapter(quietTimeAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(editedZone.suburb != null) {
            hasSuburb = true;
        }else{
            hasSuburb = false;
        }
        builder.setTitle(hasSuburb ? "Add New Area" : "Edit Area");
        zoneNameEdit.setEnabled(true);
        builder.setView(dialogView)
                .setInverseBackgroundForced(true)
                // Add action buttons
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Add mode stores the zone through saveNewZone and edit mode through
                        // saveZone with the zone's updaterId; both then close the host's dialogs
                        // and this one.
                        if (hasSuburb) {
                            editedZone.zoneName = zoneNameEdit.getText().toString();
                            // getIndex decides what is stored: 0 or more saves the suburb's name
                            // as province, while a negative value saves its id as cityName and its
                            // type as zoneType.
                            editedZone.suburbId = editedZone.suburb.getIndex();
                            if (editedZone.suburbId >= 0) {
                                editedZone.province = editedZone.suburb.getName();
                            } else {
                                editedZone.cityName = editedZone.suburb.getId();
                                editedZone.zoneType = editedZone.suburb.getType();
                            }
                            ZoneStorage.saveNewZone(getActivity(), editedZone);
                            editedZone.suburb.attach(getActivity());
                            zoneListener.refreshSchedule();
                        }else{
                            editedZone.zoneName = zoneNameEdit.getText().toString();
                            ZoneStorage.saveZone(getActivity(), editedZone, editedZone.updaterId);
                            zoneListener.reloadZone(editedZone.updaterId);
                        }
                        zoneListener.dismissDialogs();
                        ZoneEditDialog.this.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // In edit mode both Save and Cancel call reloadZone with updaterId.
                        // In add mode Cancel does nothing.
                        if (!hasSuburb) {
                            zoneListener.reloadZone(editedZone.updaterId);
                        }
                    }
                });
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onStart(){
        // Runs before super.onStart, which shows the dialog, so the fields built in onCreateDialog
        // are filled before it appears.
        updateZoneFields();
        super.onStart();
    }

}
