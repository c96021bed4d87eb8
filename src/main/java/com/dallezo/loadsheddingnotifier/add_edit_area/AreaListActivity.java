/*
 * Shows the stored areas and routes the user to add or edit them. The activity hosts
 * AreaListFragment and opens AreaSearchActivity from the add menu item. The fragment reloads
 * AreaStore on every resume and rebuilds its adapter. A tap opens EditAreaActivity with the area
 * and its index, and a long press asks the store to delete by index, then redraws through
 * refreshList.
 */
package com.dallezo.loadsheddingnotifier.add_edit_area;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import analytics.Analytics;

import com.dallezo.loadsheddingnotifier.model.Area;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;

import com.dallezo.storage.AreaStore;

import java.util.List;

public class AreaListActivity extends ThemedActivity
{
    private Analytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        analytics = Analytics.getInstance(this);
        analytics.logEvent("zone_list_open");

        setContentView(R.layout.activity_zone_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new AreaListFragment(), "zone_list").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zone_list, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_add_zone)
        {
            Intent addAreaIntent = new Intent(AreaListActivity.this, AreaSearchActivity.class);
            // AreaSearchActivity reads this "zoneList" value into its nextActivity field.
            addAreaIntent.putExtra("nextActivity", "zoneList");
            startActivity(addAreaIntent);
            return true;
        }
        else if (id == android.R.id.home)
        {
            // After going back, control falls through to the base handler instead of returning
            // true here.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    public static class AreaListFragment extends Fragment
    {
        /**
         * Assigned from areaStore.areas in onResume, so it is the store's own list object rather
         * than a copy made here.
         */
        List<Area> areas;
        private ListView listView;
        private ArrayAdapter<Area> adapter;
        private AreaStore areaStore = AreaStore.getInstance();

        private void onAreaClick(AdapterView<?> parent, View view, int position, long id)
        {
            Area area = areas.get(position);
            Intent activityIntent = new Intent(getActivity(), EditAreaActivity.class);

            // The position indexes areas, which is the store's list, so the index names the same
            // stored entry the editor receives.
            activityIntent.putExtra("area_data", area);
            activityIntent.putExtra("area_idx", position);

            startActivity(activityIntent);
        }

        /**
         * The flag that deleteArea passes back is ignored, and the list redraws either way. A
         * deletion shows only if it changed the list object the adapter holds.
         */
        private void refreshList(Boolean locationAreaRemoved)
        {
            adapter.notifyDataSetChanged();
        }

        private boolean onAreaLongClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // The store deletes by position and calls refreshList back when it is done.
            areaStore.deleteArea(getActivity(), position, this::refreshList);
            return true;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            super.onCreateView(inflater, container, savedInstanceState);
            View rootView = inflater.inflate(R.layout.fragment_zone_list, container, false);

            listView = rootView.findViewById(R.id.list_zones);

            listView.setOnItemClickListener(this::onAreaClick);
            listView.setOnItemLongClickListener(this::onAreaLongClick);

            return rootView;
        }

        @Override
        public void onResume()
        {
            // Reloads on each resume, so additions and edits made in other activities appear. The
            // adapter is rebuilt over the freshly loaded list.
            areaStore.load();
            areas = areaStore.areas;
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, areas);
            listView.setAdapter(adapter);

            super.onResume();
        }
    }
}
