package com.dallezo.loadsheddingnotifier.mainview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallezo.loadsheddingnotifier.R;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
public class OldScheduleFragment extends BaseScheduleFragment {
    /**
     * The section number travels as an argument so it survives the fragment being recreated.
     * onCreate reads it back.
     */
    public static OldScheduleFragment newInstance(int sectionNumber) {
        OldScheduleFragment fragment = new OldScheduleFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OldScheduleFragment() {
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
        // Must run before the adapter is built, because the adapter takes items and the preference
        // flags as they are at this point.
        loadZone();

        // A new adapter is built on every resume, so changed display preferences take effect.
        adapter = new OldScheduleAdapter(getActivity(), items, showAllStages, showStage5To8, includeChangeover, sectionNumber);

        recyclerView.setAdapter(adapter);

        super.onResume();
        // The message is built but never logged
        new StringBuilder().append("onResume: ").append(area.name);
    }
}
