/*
 * Walks the user through three cascading spinners to configure a new zone. Picking a province
 * loads municipalities through MunicipalityTask, picking a municipality loads suburbs through
 * SuburbFetcher, and picking a suburb prefills an editable zone name and enables Save. Each
 * listener first disables the controls below it so that an earlier, stale choice cannot be saved.
 * Save appends the zone to a counted list of SharedPreferences files, schedules it through
 * ScheduleJob and asks the host activity to refresh. The host must implement NewZoneDialogManager,
 * which also hears about cancellation.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class NewZoneDialogFragment2 extends DialogFragment {
    private Spinner provinceSpinner;
    private Spinner municipalitySpinner;
    private Spinner suburbSpinner;
    private EditText zoneNameEdit;
    /**
     * Assigned in onCreateDialog. The spinner listeners call getButton on it, so it must be set
     * before any selection callback runs.
     */
    private AlertDialog dialog;
    NewZoneDialogManager zoneDialogManager;


    /**
     * Fails fast with a message naming the activity if the host does not implement
     * NewZoneDialogManager, because Save and cancel both call back into it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            zoneDialogManager = (NewZoneDialogManager) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NewZoneDialogManager");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_eskom_search_zone, null);

        provinceSpinner = (Spinner) view.findViewById(R.id.spin_zone_province);
        municipalitySpinner = (Spinner) view.findViewById(R.id.spin_zone_municipality);
        suburbSpinner = (Spinner) view.findViewById(R.id.spin_zone_suburb);
        zoneNameEdit = (EditText) view.findViewById(R.id.edit_zone_name);

        // The leading blank entry sits at position 0, so a real province has position 1 to 9, and
        // that position is what goes to MunicipalityTask. For example, Gauteng is 3.
        String [] provinces = {"", "Eastern Cape", "Free State", "Gauteng", "KwaZulu-Natal", "Limpopo", "Mpumalanga", "North West", "Northern Cape", "Western Cape"};

        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, provinces);
        provinceAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(provinceAdapter);
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every province change resets everything below it: Save is disabled, the
                // municipality list is emptied, and the suburb spinner and name field are locked.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                municipalitySpinner.setEnabled(false);
                // The adapter can be null before the first MunicipalityTask has set one, hence the
                // check.
                ArrayAdapter<LabeledId> muniAdapter = (ArrayAdapter<LabeledId>) municipalitySpinner.getAdapter();
                if (muniAdapter != null) {
                    muniAdapter.clear();
                    muniAdapter.notifyDataSetChanged();
                }
                suburbSpinner.setEnabled(false);
                zoneNameEdit.setEnabled(false);
                if (position > 0) {
                    // The blank entry at position 0 loads nothing and leaves the municipality
                    // spinner disabled.
                    new MunicipalityTask(getActivity(), municipalitySpinner).execute(position);
                    municipalitySpinner.setEnabled(true);
                    municipalitySpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Starts locked until a province is chosen.
        municipalitySpinner.setEnabled(false);
        municipalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                suburbSpinner.setEnabled(false);
                zoneNameEdit.setEnabled(false);
                if (position > 0) {
                    // Municipality entries are LabeledId objects, and their id, not their
                    // position, tells SuburbFetcher which suburbs to load.
                    LabeledId selectedItem = (LabeledId) municipalitySpinner.getSelectedItem();
                    new SuburbFetcher(getActivity(), suburbSpinner).execute(selectedItem.getId());
                    suburbSpinner.setEnabled(true);
                    suburbSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        suburbSpinner.setEnabled(false);
        suburbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a position above 0 turns on Save and the name field.
                zoneNameEdit.setEnabled(false);
                if (position > 0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    zoneNameEdit.setEnabled(true);
                    // Suburb items are Zone2 objects whose toString returns the zone name, so that
                    // is what prefills the editable name.
                    String selectedItem = suburbSpinner.getSelectedItem().toString();
                    zoneNameEdit.setText(selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        zoneNameEdit.setEnabled(false);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Configure New Zone")
                .setView(view)
                .setInverseBackgroundForced(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The counter is raised and committed first, so the new zone gets its own
                        // file. For example, with num_zones at 2, n becomes 3 and the data goes to
                        // "zone_3".
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        // get number of zones
                        int n = pref.getInt("num_zones", 0);
                        // increment
                        n++;
                        // store number
                        pref.edit().putInt("num_zones", n).commit();
                        // create preference instance
                        SharedPreferences zonePrefs = getActivity().getSharedPreferences("zone_"+n, Context.MODE_PRIVATE);
                        // grab a zone
                        Zone2 zone = (Zone2) suburbSpinner.getAdapter().getItem(suburbSpinner.getSelectedItemPosition());
                        // Zone2.getType returns the suburb id and getName returns this province,
                        // so the puts below store the suburb id, the typed (possibly edited) name,
                        // and this spinner text as zone_province.
                        zone.province = provinceSpinner.getSelectedItem().toString();
                        // set id
                        zonePrefs.edit().putInt("suburb_id", zone.getType()).commit();
                        // store name of zone
                        zonePrefs.edit().putString("zone_name", zoneNameEdit.getText().toString()).commit();
                        // store province of zone
                        zonePrefs.edit().putString("zone_province", zone.getName()).commit();
                        // The zone object passed here carries the province set above.
                        ScheduleJob.scheduleForSuburb(zone);
                        Toast.makeText(getActivity(), "Please wait while schedule is downloaded", Toast.LENGTH_LONG).show();
                        // The host reloads its schedule after the zone has been stored.
                        zoneDialogManager.refreshSchedule();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The click parameter shadows the field, so the outer field is named
                        // explicitly. Cancelling it reaches onCancel below, which notifies the
                        // host.
                        NewZoneDialogFragment2.this.dialog.cancel();
                    }
                });

        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Tells the host that no zone was added.
        zoneDialogManager.onNewZoneCancelled();
    }
}
