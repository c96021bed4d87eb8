/*
 * Lists the stored zones and routes the add, edit and delete flows for them. ZoneListFragment
 * keeps a list that mirrors storage slots 1 to num_zones, so list position p is slot p + 1.
 * Dialogs report back through the NewZoneDialogManager methods, which change the static
 * currentZone and then ask the "edit_zone" dialog or the "zone_list" fragment to refresh. Tapping
 * an entry loads it into currentZone through selectZone. Long-pressing an entry deletes it, and
 * the menu opens a search dialog for a new zone.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ZoneListActivity extends AppCompatActivity implements NewZoneDialogManager {
    @Override
    public void onNewZoneCancelled() {
    }

    @Override
    public void updateQuietTime(int position, ZoneStorage.Zone.QuietTime quietTime) {
        // position must already exist in the quiet-time list, since set replaces an entry and does
        // not insert one.
        currentZone.quietTimes.set(position, quietTime);
        // The edit dialog is looked up by its tag and is refreshed only while the fragment manager
        // still holds it.
        ZoneEditDialog dialog = (ZoneEditDialog)getSupportFragmentManager().findFragmentByTag("edit_zone");
        if (dialog != null)
            dialog.updateZoneFields();
    }

    @Override
    public void dismissDialogs() {
        // Dismisses every dialog passed to registerDialog. The list is emptied on each resume.
        for(Dialog dialog: openDialogs)
            dialog.dismiss();
    }

    @Override
    public void registerDialog(Dialog dialog) {
        openDialogs.add(dialog);
    }

    @Override
    public void addZone(Zone zone) {
        // A new zone starts from a fresh ZoneStorage.Zone with the chosen zone as its suburb,
        // which replaces any zone that was being edited.
        currentZone = new ZoneStorage.Zone();
        currentZone.suburb = zone;
    }

    @Override
    public void addQuietTime(ZoneStorage.Zone.QuietTime quietTime) {
        currentZone.quietTimes.add(quietTime);
        ZoneEditDialog dialog = (ZoneEditDialog)getSupportFragmentManager().findFragmentByTag("edit_zone");
        if (dialog != null)
            dialog.updateZoneFields();
    }

    @Override
    public void reloadZone(int zoneId) {
        ZoneListFragment listFragment = (ZoneListFragment)getSupportFragmentManager().findFragmentByTag("zone_list");
        if (listFragment != null)
            listFragment.replaceZone(zoneId);
    }

    /**
     * Marks currentZone as an already stored zone: updaterId is its 1-based storage slot, and
     * suburb is cleared.
     */
    public void selectZone(int zoneId) {
        currentZone.updaterId = zoneId;
        currentZone.suburb = null;
    }

    /**
     * Appends the zone stored in the next free slot to the fragment's list.
     */
    @Override
    public void refreshSchedule() {
        ((ZoneListFragment)getSupportFragmentManager().findFragmentByTag("zone_list")).addZone();
    }

    @Override
    public ZoneStorage.Zone getCurrentZone() {
        return currentZone;
    }

    /**
     * Fragment listing the stored zones.
     */
    public static class ZoneListFragment extends Fragment {
        /**
         * The number of stored zones. loadZones reads it from num_zones; addZone and deletion
         * adjust it locally.
         */
        private int zoneCount;
        ArrayList<ZoneStorage.Zone> zones;
        private ArrayAdapter<ZoneStorage.Zone> zoneAdapter;

        /**
         * Rebuilds the list from storage slots 1 to num_zones in order. It runs on each fragment
         * resume, so changes made while the screen was away show up.
         */
        private void loadZones() {
            // load number of zones
            zoneCount = PreferenceManager.getDefaultSharedPreferences(
                    getActivity().getApplicationContext()).getInt("num_zones", 0);
            zones.clear();
            for (int i = 0; i < zoneCount; ++i) {
                ZoneStorage.Zone selectedZone = ZoneStorage.loadZone(getActivity().getApplicationContext(), i + 1);
                zones.add(selectedZone);
            }
            zoneAdapter.notifyDataSetChanged();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            zones = new ArrayList();
            zoneAdapter = new ArrayAdapter<ZoneStorage.Zone>(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    zones);
            View view = inflater.inflate(R.layout.fragment_zone_list, container, false);
            ListView listView = (ListView) view.findViewById(R.id.list_zones);

            listView.setAdapter(zoneAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // currentZone is set to the tapped zone before the edit dialog opens. Slots
                    // are 1-based, so list position 0 becomes slot 1.
                    currentZone = zones.get(position);
                    ((ZoneListActivity)getActivity()).selectZone(position + 1);
                    new ZoneEditDialog().show(getActivity().getSupportFragmentManager(), "edit_zone");
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Delete");
                    final ZoneStorage.Zone zone = zones.get(position);
                    alertDialog.setMessage("Do you want to delete " + zone.zoneName + "?");
                    alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        // ZoneRemover gets the 1-based slot and the old count. Afterwards the
                        // local count, the alert check and the list are brought into line without
                        // reading storage again.
                        public void onClick(DialogInterface dialog, int which) {
                            // rearrange zones
                            ZoneRemover.removeZones(getActivity(), position + 1, zoneCount);
                            zoneCount--;
                            CheckAlertsJob.scheduleNow();
                            zoneAdapter.remove(zone);
                            zoneAdapter.notifyDataSetChanged();
                        }
                    });
                    alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();

                    return true;
                }
            });
            return view;
        }

        public void addZone() {
            // The count is raised first so the new zone is read from the slot after the last one;
            // with 3 zones, for example, it loads slot 4.
            zoneCount++;
            ZoneStorage.Zone zone = ZoneStorage.loadZone(getActivity().getApplicationContext(), zoneCount);
            zones.add(zone);
            zoneAdapter.notifyDataSetChanged();

            // check for alerts in the background
            CheckAlertsJob.scheduleNow();
        }

        /**
         * updaterId is the 1-based slot, so slot 2 replaces list entry 1.
         */
        public void replaceZone(int updaterId) {
            ZoneStorage.Zone zone = ZoneStorage.loadZone(getActivity().getApplicationContext(), updaterId);
            zones.set(updaterId - 1, zone);
            zoneAdapter.notifyDataSetChanged();

            // check for alerts in the background
            CheckAlertsJob.scheduleNow();
        }

        @Override
        public void onResume() {
            super.onResume();
            loadZones();
        }
    }

    private static ZoneStorage.Zone currentZone = new ZoneStorage.Zone();
    private ArrayList<Dialog> openDialogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_list);

        // On recreation the fragment manager restores the tagged fragment by itself, so adding it
        // again would put a second list on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ZoneListFragment(), "zone_list")
                    .commit();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        openDialogs.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zone_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_zone) {
            new EasySearchDialogFragment().show(getSupportFragmentManager(), "new_zone");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
