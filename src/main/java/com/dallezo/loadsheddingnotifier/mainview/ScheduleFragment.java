package com.dallezo.loadsheddingnotifier.mainview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallezo.loadsheddingnotifier.R;

import schedulelist.ScheduleListAdapter;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class ScheduleFragment extends BaseScheduleFragment  {
    /**
     * The section number travels as an argument so it survives the fragment being recreated.
     * onCreate reads it back.
     */
    public static ScheduleFragment newInstance(int sectionNumber) {
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ScheduleFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule_list, container, false);

        createView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        // Must run first, because items and the preference flags are passed to the adapter below.
        loadZone();

        // Rebuilt on every resume, so preference changes made elsewhere show when returning.
        adapter = new ScheduleListAdapter(getActivity(), items, showAllStages, showStage5To8, includeChangeover, sectionNumber);
        recyclerView.setAdapter(adapter);

        super.onResume();
        // The message is built but never logged
        new StringBuilder().append("onResume: ").append(area.name);
    }
}
