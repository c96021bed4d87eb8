/*
 * Base for schedule list fragments. It reads display preferences and the section number, fetches
 * the stored area for that section, and builds schedule items from the area's zone times into a
 * shared list. It shows an info message when there is nothing to display. Subclasses call
 * createView from onCreateView, then in onResume call loadZone before creating an adapter over
 * items and attaching it, and refresh only notifies that adapter. The items list is created once
 * and then only cleared and refilled, so an adapter holding it sees the new contents.
 */
package com.dallezo.loadsheddingnotifier.mainview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.model.Area;
import com.dallezo.storage.AreaStore;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.schedule_page.MainActivity;

import java.util.ArrayList;
import java.util.List;

import schedule.ScheduleItem;

import zonetimes.ZoneTimes;

public abstract class BaseScheduleFragment extends Fragment {
    /**
     * Read from the "section_number" argument and used to pick which stored area AreaStore
     * returns; stays 0 when the fragment has no arguments.
     */
    int sectionNumber;

    boolean showAllStages;
    boolean showStage5To8;
    boolean includeChangeover;
    public Area area;

    protected RecyclerView recyclerView;
    List<ScheduleItem> items;

    private TextView infoText;

    protected RecyclerView.Adapter adapter;

    public BaseScheduleFragment() {
        items = new ArrayList<>();
        infoText = null;
        adapter = null;
    }

    /**
     * Refills the existing list in place instead of assigning a new one, so the list reference
     * already given to an adapter stays current; it is the callback that receives built items.
     */
    private void replaceItems(List newItems) {
        items.clear();
        items.addAll(newItems);
    }

    /**
     * recyclerView is only set when the list_schedule view really is a RecyclerView. infoText must
     * be looked up here before loadZone runs, because loadZone calls setVisibility on it.
     */
    public void createView(View rootView) {
        final View listView = rootView.findViewById(R.id.list_schedule);
        if (listView instanceof RecyclerView) {
            Context context = listView.getContext();
            recyclerView = (RecyclerView) listView;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }

        infoText = rootView.findViewById(R.id.text_info);
    }

    /**
     * Returns without touching items if the fragment is detached. A stored count of 0 zones means
     * no area has been saved, so the list is emptied and the info text stays hidden.
     */
    public void loadZone() {
        if (getActivity() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showAllStages = prefs.getBoolean("show_all_stages", false);
        showStage5To8 = prefs.getBoolean("show_stage_5_to_8", true);
        includeChangeover = prefs.getBoolean("include_changeover", true);
        int nzones = prefs.getInt("num_zones", 0);

        // Hidden first so that a message from an earlier load does not linger.
        infoText.setVisibility(View.GONE);
        if (nzones == 0) {
            items.clear();
            return;
        }

        area = AreaStore.getArea(sectionNumber);

        // For this municipality value a notice asking the user to re-add their area is shown; the
        // no-schedule message below can still replace its text.
        if (area.municipality.equals("eThekwini (Durban) old")) {
            infoText.setText("The schedules and areas for eThekwini were updated on 5 October 2020. Please re-add your area to get the new schedules. If you can't find your area, please contact the municipality to find out which block you are in and send the info to support@developer.example.");
            infoText.setVisibility(View.VISIBLE);
        }

        // On failure the info view becomes visible with whatever text it already holds.
        if (!loadZoneTimes()) {
            infoText.setVisibility(View.VISIBLE);
        }

        // Exactly one built item counts as nothing scheduled: for an area named "X" the text
        // becomes "There is no load shedding scheduled for X" and the list is emptied.
        if (items.size() == 1) {
            infoText.setText("There is no load shedding scheduled for " + area.name);
            infoText.setVisibility(View.VISIBLE);
            items.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            sectionNumber = getArguments().getInt("section_number");
        }
    }

    @Override
    public void onResume() {
        // After the base lifecycle call, the host activity is asked to refresh everything; the
        // host must be a MainActivity for the cast to succeed.
        super.onResume();
        ((MainActivity)getActivity()).refreshAll();
    }

    /**
     * Clears items first so a failed load leaves an empty list. Returns false when detached or
     * when the area has no zone times; otherwise the formatter chosen for those times builds the
     * items and hands them to replaceItems. Needs area to be set, which loadZone does beforehand.
     */
    protected boolean loadZoneTimes() {
        items.clear();
        if (getActivity() == null) {
            return false;
        }

        List zoneTimes = ZoneTimes.forArea(area);

        if (zoneTimes.isEmpty()) {
            return false;
        } else {
            ZoneTimes.formatterFor(zoneTimes).buildItems(zoneTimes, null, false, (itemsList) -> BaseScheduleFragment.this.replaceItems(itemsList));
        }
        // The message is built but never logged
        new StringBuilder().append("loadZoneTimes: ").append(area.name);
        return true;
    }

    public void refresh() {
        // adapter stays null until a subclass's onResume creates it, so an earlier refresh does
        // nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
