/*
 * Builds a dialog where the user picks a province, then a municipality, then either a listed area
 * or a suburb, and saves that choice as a new numbered zone in shared preferences. Each level's
 * selection listener resets or fills the next level. The province listener calls populateCities,
 * whose city listener loads area and suburb lists from raw resources into zoneNames and
 * suburbNames and builds the zone and suburb spinners from them. The zone and suburb spinners
 * exclude each other, and they share the suppressNextSelection flag so that clearing one from the
 * other's listener is ignored once. Save and cancel both report back to the host activity through
 * NewZoneDialogManager.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Fragment that uses a DialogBuilder with custom content
 * A spinner allows to select a province and populates the city spinner correspondingly.
 * <p/>
 * Activities that contain this fragment must implement the
 * {@link NewZoneDialogManager} interface
 * to handle interaction events.
 */
public class MunicipalZoneDialog extends androidx.fragment.app.DialogFragment {


    /**
     * These are the cascading selectors. Each spinner uses a PlaceholderAdapter whose item 0
     * stands for nothing chosen, which is why every listener treats position 0 as a reset of the
     * levels below it.
     */
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Spinner zoneSpinner;
    private TextView orLabel;
    private TextView suburbLabel;
    private Spinner suburbSpinner;
    /**
     * Holds the province position (1 to 9) last passed to populateCities. The city listener reads
     * it to decide which municipality table the city position refers to.
     */
    private int selectedProvince;
    /**
     * The user can edit this name only after a zone or suburb is chosen. Its text is saved as
     * zone_name.
     */
    private EditText zoneNameField;
    /**
     * Set at the end of onCreateDialog. The spinner listeners use it to reach the positive button,
     * and the Cancel handler uses it to cancel.
     */
    private AlertDialog dialog;
    /**
     * The host activity, cast in onAttach. Save tells it to refresh, and onCancel tells it the new
     * zone was abandoned.
     */
    NewZoneDialogManager zoneManager;


    /**
     * These hold the lines of the current municipality's area and suburb resources, and
     * loadAreaLists replaces them on each recognised city choice. While they are still null, the
     * matching spinner keeps the adapter it already has.
     */
    String[] zoneNames = null;
    String[] suburbNames = null;
    /**
     * Both the zone and suburb listeners share this flag. It is set just before one listener
     * resets the other spinner to 0, so the callback that follows returns early instead of
     * disabling Save and clearing the name field.
     */
    private boolean suppressNextSelection = false;

    @Override
    public void onAttach(Activity activity) {
        // The cast below fails here, at attach time, if the host lacks NewZoneDialogManager. The
        // rethrown exception adds the activity's text to the message.
        super.onAttach(activity);
        try {
            zoneManager = (NewZoneDialogManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NewZoneDialogManager");
        }

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with a null parent because the AlertDialog supplies its container
        // through setView.
        View view = inflater.inflate(R.layout.fragment_municipal_zone_selector, null);
        provinceSpinner = (Spinner) view.findViewById(R.id.spin_zone_province);
        citySpinner = (Spinner) view.findViewById(R.id.spin_zone_city);
        zoneSpinner = (Spinner) view.findViewById(R.id.spin_zone);
        zoneNameField = (EditText) view.findViewById(R.id.edit_zone_name);
        orLabel = (TextView) view.findViewById(R.id.label_or);
        suburbLabel = (TextView) view.findViewById(R.id.label_suburb);
        suburbSpinner = (Spinner) view.findViewById(R.id.spin_suburb);


        // Item 0 of provinces_array is the placeholder, and positions 1 to 9 map to the cases in
        // populateCities.
        String[] options = getResources().getStringArray(R.array.provinces_array);
        PlaceholderAdapter adapter = new PlaceholderAdapter(getActivity(), options);

        // Drop-down rows use the platform drop-down layout, while the closed spinner uses
        // simple_spinner_item from the adapter's constructor.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(adapter);

        //Handle click behavior
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any province change invalidates the earlier zone choice, so Save is disabled
                // until a zone or suburb is picked again.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // With the placeholder chosen, every level below is disabled and returned to its
                // placeholder, and the name field is emptied.
                if (position == 0) {
                    citySpinner.setEnabled(false);
                    citySpinner.setSelection(0);
                    zoneSpinner.setEnabled(false);
                    zoneSpinner.setSelection(0);
                    zoneNameField.setEnabled(false);
                    zoneNameField.setText("");
                } else {
                    citySpinner.setEnabled(true);
                    // This rebuilds the city adapter and its listener for the chosen province.
                    populateCities(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        builder.setTitle(R.string.title_add_new_municipal_area)
                .setView(view).setInverseBackgroundForced(true)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Zone ids come from incrementing num_zones. With 2 zones already saved,
                        // the new one gets id 3 and num_zones becomes 3. Because commit() writes
                        // synchronously, the new count is stored before the zone's own file is
                        // written.
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        int numZones = settings.getInt("num_zones", 0);
                        int zoneId = numZones + 1;
                        settings.edit().putInt("num_zones", zoneId).commit();

                        // Each zone gets its own preferences file.
                        SharedPreferences zoneData = getActivity().getSharedPreferences("zone_" + zoneId, Context.MODE_PRIVATE);
                        // The municipality's displayed text is stored as city_name in the zone's
                        // own preferences file.
                        zoneData.edit().putString("city_name", citySpinner.getSelectedItem().toString()).commit();

                        //now set the zone id
                        if (zoneSpinner.getSelectedItemPosition() == 0) {
                            //suburb was selected, find corresponding eskom area
                            //first, get the suburb name
                            String suburbName = suburbSpinner.getSelectedItem().toString();
                            //strip down to the part after the last dash
                            String citysubName = suburbName.substring(suburbName.lastIndexOf('-') + 1);
                            //now search area names for this name, using naming conventions
                            int idx = 1;
                            // Position 0 of the zone spinner is the placeholder, so the search
                            // starts at 1, and the matching position becomes the stored zone. The
                            // suffix taken after the last dash keeps any leading space. When the
                            // name has no dash, lastIndexOf gives -1, so the whole name is used.
                            for (; idx < zoneSpinner.getCount(); idx++) {
                                String areaName = zoneSpinner.getItemAtPosition(idx).toString();
                                // Worked example: the suburb "Ward 4 - Hillcrest" gives the suffix
                                // " Hillcrest". The area "North Hillcrest" then matches by
                                // endsWith, "Hillcrest 2" matches by the trimmed prefix plus a
                                // space, and "Hillcrest" matches by equality. The first match in
                                // list order wins.
                                if (areaName.endsWith(citysubName) ||
                                        areaName.startsWith(citysubName.trim() + " ") ||
                                        areaName.equals(citysubName.trim())) {
                                    break;
                                }
                            }
                            // If the loop ran off the end, nothing matched, and no zone key is
                            // written to this zone's file.
                            if (idx != zoneSpinner.getCount()) {
                                zoneData.edit().putInt("zone", idx).commit();
                                //found eskom area, set zone
                            }
                        } else {
                            // A directly chosen area stores its spinner position, using the same
                            // numbering as the search above.
                            zoneData.edit().putInt("zone", zoneSpinner.getSelectedItemPosition()).commit();
                            //an eskom area was selected directly
                        }
                        //use zone name to create municipal string
                        zoneData.edit().putString("zone_name", zoneNameField.getText().toString()).commit();

                        //notify activity that a refresh is needed
                        zoneManager.refreshSchedule();
                        //dismiss this dialog
                        dismiss();


                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This uses the field rather than the parameter. cancel() leads the
                        // DialogFragment to onCancel, which tells the host that the add was
                        // abandoned.
                        MunicipalZoneDialog.this.dialog.cancel();
                    }
                });

        // The dialog is stored before it is returned so that the spinner listeners can reach its
        // positive button.
        dialog = builder.create();
        return dialog;
    }


    /**
     * Loads the municipality list for a province position and installs a fresh city listener. Any
     * position outside 1 to 9 returns without touching the city spinner or selectedProvince's
     * consumers.
     */
    void populateCities(int provinceId) {
        //this would be called after a province is selected
        //it uses the relevant string array resource
        selectedProvince = provinceId;
        String[] citiesArray;
        switch (provinceId) {
            case 1:
                citiesArray = getResources().getStringArray(R.array.eastern_cape_municipalities_array);
                break;
            case 2:
                citiesArray = getResources().getStringArray(R.array.free_state_municipalities_array);
                break;
            case 3:
                citiesArray = getResources().getStringArray(R.array.gauteng_municipalities_array);
                break;
            case 4:
                citiesArray = getResources().getStringArray(R.array.kzn_municipalities_array);
                break;
            case 5:
                citiesArray = getResources().getStringArray(R.array.limpopo_municipalities_array);
                break;
            case 6:
                citiesArray = getResources().getStringArray(R.array.mpumalanga_municipalities_array);
                break;
            case 7:
                citiesArray = getResources().getStringArray(R.array.north_west_municipalities_array);
                break;
            case 8:
                citiesArray = getResources().getStringArray(R.array.northern_cape_municipalities_array);
                break;
            case 9:
                citiesArray = getResources().getStringArray(R.array.western_cape_municipalities_array);
                break;
            // The province listener handles position 0 itself, so this default covers only
            // positions the table does not know.
            default:
                return;
        }

        // Each call replaces the adapter, so the city spinner starts again at the placeholder for
        // the new province.
        PlaceholderAdapter adapter = new PlaceholderAdapter(getActivity(), citiesArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(adapter);

        //Handle click behavior
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the city invalidates the zone choice. Save stays off until the zone or
                // suburb spinner gets a non-zero selection.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // With the city placeholder chosen, the zone level is reset and the method returns
                // before any lists are loaded.
                if (position == 0) {
                    zoneSpinner.setEnabled(false);
                    zoneSpinner.setSelection(0);
                    zoneNameField.setEnabled(false);
                    zoneNameField.setText("");
                    return;
                } else {
                    zoneSpinner.setEnabled(true);
                }
                // City positions are numbered within the province recorded by populateCities, so
                // the same position names a different municipality in each province.
                switch (selectedProvince) {
                    case 1:
                        //EC
                        switch (position) {
                            case 1: {
                                loadAreaLists(R.raw.buffalo_city_areas, R.raw.buffalo_city_suburbs);
                                break;
                            }
                            case 2: {
                                loadAreaLists(R.raw.makana_areas, R.raw.makana_suburbs);
                                break;
                            }
                            case 3: {
                                loadAreaLists(R.raw.pe_areas, R.raw.pe_suburbs);
                                break;
                            }
                            default:
                                // An unknown city position returns before the spinners are
                                // rebuilt, which leaves the earlier lists and adapters in place.
                                return;
                        }

                        break;
                    case 2:
                        //Free State
                        switch (position) {
                            case 1: {
                                loadAreaLists(R.raw.freestate_areas, R.raw.freestate_suburbs);
                                break;
                            }
                            case 2: {
                                loadAreaLists(R.raw.mangaung_areas, R.raw.mangaung_suburbs);
                                break;
                            }
                            case 3: {
                                loadAreaLists(R.raw.moqhaka_areas, R.raw.moqhaka_suburbs);
                                break;
                            }
                            default:
                                return;
                        }
                        break;
                    case 3:
                        //Gauteng
                        int areaResId = R.raw.ekurhuleni_areas;
                        // Every listed case overwrites this value, and the default returns before
                        // it is used.
                        int suburbResId = 0;
                        switch (position) {
                            case 1: {
                                suburbResId = R.raw.emfuleni_suburbs;
                                areaResId = R.raw.emfuleni_areas;
                                break;
                            }
                            case 12: {
                                suburbResId = R.raw.joburg_city_power_suburbs;
                                areaResId = R.raw.joburg_city_power_areas;
                                break;
                            }
                            case 13: {
                                suburbResId = R.raw.lesedi_suburbs;
                                areaResId = R.raw.lesedi_areas;
                                break;
                            }
                            case 14: {
                                suburbResId = R.raw.midstream_suburbs;
                                areaResId = R.raw.midstream_areas;
                                break;
                            }
                            case 15: {
                                suburbResId = R.raw.midvaal_suburbs;
                                areaResId = R.raw.midvaal_areas;
                                break;
                            }
                            case 16: {
                                suburbResId = R.raw.mogale_suburbs;
                                areaResId = R.raw.mogale_areas;
                                break;
                            }
                            case 17: {
                                suburbResId = R.raw.randfontein_suburbs;
                                areaResId = R.raw.randfontein_areas;
                                break;
                            }
                            case 18: {
                                suburbResId = R.raw.tshwane_suburbs;
                                areaResId = R.raw.tshwane_areas;
                                break;
                            }
                            case 2: {
                                suburbResId = R.raw.ekurhuleni_stage_3_suburbs;
                                areaResId = R.raw.ekurhuleni_stage_3_areas;
                                break;
                            }
                            case 3: {
                                suburbResId = R.raw.alberton_suburbs;
                                break;
                            }
                            case 4: {
                                suburbResId = R.raw.benoni_suburbs;
                                break;
                            }
                            case 5: {
                                suburbResId = R.raw.boksburg_suburbs;

                                break;
                            }
                            case 6: {
                                suburbResId = R.raw.brakpan_suburbs;

                                break;
                            }
                            case 7: {
                                suburbResId = R.raw.edenvale_suburbs;

                                break;
                            }
                            case 8: {
                                suburbResId = R.raw.germiston_suburbs;

                                break;
                            }
                            case 9: {
                                suburbResId = R.raw.kemptonpark_suburbs;

                                break;
                            }
                            case 10: {
                                suburbResId = R.raw.springs_suburbs;

                                break;
                            }
                            case 11: {
                                suburbResId = R.raw.tembisa_suburbs;

                                break;
                            }

                            default:
                                return;
                        }
                        // All Gauteng cases share this one load once the pair of resources has
                        // been chosen.
                        loadAreaLists(areaResId, suburbResId);
                        break;

                    case 4:
                        //KZN
                        switch (position) {
                            case 1: {
                                loadAreaLists(R.raw.abaqulusi_areas, R.raw.abaqulusi_suburbs);
                                break;
                            }
                            case 2: {
                                loadAreaLists(R.raw.ladysmith_areas, R.raw.ladysmith_suburbs);
                                break;
                            }
                            case 3: {
                                loadAreaLists(R.raw.ethekwini_areas, R.raw.ethekwini_suburbs);
                                break;
                            }
                            case 4: {
                                loadAreaLists(R.raw.kwadukuza_areas, R.raw.kwadukuza_suburbs);
                                break;
                            }
                            case 5: {
                                loadAreaLists(R.raw.msunduzi_areas, R.raw.msunduzi_suburbs);
                                break;
                            }
                            case 6: {
                                loadAreaLists(R.raw.umhlathuze_areas, R.raw.umhlathuze_suburbs);
                                break;
                            }
                            // Unlike the other provinces, an unknown city here falls through, and
                            // the spinners are rebuilt from whatever lists were loaded last.
                            default:
                                //keep the previously loaded lists
                                break;
                        }
                        break;
                    case 5:
                        //Limpopo
                        switch (position) {
                            case 1: {
                                loadAreaLists(R.raw.bela_bela_areas, R.raw.bela_bela_suburbs);
                                break;
                            }
                            case 2: {
                                loadAreaLists(R.raw.broadlands_areas, R.raw.broadlands_suburbs);
                                break;
                            }
                            case 3: {
                                loadAreaLists(R.raw.lephalale_areas, R.raw.lephalale_suburbs);
                                break;
                            }
                            case 4: {
                                loadAreaLists(R.raw.makhado_areas, R.raw.makhado_suburbs);
                                break;
                            }
                            case 5: {
                                loadAreaLists(R.raw.modimolle_areas, R.raw.modimolle_suburbs);
                                break;
                            }
                            case 6: {
                                loadAreaLists(R.raw.mogalakwena_areas, R.raw.mogalakwena_suburbs);
                                break;
                            }
                            case 7: {
                                loadAreaLists(R.raw.polokwane_areas, R.raw.polokwane_suburbs);
                                break;
                            }
                            case 8: {
                                loadAreaLists(R.raw.tzaneen_areas, R.raw.tzaneen_suburbs);
                                break;
                            }
                            default:
                                return;
                        }
                        break;
                    case 6:
                        //Mpumalanga
                        switch (position) {
                            case 1: {
                                loadAreaLists(R.raw.emalahleni_areas, R.raw.emalahleni_suburbs);
                                break;
                            }
                            case 2: {
                                loadAreaLists(R.raw.govan_mbeki_areas, R.raw.govan_mbeki_suburbs);
                                break;
                            }
                            case 3: {
                                loadAreaLists(R.raw.kanyamazane_areas, R.raw.kanyamazane_suburbs);
                                break;
                            }
                            case 4: {
                                loadAreaLists(R.raw.mbombela_areas, R.raw.mbombela_suburbs);
                                break;
                            }
                            case 5: {
                                loadAreaLists(R.raw.mkhondo_areas, R.raw.mkhondo_suburbs);
                                break;
                            }
                            case 6: {
                                loadAreaLists(R.raw.msukaligwa_areas, R.raw.msukaligwa_suburbs);
                                break;
                            }
                            case 7: {
                                loadAreaLists(R.raw.middelburg_areas, R.raw.middelburg_suburbs);
                                break;
                            }
                            case 8: {
                                loadAreaLists(R.raw.umjindi_areas, R.raw.umjindi_suburbs);
                                break;
                            }
                            default:
                                return;
                        }
                        break;
                    case 7:
                        //North West
                        switch (position) {
                            case 1: {
                                loadAreaLists(R.raw.rustenburg_areas, R.raw.rustenburg_suburbs);
                                break;
                            }
                            case 2: {
                                loadAreaLists(R.raw.tlokwe_areas, R.raw.tlokwe_suburbs);
                                break;
                            }
                            default:
                                return;
                        }
                        break;
                    case 8:
                        //Northern Cape
                        switch (position) {
                            case 1: {
                                loadAreaLists(R.raw.khara_hais_areas, R.raw.khara_hais_suburbs);
                                break;
                            }
                            case 2: {
                                loadAreaLists(R.raw.gamagara_areas, R.raw.gamagara_suburbs);
                                break;
                            }
                            case 3: {
                                loadAreaLists(R.raw.kuruman_areas, R.raw.kuruman_suburbs);
                                break;
                            }
                            case 4: {
                                loadAreaLists(R.raw.kimberley_areas, R.raw.kimberley_suburbs);
                                break;
                            }
                            default:
                                return;
                        }
                        break;
                    case 9:
                        switch (position) {
                            case 1: {
                                loadAreaLists(R.raw.cape_town_areas, R.raw.cape_town_suburbs);
                                break;
                            }
                            case 2: {
                                loadAreaLists(R.raw.drakenstein_areas, R.raw.drakenstein_suburbs);
                                break;
                            }
                            case 3: {
                                loadAreaLists(R.raw.western_cape_eskom_areas, R.raw.western_cape_eskom_suburbs);
                                break;
                            }
                            default:
                                return;
                        }


                        break;
                    default:
                        return;
                }
                // Setting a new adapter puts the zone spinner back on its placeholder. The
                // listener is attached again on every city change.
                if (zoneNames != null) {
                    //set adapter


                    PlaceholderAdapter adapter = new PlaceholderAdapter(getActivity(), zoneNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    zoneSpinner.setAdapter(adapter);

                    //handle selection
                    zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // This swallows the callback caused by the suburb listener resetting
                            // this spinner, so the suburb choice keeps Save enabled and keeps its
                            // name in the field.
                            if (suppressNextSelection) {
                                //We just changed this selection,
                                //clear the flag and bail
                                suppressNextSelection = false;
                                return;
                            }
                            // With the placeholder chosen, Save is disabled and the name field is
                            // emptied and locked.
                            if (position == 0) {
                                //reset zone selection
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                zoneNameField.setEnabled(false);
                                zoneNameField.setText("");
                                return;
                            } else {
                                // The flag is set only when the suburb spinner will actually
                                // change. If it were set while the suburb spinner was already at
                                // 0, no callback would clear it, and it would swallow a later real
                                // selection.
                                if (suburbSpinner.getSelectedItemPosition() != 0) {

                                    //suppress notification of next change
                                    suppressNextSelection = true;
                                    //first, clear alternate selection
                                    suburbSpinner.setSelection(0);
                                }
                                //allow user to edit name
                                zoneNameField.setEnabled(true);
                                //enable OK button
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);


                            }
                            //zone selected, populate name
                            zoneNameField.setText(zoneSpinner.getSelectedItem().toString());


                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                // This mirrors the zone block, but for the suburb list.
                if (suburbNames != null) {
                    PlaceholderAdapter adapter = new PlaceholderAdapter(getActivity(), suburbNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // sort(null) orders the entries in natural String order, so the suburb
                    // positions follow that order rather than the resource's line order.
                    adapter.sort(null);
                    suburbSpinner.setAdapter(adapter);

                    //handle selection
                    suburbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // This swallows the callback caused by the zone listener resetting
                            // this spinner, so the chosen zone keeps Save enabled and keeps its
                            // name.
                            if (suppressNextSelection) {
                                //We just changed this selection,
                                //clear the flag and bail
                                suppressNextSelection = false;
                                return;
                            }
                            // With the placeholder chosen, Save is disabled and the name field is
                            // emptied and locked.
                            if (position == 0) {
                                //reset zone selection
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                zoneNameField.setEnabled(false);
                                zoneNameField.setText("");
                                return;
                            }
                            else {
                                // This clears the zone spinner so that only the suburb decides the
                                // saved zone. Save then finds the area by matching the suburb name
                                // against the zone list.
                                if (zoneSpinner.getSelectedItemPosition() != 0) {
                                    //suppress notification of next change
                                    suppressNextSelection = true;
                                    //clear alternate selection
                                    zoneSpinner.setSelection(0);
                                }
                                // Once a suburb is chosen, the name field becomes editable and
                                // Save is enabled.
                                zoneNameField.setEnabled(true);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                            }
                            //suburb selected, populate name

                            zoneNameField.setText(suburbSpinner.getSelectedItem().toString());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }


            }

            // Reads both raw resources through NumberParser.readLines into the shared fields. The
            // code after the switch turns those fields into adapters.
            private void loadAreaLists(int areaResId, int suburbResId) {
                zoneNames = NumberParser.readLines(getActivity(), areaResId);
                suburbNames = NumberParser.readLines(getActivity(), suburbResId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no city selection, the zone spinner is disabled.
                zoneSpinner.setEnabled(false);
            }
        });

    }

    /**
     * This is also reached from the Cancel button, because that button calls cancel() on the
     * dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        //notify activity that adding a zone was cancelled
        zoneManager.onNewZoneCancelled();

    }

    /**
     * An adapter whose item 0 is a placeholder: it shows in the closed spinner but is hidden from
     * the drop-down list.
     */
    class PlaceholderAdapter extends ArrayAdapter<String> {
        public PlaceholderAdapter(Context context, String[] items) {
            // Every item uses the platform's single-line spinner layout when the spinner is
            // closed.
            super(context, android.R.layout.simple_spinner_item, items);

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // A zero-height view marked GONE keeps position 0 in the list, so positions stay
            // aligned with the string arrays, but the user cannot pick it from the drop-down.
            if (position == 0) {
                // Hide the placeholder entry in the drop-down list
                TextView tv = new TextView(getContext());
                view = tv;
                tv.setHeight(0);
                tv.setVisibility(View.GONE);
            } else {
                // Pass convertView as null to prevent reuse of special case views
                view = super.getDropDownView(position, null, parent);
            }
            //hide the scroll bar
            parent.setVerticalScrollBarEnabled(false);

            return view;

        }
    }

}
