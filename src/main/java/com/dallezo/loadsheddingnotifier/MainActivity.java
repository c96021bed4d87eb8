/*
 * Shows one tab and one pager page for each saved load-shedding zone, and each page lists that
 * zone's timeslots, coloured and flagged against the current stage. Zones come from ZoneStorage by
 * 1-based slot number and are reloaded on every onResume; the tabs are then rebuilt from them. A
 * broadcast receiver, registered in onStart and unregistered in onStop, updates the static
 * eskomStatus and gridStatus that every page's adapter reads, then asks pages to re-bind or
 * reload. Each onCreate first migrates stored zone data by comparing the saved version code with
 * fixed thresholds, and the first onResume after an upgrade writes the new version code and shows
 * a changelog. The add-zone dialogs call back through NewZoneDialogManager, sharing the static
 * currentZone, and refreshSchedule appends a newly saved zone as a new tab.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallezo.loadsheddingnotifier.ZoneStorage.Zone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as the action bar's tab listener, moving the pager to the chosen tab, and as the
 * NewZoneDialogManager the zone dialogs call back into. Its preference-change handler is empty.
 */
public class MainActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        androidx.appcompat.app.ActionBar.TabListener,
        NewZoneDialogManager {

    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so status broadcasts
     * reach the screen only while it is started.
     */
    private StatusReceiver statusReceiver;
    /**
     * Default shared preferences, assigned in onCreate. showRatingPrompt and onResume both read
     * it, so they depend on onCreate having run first.
     */
    private SharedPreferences preferences;
    private TextView statusText;
    /**
     * Static, so the adapter inside the static nested ScheduleFragment can read the stage without
     * a MainActivity instance. It also keeps the last received stage when the activity is
     * recreated.
     */
    private static StageStatus eskomStatus = new StageStatus();
    /**
     * Holds the grid range whose rangeStart picks the bars image and decides when inactive slots
     * get the early-warning icon.
     */
    private static ScheduleWindow gridStatus = new ScheduleWindow();
    private TextView newsText;
    /**
     * Last known stage number. It is seeded from "last_status" in onCreate and overwritten by each
     * STATUS_CHANGED broadcast, and it is -1 when either source lacks a value.
     */
    private int stage;
    /**
     * Dialogs handed in through registerDialog so that dismissDialogs can close them together.
     */
    private ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
    /**
     * Number of saved zones, read from "num_zones". It is the pager's page count and the 1-based
     * slot number of the last zone.
     */
    private int zoneCount = 0;
    /**
     * Zones in slot order: zones.get(i) holds slot i + 1, and each tab title is read from it.
     */
    private List<Zone> zones = new ArrayList<Zone>();
    ZonePagerAdapter pagerAdapter = null;
    ViewPager pager;
    /**
     * Tab bar kept in step with the pager. onResume rebuilds all its tabs and refreshSchedule
     * appends one.
     */
    private androidx.appcompat.app.ActionBar actionBar;
    /**
     * Stays null unless alerts are disabled, so every lifecycle call on it is guarded by a null
     * check.
     */
    private BannerAdManager adBanner = null;
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * True until the first onResume of this instance, so the version and changelog check runs once
     * per activity creation.
     */
    private boolean showChangelog = true;
    /**
     * Grid-status bars image. The receiver swaps its drawable and a tap on it opens
     * GridStatusDialog.
     */
    private ImageView barsImage = null;
    /**
     * Zone being built by the add-zone dialogs; addZone replaces it. Static, so the dialogs that a
     * turn of the device recreates with the activity still find it.
     */
    private static Zone currentZone = new Zone();

    /**
     * Supplies one ScheduleFragment per zone, with page position p becoming section number p + 1.
     * It also remembers each page it hands out so the activity and receiver can reach live pages
     * by position.
     */
    public class ZonePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Position-to-page map, filled by getItem and instantiateItem. Nothing here removes
         * entries, so a position can still map to a page after the zone count has dropped.
         */
        SparseArray<ScheduleFragment> fragments = new SparseArray<ScheduleFragment>();

        public ZonePagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no page for the position yet, so
            // new pages are recorded here.
            ScheduleFragment fragment = ScheduleFragment.newInstance(position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows zoneCount, not zones.size(). They must agree, or getPageTitle
            // reads past the end of zones. onResume and refreshSchedule update both together.
            return zoneCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Uppercases the zone name in the default locale. The position must be below
            // zones.size().
            return zones.get(position).zoneName.toUpperCase(l);
        }

        /**
         * Returns null for a position whose page has not been instantiated, and every caller
         * checks for that.
         */
        public ScheduleFragment getFragment(int position) {
            return fragments.get(position);
        }

        /** Pages the pager restores after the activity is recreated skip getItem, so they are kept here. */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast holds because getItem only creates ScheduleFragment pages.
            fragments.put(position, (ScheduleFragment) super.instantiateItem(container, position));
            return fragments.get(position);
        }
    }

    /**
     * A page for one zone. On each resume it reads its settings and its zone from storage by
     * section number, then rebuilds the list through its own ScheduleLoader.
     */
    public static class ScheduleFragment extends androidx.fragment.app.Fragment {
        /**
         * 1-based zone slot, equal to the page position plus one, and the same numbering
         * ZoneStorage.loadZone uses in the activity.
         */
        int sectionNumber;
        /**
         * Copies of the two display settings read in onResume and passed to each new adapter.
         */
        boolean showAllStages;
        boolean showStage5To8;
        /**
         * Set in onResume, or directly by refreshSchedule for a page already kept for a new slot.
         * loadZoneTimes needs it non-null.
         */
        Zone zone;
        private ListView scheduleList;
        private ScheduleFragment.ScheduleAdapter adapter;
        private TextView infoText = null;
        /**
         * One loader per page. Its entries list is what the adapter displays, and it is cleared at
         * the start of every load.
         */
        private ScheduleLoader zoneHelper = new ScheduleLoader();

        public static ScheduleFragment newInstance(int sectionNumber) {
            ScheduleFragment fragment = new ScheduleFragment();
            Bundle args = new Bundle();
            // Stores position + 1, so page 0 shows zone slot 1 and page 2 shows slot 3.
            args.putInt("section_number", sectionNumber + 1);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Only inflates the layout and reads the section number; the zone and its schedule are
         * loaded later, in onResume().
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_main, container, false);
            // Arguments are always set by newInstance and are kept by the framework when the page
            // is recreated.
            sectionNumber = getArguments().getInt("section_number");
            scheduleList = (ListView)rootView.findViewById(R.id.list_schedule);
            infoText = (TextView)rootView.findViewById(R.id.text_info);
            return rootView;
        }

        /**
         * Only re-binds visible rows against the current stage and grid status without reloading
         * anything. Before the first loadZoneTimes there is no adapter and nothing happens.
         */
        public void refresh() {
            Log.d("fragment", "refresh()");
            if (adapter != null) {
                Log.d("fragment", "notify data set changed for m_adapter");
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Rebuilds this page's schedule list. It needs the views found when the layout was
         * inflated and a loaded zone; onResume loads the zone immediately before calling this.
         */
        public void loadZoneTimes() {
            // Starts each load from an empty entry list.
            zoneHelper.clearEntries();
            // The info text is hidden first and shown again only when a suburb schedule fails to
            // load.
            infoText.setVisibility(View.GONE);
            // A suburbId of -1 means the zone was chosen by city and zone number. Any other value
            // loads the schedule named after the suburb, e.g. suburbId 42 loads "suburb_42".
            if (zone.suburbId != -1) {
                boolean success = zoneHelper.loadSuburbSchedule(getActivity().getApplicationContext(), "suburb_" + zone.suburbId);
                if (!success)
                    infoText.setVisibility(View.VISIBLE);
            }
            else {
                // n is the stored zone number and is appended to a schedule name, e.g. City of
                // Cape Town with zoneType 3 loads "capetown_zone3". Several cities share one
                // schedule family, and a few adjust n or ignore it.
                int n = zone.zoneType;
                // Cities match by exact name and the first match wins. A city not listed loads
                // nothing, so the list comes only from what prepareEntries makes of the cleared
                // loader.
                if (zone.cityName.equals("City of Cape Town")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "capetown_zone" + n, true);
                }
                else if (zone.cityName.equals("Drakenstein")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "westerncape_zone" + n, true);
                }
                else if (zone.cityName.equals("Western Cape (Eskom)")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "westerncape_zone" + n, true);
                }
                else if (zone.cityName.equals("eMalahleni (Witbank)")) {
                    // n is raised by one and 6 is replaced by 13. For example, zoneType 4 loads
                    // "eskom_odd_zone5" and zoneType 5 loads "eskom_odd_zone13".
                    n++;
                    if (n == 6)
                        n = 13;
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.startsWith("uMhlathuze")) {
                    zoneHelper.loadUmhlathuzeSchedule(getActivity().getApplicationContext(), "umhlathuze_zone" + n);
                }
                else if (zone.cityName.equals("Moqhaka")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "moqhaka_zone" + n);
                }
                else if (zone.cityName.equals("Tshwane")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Polokwane")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "polokwane_zone" + n, true);
                }
                else if (zone.cityName.equals("Johannesburg (City Power)")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "joburg_zone" + n, true);
                }
                else if (zone.cityName.equals("Mangaung (Bloemfontein)")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "centlec_zone" + n);
                }
                else if (zone.cityName.equals("Ekurhuleni - Stage 3")) {
                    // Offsets the zone number by 16, e.g. zoneType 1 loads "ekurhuleni_zone17".
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "ekurhuleni_zone" + (n + 16));
                }
                else if (zone.cityName.equals("Ekurhuleni - Alberton/Thokoza - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "alberton_zone" + n, true);
                }
                else if (zone.cityName.equals("Ekurhuleni - Benoni/Daveyton - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "benoni_zone" + n, true);
                }
                else if (zone.cityName.equals("Ekurhuleni - Boksburg/Vosloorus - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "alberton_zone" + n, true);
                }
                else if (zone.cityName.equals("Ekurhuleni - Brakpan/Kwa Thema - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "alberton_zone" + n, true);
                }
                else if (zone.cityName.equals("Ekurhuleni - Edenvale/Bedfordview - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "benoni_zone" + n, true);
                }
                else if (zone.cityName.equals("Ekurhuleni - Germiston/Palm Ridge - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "alberton_zone" + n, true);
                }
                else if (zone.cityName.equals("Ekurhuleni - Kempton Park/Esselen Park - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "benoni_zone" + n, true);
                }
                else if (zone.cityName.equals("Ekurhuleni - Springs/Nigel - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "alberton_zone" + n, true);
                }
                else if (zone.cityName.equals("Ekurhuleni - Tembisa/Olifantsfontein - Stage 1")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "alberton_zone" + n, true);
                }
                else if (zone.cityName.equals("Mbombela")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("eThekwini (Durban)")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "ethekwini_zone" + n);
                }
                else if (zone.cityName.equals("Makana")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Nelson Mandela Bay")) {
                    zoneHelper.loadNelsonMandelaBaySchedule(getActivity().getApplicationContext(), "pe_zone" + n, true);
                }
                else if (zone.cityName.equals("Emfuleni")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "emfuleni_zone" + n);
                }
                else if (zone.cityName.equals("Free State (Eskom)")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + n, true);
                }
                else if (zone.cityName.equals("Steve Tshwete (Middelburg)")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Msunduzi (Pietermaritzburg)")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "msunduzi_zone" + n);
                }
                else if (zone.cityName.equals("Rustenburg")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "rustenburg_zone" + n);
                }
                else if (zone.cityName.equals("Lesedi")) {
                    // Offsets by 9, e.g. zoneType 2 loads "eskom_even_zone11".
                    n += 9;
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + n, true);
                }
                else if (zone.cityName.equals("Msukaligwa")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Tlokwe")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "joburg_zone" + n, true);
                }
                else if (zone.cityName.equals("Tzaneen")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "tzaneen_zone" + n, true);
                }
                else if (zone.cityName.equals("Mogalakwena")) {
                    // Uses a fixed schedule whatever the stored zone number. The other
                    // fixed-number branches below ignore n the same way.
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "mbombela_zone" + 14);
                }
                else if (zone.cityName.equals("Buffalo City")) {
                    zoneHelper.loadBuffaloCitySchedule(getActivity().getApplicationContext(), "buffalo_city_zone" + n, true);
                }
                else if (zone.cityName.equals("Mogale City")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "joburg_zone16", true);
                }
                else if (zone.cityName.equals("Randfontein")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "joburg_zone" + n, true);
                }
                else if (zone.cityName.equals("Midstream Estate")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "joburg_zone16", true);
                }
                else if (zone.cityName.equals("Gamagara")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "mbombela_zone3");
                }
                else if (zone.cityName.equals("Govan Mbeki")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "mbombela_zone" + n);
                }
                else if (zone.cityName.equals("Modimolle")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Midvaal")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_4h_zone8", true);
                }
                else if (zone.cityName.equals("Makhado")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Bela Bela")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "mbombela_zone" + n);
                }
                else if (zone.cityName.equals("Abaqulusi")) {
                    zoneHelper.loadAbaqulusiSchedule(getActivity().getApplicationContext(), "abaqulusi_zone" + n);
                }
                else if (zone.cityName.equals("Sol Plaatje (Kimberley)")) {
                    zoneHelper.loadZoneSchedule(getActivity().getApplicationContext(), "kimberley_zone" + n);
                }
                else if (zone.cityName.equals("Lephalale")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + 11, true);
                }
                else if (zone.cityName.equals("Umjindi (Barberton)")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Emnambithi (Ladysmith)")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "ladysmith_zone" + n, true);
                }
                else if (zone.cityName.equals("KwaDukuza (Stanger)")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + 11, true);
                }
                else if (zone.cityName.equals("Kuruman")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + 9, true);
                }
                else if (zone.cityName.equals("Kanyamazane")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + 9, true);
                }
                else if (zone.cityName.equals("//Khara Hais")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "westerncape_zone" + 16, true);
                }
                else if (zone.cityName.equals("Mkhondo")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Broadlands Estate")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + 16, true);
                }
                else if (zone.cityName.equals("Amahlathi")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Blue Crane Route")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("King Sabata Dalindyebo")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + n, true);
                }
                else if (zone.cityName.equals("Dr Beyers Naude")) {
                    // Zone 2 or lower, including 0, uses odd zone 5. Zones 3 and 4 use even zone
                    // 6, and zone 5 or higher uses even zone 13.
                    if (n <= 2)
                        zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + 5, true);
                    else if (n > 4)
                        zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + 13, true);
                    else
                        zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + 6, true);
                }
                else if (zone.cityName.equals("Elundini")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + 6, true);
                }
                else if (zone.cityName.equals("Emalahleni")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + 5, true);
                }
                else if (zone.cityName.equals("Enock Mgijima")) {
                    // Zones 1, 3 and 5 use odd zone 3, and every other value, including 0, uses
                    // odd zone 15.
                    if (n == 1 || n == 3 || n == 5)
                        zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + 3, true);
                    else
                        zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + 15, true);
                }
                else if (zone.cityName.equals("George")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + 13, true);
                }
                else if (zone.cityName.equals("Great Kei")) {
                    zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + 12, true);
                }
                else if (zone.cityName.equals("Inxuba Yethemba")) {
                    // Only zone 1 uses even zone 13. Every other value uses odd zone 3.
                    if (n == 1)
                        zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_even_zone" + 13, true);
                    else
                        zoneHelper.loadSchedule(getActivity().getApplicationContext(), "eskom_odd_zone" + 3, true);
                }
            }
            // The adapter gets the same showStage5To8 flag and hides cells 5 to 8, so the list and
            // its rows both follow the one setting read in onResume.
            if (!showStage5To8)
                zoneHelper.removeStage5To8();
            zoneHelper.prepareEntries();
            // A new adapter is made on every load, and refresh only re-notifies the current one.
            // A changed schedule therefore needs loadZoneTimes, not refresh.
            adapter = new ScheduleFragment.ScheduleAdapter(getActivity(), zoneHelper.entries, showAllStages, showStage5To8);
            // Replaces whatever adapter the list held before.
            scheduleList.setAdapter(adapter);
            Log.d("fragment", "loadZoneTimes: " + zone.zoneName);
        }

        @Override
        public void onResume() {
            // Settings are read again on every resume, so changes made in SettingsActivity take
            // effect when the user comes back.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            showAllStages = sharedPreferences.getBoolean("show_all_stages", false);
            showStage5To8 = sharedPreferences.getBoolean("show_stage_5_to_8", false);
            // The zone is reloaded from storage on each resume, so edits made in other screens
            // show up here.
            zone = ZoneStorage.loadZone(getActivity(), sectionNumber);
            loadZoneTimes();

            super.onResume();
            Log.d("fragment", "onResume: " + zone.zoneName);
        }

        /**
         * An inner class, so it reads zoneHelper.exactStageMatch from its page and the static
         * eskomStatus and gridStatus of the activity. showAllStages picks the row layout: one
         * stage cell, or cells 1 to 8.
         */
        class ScheduleAdapter extends ArrayAdapter<Timeslot> {
            ArrayList<Timeslot> timeslots = null;
            int layoutId;
            Context context;
            boolean showAllStages = false;
            boolean showStage5To8 = false;

            public ScheduleAdapter(Context context, ArrayList<Timeslot> timeslots, boolean showAllStages, boolean showStage5To8) {
                // The super call and layoutId pick the layout from the same flag. getView inflates
                // layoutId itself.
                super(context, showAllStages ? R.layout.list_item2 : R.layout.list_item, timeslots);
                this.context = context;
                layoutId = !showAllStages ? R.layout.list_item : R.layout.list_item2;
                this.timeslots = timeslots;
                this.showAllStages = showAllStages;
                this.showStage5To8 = showStage5To8;
            }

            private class ScheduleViewHolder {
                TextView timeText;
                /**
                 * Index 0 is used only by the single-cell layout and indices 1 to 8 only by the
                 * full layout. The unused indices stay null for the layout in use.
                 */
                TextView[] stageTexts = new TextView[9];
                TextView dateSeparator;
                ImageView warningIcon, alarmIcon;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                ScheduleViewHolder holder = null;

                // Only new rows are inflated and wired. A recycled row reuses the holder kept in
                // its tag, and it always has the matching layout because one adapter uses one
                // layout.
                if (convertView == null) {
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    row = inflater.inflate(layoutId, parent, false);
                    holder = new ScheduleViewHolder();
                    holder.timeText = (TextView)row.findViewById(R.id.text_time);

                    if (!showAllStages) {
                        holder.stageTexts[0] = (TextView)row.findViewById(R.id.text_stage);
                    } else {
                        holder.stageTexts[1] = (TextView)row.findViewById(R.id.text_stage1);
                        holder.stageTexts[2] = (TextView)row.findViewById(R.id.text_stage2);
                        holder.stageTexts[3] = (TextView)row.findViewById(R.id.text_stage3);
                        holder.stageTexts[4] = (TextView)row.findViewById(R.id.text_stage4);
                        holder.stageTexts[5] = (TextView)row.findViewById(R.id.text_stage5);
                        holder.stageTexts[6] = (TextView)row.findViewById(R.id.text_stage6);
                        holder.stageTexts[7] = (TextView)row.findViewById(R.id.text_stage7);
                        holder.stageTexts[8] = (TextView)row.findViewById(R.id.text_stage8);

                        // When stages 5 to 8 are hidden, cell 4 is pinned to the parent's right
                        // edge and those four cells are removed from the layout. This is done once
                        // per inflated row, because the flag is fixed for the adapter's life.
                        if (!showStage5To8) {
                            TextView textStage4 = (TextView) row.findViewById(R.id.text_stage4);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textStage4.getLayoutParams();
                            // -1 is RelativeLayout.TRUE, so the rule is switched on.
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                            // removeRule exists only from API 17. On older devices the LEFT_OF
                            // rule stays alongside the new right alignment.
                            if (Build.VERSION.SDK_INT >= 17)
                                params.removeRule(RelativeLayout.LEFT_OF);
                            ((TextView) row.findViewById(R.id.text_stage4)).setLayoutParams(params);
                            ((TextView) row.findViewById(R.id.text_stage5)).setVisibility(View.GONE);
                            ((TextView) row.findViewById(R.id.text_stage6)).setVisibility(View.GONE);
                            ((TextView) row.findViewById(R.id.text_stage7)).setVisibility(View.GONE);
                            ((TextView) row.findViewById(R.id.text_stage8)).setVisibility(View.GONE);
                        }
                    }
                    holder.dateSeparator = (TextView)row.findViewById(R.id.date_separator);
                    holder.warningIcon = (ImageView)row.findViewById(R.id.img_warning);
                    holder.alarmIcon = (ImageView)row.findViewById(R.id.img_alarm);
                    // Listeners are attached once per inflated row and show fixed text, so they
                    // need no per-slot data and stay correct when the row is recycled.
                    holder.alarmIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new androidx.appcompat.app.AlertDialog.Builder(context)
                                    .setTitle("Load shedding warning")
                                    .setIcon(R.drawable.ic_warning)
                                    .setMessage("Load shedding is scheduled for the specified times and should occur as long as the stage doesn't change.")
                                    .setInverseBackgroundForced(true)
                                    .setCancelable(true)
                                    .create().show();
                        }
                    });
                    holder.warningIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new androidx.appcompat.app.AlertDialog.Builder(context)
                                    .setTitle("Load shedding early warning")
                                    .setIcon(R.drawable.ic_early_warning)
                                    .setMessage("Although load shedding is not currently scheduled for the specified times, it may be implemented if the stage is increased. The power grid is severely constrained and the stage could be increased at any time without warning.")
                                    .setInverseBackgroundForced(true)
                                    .setCancelable(true)
                                    .create().show();
                        }
                    });
                    row.setTag(holder);
                } else {
                    holder = (ScheduleViewHolder)convertView.getTag();
                }

                Timeslot slot = timeslots.get(position);
                // %tR gives 24-hour hours and minutes, so a row reads like "08:00 - 10:30".
                holder.timeText.setText(String.format("%tR", slot.start) + " - " + String.format("%tR", slot.end));
                // background for stage cells that don't apply; greyed out when the entry is inactive
                int inactiveColor = 0xffffffff;
                // Entries 1 to 8 are the cell colours for the full layout. Entry 0 is filled below
                // for single-cell mode and stays 0 otherwise.
                int[] stageColors = { 0, 0xffeda02f, 0xffbd0f0f, 0xff303030, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000 };

                boolean disabled = false;
                // the alarm and warning icons are only shown for today's entries
                int todayVisibility;
                // A slot counts as today when its start falls on the same day of year as the
                // current time.
                if (slot.start.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                    todayVisibility = View.VISIBLE;
                else
                    todayVisibility = View.GONE;
                // An active slot, e.g. with stage 3: non-exact matching activates types up to 3,
                // exact matching only type 3. With the unknown stage -1, no slot of type 0 or
                // higher is active.
                if ((zoneHelper.exactStageMatch && slot.type == eskomStatus.stage) ||
                    (!zoneHelper.exactStageMatch && slot.type <= eskomStatus.stage)) {
                    // Each visual property is set on every bind, because a recycled row may still
                    // show a greyed state from an earlier slot.
                    holder.timeText.setTextColor(0xff000000);
                    holder.timeText.setBackgroundColor(0xffffffff);
                    holder.warningIcon.setVisibility(View.GONE);
                    holder.alarmIcon.setVisibility(todayVisibility);
                }
                else {
                    // An inactive slot gets the early warning only for high grid ranges.
                    // rangeStart 3 covers types up to stage + 1. rangeStart 4 covers stage + 2 at
                    // stage 1, e.g. type 3, and stage + 1 above stage 1. Other combinations show
                    // none.
                    if ((gridStatus.rangeStart == 3 && slot.type <= eskomStatus.stage + 1) ||
                            (gridStatus.rangeStart == 4 && ((eskomStatus.stage == 1 && slot.type <= eskomStatus.stage + 2) || (eskomStatus.stage > 1 && slot.type <= eskomStatus.stage + 1)))) {
                        holder.warningIcon.setVisibility(todayVisibility);
                    } else {
                        holder.warningIcon.setVisibility(View.GONE);
                    }
                    holder.alarmIcon.setVisibility(View.GONE);
                    disabled = true;
                }
                // Greys the time text and sets alpha 0x80 on cells 1 to 8, e.g. 0xffeda02f -
                // 0x7f000000 = 0x80eda02f. inactiveColor becomes light grey for cells that do not
                // apply in the full layout.
                if (disabled) {
                    inactiveColor = 0xffe0e0e0;
                    holder.timeText.setTextColor(0xffb0b0b0);
                    holder.timeText.setBackgroundColor(0xffe0e0e0);
                    for (int i = 1; i <= 8; ++i)
                        stageColors[i] = stageColors[i] - 0x7f000000;
                }

                // Runs after the fading step, so a disabled slot's single cell copies an already
                // faded colour.
                if (!showAllStages) {
                    holder.stageTexts[0].setText(slot.label);
                    // slot.type is one above the index of the colour it takes: stage 2 uses
                    // stageColors[1], stage 9 uses stageColors[8]. Stage 1, or any value outside
                    // 2-9, leaves index 0 at 0, which is a fully transparent background.
                    if (slot.type == 2) {
                        stageColors[0] = stageColors[1];
                    }
                    else if (slot.type == 3) {
                        stageColors[0] = stageColors[2];
                    }
                    else if (slot.type == 4) {
                        stageColors[0] = stageColors[3];
                    }
                    else if (slot.type == 5) {
                        stageColors[0] = stageColors[4];
                    }
                    else if (slot.type == 6) {
                        stageColors[0] = stageColors[5];
                    }
                    else if (slot.type == 7) {
                        stageColors[0] = stageColors[6];
                    }
                    else if (slot.type == 8) {
                        stageColors[0] = stageColors[7];
                    }
                    else if (slot.type == 9) {
                        stageColors[0] = stageColors[8];
                    }
                }
                else {
                    for (int i = 1; i <= 8; ++i) {
                        // Cell i belongs to entry stage i + 1, the same offset as the single-cell
                        // mapping above. With exactStageMatch only that one cell stays numbered
                        // and coloured. Otherwise that cell and every higher one do. For example,
                        // slot.type 3 without exact match blanks cell 1 and numbers cells 2-8, while
                        // with exact match only cell 2 remains.
                        if ((zoneHelper.exactStageMatch && i + 1 != slot.type) || (!zoneHelper.exactStageMatch && i + 1 < slot.type)) {
                            stageColors[i] = inactiveColor;
                            holder.stageTexts[i].setText("");
                        } else {
                            holder.stageTexts[i].setText("" + i);
                        }
                    }
                }
                // Backgrounds are applied only after both branches have settled the colours, so
                // the fading and blanking above are reflected.
                if (!showAllStages) {
                    holder.stageTexts[0].setBackgroundColor(stageColors[0]);
                }
                else {
                    holder.stageTexts[1].setBackgroundColor(stageColors[1]);
                    holder.stageTexts[2].setBackgroundColor(stageColors[2]);
                    holder.stageTexts[3].setBackgroundColor(stageColors[3]);
                    holder.stageTexts[4].setBackgroundColor(stageColors[4]);
                    holder.stageTexts[5].setBackgroundColor(stageColors[5]);
                    holder.stageTexts[6].setBackgroundColor(stageColors[6]);
                    holder.stageTexts[7].setBackgroundColor(stageColors[7]);
                    holder.stageTexts[8].setBackgroundColor(stageColors[8]);
                }

                // A non-empty description shows as a separator above the row. The visibility is
                // reset in both cases because rows are recycled.
                if (slot.description.equals(""))
                    holder.dateSeparator.setVisibility(View.GONE);
                else {
                    holder.dateSeparator.setVisibility(View.VISIBLE);
                    holder.dateSeparator.setText(slot.description);
                }

                return row;
            }
        }
    }


    /**
     * Builds a send intent with subject and body and shows a chooser, so the user picks the mail
     * app each time.
     */
    private void sendEmail(String subject, String message) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("application/octet-stream");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@notifier.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        //Add app version to email text
        PackageManager manager = getPackageManager();
        // Stays "unknown" when the package lookup fails, and the mail is still sent.
        String versionName = "unknown";
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The body starts with the version line and a blank line, e.g. "App version: <name>\n\n"
        // followed by the given message, which may be empty.
        message = "App version: " + versionName + "\n\n" + message;
        email.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(email, "Send Mail"));
    }

    /**
     * Both dialogs use the tag "new_zone". easy picks the search dialog, otherwise the full zone
     * dialog opens.
     */
    private void showAddZoneDialog(boolean easy) {
        if (easy) {
            EasySearchDialogFragment dialog = new EasySearchDialogFragment();
            dialog.show(getSupportFragmentManager(), "new_zone");
        }
        else {
            NewZoneDialogFragment dialog2 = new NewZoneDialogFragment();
            dialog2.show(getSupportFragmentManager(), "new_zone");
        }
    }

    /**
     * Runs in onCreate before onResume saves the new version_code, so the stored code is still the
     * previous one. A stored code of 0 skips every step. Steps run in ascending order, so zones
     * from an old version pass through each applicable step in turn, each reading the zone's
     * "zone_<n>" preferences.
     */
    private void upgradeZoneData() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int prevVersion = preferences.getInt("version_code", 0);
        int numZones = preferences.getInt("num_zones", 0);
        // Below 49, every Steve Tshwete zone is set to zone 12.
        if (prevVersion > 0 && prevVersion < 49) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Steve Tshwete (Middelburg)")) {
                    zonePrefs.edit().putInt("zone", 12).commit();
                }
            }
        }
        // Drakenstein zones shift up by 7 and 10 becomes 11, e.g. 1 → 8, 3 → 10 → 11, 4 → 11. Zone
        // 0 is left alone.
        if (prevVersion > 0 && prevVersion < 51) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Drakenstein")) {
                    int zone = zonePrefs.getInt("zone", 0);
                    if (zone > 0) {
                        int newZone = zone + 7;
                        if (newZone == 10)
                            newZone = 11;
                        zonePrefs.edit().putInt("zone", newZone).commit();
                    }
                }
            }
        }
        if (prevVersion > 0 && prevVersion < 57) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Johannesburg (City Power)")) {
                    String zoneName = zonePrefs.getString("zone_name", "");
                    // Each row holds the exact old zone name, the new suffix and the new zone
                    // number.
                    Object[][] data = {
                            {"Berea - 2B", "1A", 1},
                            {"Berea North Of Hatfield Rd - 2B", "1A", 1},
                            {"Braam Park - 2B", "1A", 1},
                            {"Constitutional Hill - 2B", "1A", 1},
                            {"Craighall Park East Of Waterval - 2B", "1A", 1},
                            {"Hillbrow - 2B", "1A", 1},
                            {"Joubert Park North - 2B", "1A", 1},
                            {"Parktown - 2B", "1A", 1},
                            {"Parkwood East - 2B", "1A", 1},
                            {"Rosebank West - 2B", "1A", 1},
                            {"Upper Houghton - 2B", "1A", 1},
                            {"Parktown North - 2B", "1A", 1},
                            {"Glenhazel - 4A", "1B", 9},
                            {"Kensington - 4A", "4B", 12},
                            {"Kensington South - 4A", "4B", 12},
                            {"Sophiatown - 7A", "6B", 14},
                            {"Country View - 3A", "8B", 16},
                            {"Erand Gardens - 3A", "8B", 16},
                            {"Glen Acres Ext. 15 - 3A", "8B", 16},
                            {"Noordwyk - 3A", "8B", 16},
                            {"Noordwyk Ext. - 3A", "8B", 16},
                            {"Randjies Park - 3A", "8B", 16},
                            {"Sagewood Ext. 14 - 3A", "8B", 16},
                            {"Vorna Valley - 3A", "8B", 16},
                    };
                    for (Object[] row : data) {
                        if (zoneName.equals((String)row[0])) {
                            String tag = (String)row[1];
                            // Keeps the text up to and including " - " and appends the new suffix,
                            // e.g. "Berea - 2B" becomes "Berea - 1A". Every row name contains " -
                            // ", so indexOf finds it.
                            String zoneNameData = zoneName.substring(0, zoneName.indexOf(" - ") + 3) + tag;
                            zonePrefs.edit().putString("zone_name", zoneNameData).commit();
                            int zoneId = (Integer)row[2];
                            zonePrefs.edit().putInt("zone", zoneId).commit();
                            // Stops at the first matching row, and the name and zone were written
                            // as two separate commits.
                            break;
                        }
                    }
                }
            }
        }
        if (prevVersion > 0 && prevVersion < 61) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Johannesburg (City Power)")) {
                    String zoneName = zonePrefs.getString("zone_name", "");
                    // Zones were renamed by the step before, so a zone from below 57 is matched
                    // here by its new name. "Sophiatown - 7A" becomes "Sophiatown - 6B" with zone
                    // 14 there and then matches no row here. From versions 57 to 60 it becomes 2A,
                    // zone 2.
                    Object[][] data = {
                            {"Albertskroon - 6B", "2A", 2},
                            {"Albertsville - 7A", "2A", 2},
                            {"Albertville - 6B", "2A", 2},
                            {"Albertville Ext 1 - 6B", "3A", 3},
                            {"Allen Lakes - 4B", "5A", 5},
                            {"Allen Manor - 4B", "5A", 5},
                            {"Amalgam - 5B", "5A", 5},
                            {"Amalgam Ext - 5B", "5A", 5},
                            {"Aspen Hills - 4B", "5A", 5},
                            {"Bassonia - 4B", "5A", 5},
                            {"Bassonia Rock - 4B", "5A", 5},
                            {"Berario - 8B", "2A", 2},
                            {"Beverley Gardens - 8B", "6B", 14},
                            {"Blackheath - 8B", "2A", 2},
                            {"Blairgowrie - 8B", "6B", 14},
                            {"Bordeaux - 8B", "6B", 14},
                            {"Boskruin - 8B", "6B", 14},
                            {"Boskruin Ext - 8B", "6B", 14},
                            {"Bromhof - 8B", "6B", 14},
                            {"Bromhof Ext - 8B", "6B", 14},
                            {"Bush Hill Estate - 8B", "6B", 14},
                            {"Craighall - 8B", "2A", 2},
                            {"Craighall Park West of Waterval - 8B", "2A", 2},
                            {"Dunkeld West - 8B", "2A", 2},
                            {"Dunkeld West Ext 2 - 8B", "2A", 2},
                            {"Emmarentia & Ext - 8B", "2A", 2},
                            {"Fairlands - 8B", "2A", 2},
                            {"Ferndale - 8B", "6B", 14},
                            {"Ferndale Ext - 8B", "6B", 14},
                            {"Fontainbleau - 8B", "6B", 14},
                            {"Forestown - 8B", "2A", 2},
                            {"Garden City - 5B", "5A", 5},
                            {"Glenanda East of Glen Rd - 4B", "5A", 5},
                            {"Glenvista - 4B", "5A", 5},
                            {"Glenvista Ext - 4B", "5A", 5},
                            {"Golden Harvest - 8B", "6B", 14},
                            {"Greenside - 8B", "2A", 2},
                            {"Greenside East - 8B", "2A", 2},
                            {"Greymont - 6B", "2A", 2},
                            {"Hunters Hill - 3B", "8A", 8},
                            {"Hyde Park Ext 1 - 8B", "2A", 2},
                            {"Hyde Park Ext 11 - 8B", "2A", 2},
                            {"Kelland - 8B", "6B", 14},
                            {"Kibler Heights - 4B", "5A", 5},
                            {"KYA SAND EXT.101 - 3B", "8A", 8},
                            {"KYA SAND EXT.102 - 3B", "8A", 8},
                            {"Linden & Ext - 8B", "2A", 2},
                            {"Malanshof - 8B", "6B", 14},
                            {"Martindale - 7A", "2A", 2},
                            {"Martindale - 6B", "2A", 2},
                            {"Mayfair - 5B", "5A", 5},
                            {"Mayfair North - 5B", "5A", 5},
                            {"Mayfair West - 5B", "5A", 5},
                            {"Mayfield Park - 4B", "5A", 5},
                            {"Meredale - 4B", "5A", 5},
                            {"Milpark - 5B", "5A", 5},
                            {"Mondeor - 4B", "5A", 5},
                            {"Mondeor Ext - 4B", "5A", 5},
                            {"Mongomery Park - 8B", "2A", 2},
                            {"Moret - 8B", "6B", 14},
                            {"Mulbarton - 4B", "5A", 5},
                            {"Noordgesig - 5B", "5A", 5},
                            {"NORTH RIDING ESTATES - 3B", "8A", 8},
                            {"NORTH RIDING ESTATES EXT - 3B", "8A", 8},
                            {"Northcliff - 6B", "2A", 2},
                            {"Northcliff & Exts - 8B", "2A", 2},
                            {"NorthCliff Ext - 6B", "2A", 2},
                            {"Northcliff Ext 6 - 8B", "2A", 2},
                            {"NORTHGATE - 3B", "8A", 8},
                            {"Northgate Ext - 3B", "8A", 8},
                            {"Northgate Ext 4 - 3B", "8A", 8},
                            {"Northriding - 3B", "8A", 8},
                            {"Northriding AH - 3B", "8A", 8},
                            {"Northriding Ext - 3B", "8A", 8},
                            {"Northumberland - 3B", "8A", 8},
                            {"Northwold - 3B", "8A", 8},
                            {"Northwold Gardens - 3B", "8A", 8},
                            {"Northworld Ext - 3B", "8A", 8},
                            {"Oerder Park - 8B", "6B", 14},
                            {"Parkhurst - 8B", "2A", 2},
                            {"Parktown North (West) - 8B", "2A", 2},
                            {"Parkview - 8B", "2A", 2},
                            {"Patlynn AH - 4B", "5A", 5},
                            {"Pennyville - 5B", "5A", 5},
                            {"President Ridge - 8B", "6B", 14},
                            {"Rand Park - 8B", "6B", 14},
                            {"Rand Park Ridge - 8B", "6B", 14},
                            {"Ris Park AH - 4B", "5A", 5},
                            {"Risidale - 8B", "2A", 2},
                            {"Ruiterhof - 8B", "6B", 14},
                            {"Sabc - 5B", "5A", 5},
                            {"Salisbury Claims - 5B", "5A", 5},
                            {"Selby - 5B", "5A", 5},
                            {"Selby Ext - 5B", "5A", 5},
                            {"Selby South - 5B", "5A", 5},
                            {"Sharonlea - 3B", "8A", 8},
                            {"SonneGlans Ext 17 - 8B", "6B", 14},
                            {"Sophiatown - 7A", "2A", 2},
                            {"South Gate - 4B", "5A", 5},
                            {"Strydom Park - 8B", "6B", 14},
                            {"Strydom Park Ext - 8B", "6B", 14},
                            {"Suideroord - 4B", "5A", 5},
                            {"Triomf - 7A", "2A", 2},
                            {"Triomf/Sophiatown - 6B", "2A", 2},
                            {"TSHEPISONG - 3B", "5A", 5},
                            {"TSHEPISONG EXT - 3B", "5A", 5},
                            {"Victory Park & Ext - 8B", "2A", 2},
                            {"Victory Park 8 & 11 - 8B", "2A", 2},
                            {"Victory Park Ext 1 - 8B", "2A", 2},
                            {"Victory Park Ext 2 - 8B", "2A", 2},
                            {"Vrededorp - 5B", "5A", 5},
                            {"Vredepark - 5B", "5A", 5},
                            {"Westcliff - 8B", "2A", 2},
                            {"Windsor Glen - 8B", "6B", 14},
                    };
                    for (Object[] row : data) {
                        if (zoneName.equals((String)row[0])) {
                            String tag = (String)row[1];
                            String zoneNameData = zoneName.substring(0, zoneName.indexOf(" - ") + 3) + tag;
                            zonePrefs.edit().putString("zone_name", zoneNameData).commit();
                            int zoneId = (Integer)row[2];
                            zonePrefs.edit().putInt("zone", zoneId).commit();
                            break;
                        }
                    }
                } else if (city.equals("Tlokwe")) {
                    String zoneName = zonePrefs.getString("zone_name", "");
                    // The same rename rule for the listed Tlokwe names, e.g. "Vryburg - 8A"
                    // becomes "Vryburg - 2B" with zone 10.
                    Object[][] data = {
                            {"Jouberton (Tsepong) - 5A", "4B", 12},
                            {"Westernaria Munic - 5A", "3B", 11},
                            {"Vryburg - 8A", "2B", 10},
                            {"Wolmaransstad Munic - 8A", "6A", 6},
                            {"Wolmaranstad Munic - 8A", "6A", 6},
                            {"Delareyville - 8A", "2B", 10},
                    };
                    for (Object[] row : data) {
                        if (zoneName.equals((String)row[0])) {
                            String tag = (String)row[1];
                            String zoneNameData = zoneName.substring(0, zoneName.indexOf(" - ") + 3) + tag;
                            zonePrefs.edit().putString("zone_name", zoneNameData).commit();
                            int zoneId = (Integer)row[2];
                            zonePrefs.edit().putInt("zone", zoneId).commit();
                            break;
                        }
                    }
                }
            }
        }
        // Only for versions 53 to 60. Zones 4 to 7 move down 3, zones 2 and 3 become 5 and 6, and
        // zone 1 becomes 7. Values outside 1 to 7 are untouched.
        if (prevVersion >= 53 && prevVersion < 61) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("uMhlathuze")) {
                    int zoneId = zonePrefs.getInt("zone", 0);
                    if (zoneId >= 1 && zoneId <= 7) {
                        int newZone = zoneId;
                        if (zoneId >= 4)
                            newZone = zoneId - 3;
                        else if (zoneId >= 2)
                            newZone = 3 + zoneId;
                        else if (zoneId == 1)
                            newZone = 7;
                        zonePrefs.edit().putInt("zone", newZone).commit();
                    }
                }
            }
        }
        if (prevVersion > 0 && prevVersion < 63) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Tzaneen")) {
                    String zoneName = zonePrefs.getString("zone_name", "");
                    Object[][] data = {
                            {"Georges Valley - Block 12", "Block 1", 1},
                            {"Haenertsburg - Block 12", "Block 1", 1},
                            {"Magoebaskloof - Block 12", "Block 2", 2},
                            {"Politsi - Block 12", "Block 2", 2},
                            {"Lushof North - Block 12", "Block 3", 3},
                            {"Campsies Glen - Block 12", "Block 2", 2},
                            {"Ledzee - Block 12", "Block 1", 1},
                            {"Broederstoom Drift - Block 12", "Block 3", 3},
                            {"Mieleiekloof - Block 12", "Block 3", 3},
                            {"Agatha (Blacknoll area) - Block 12", "Block 1", 1},
                            {"Deerpark - Block 12", "Block 3", 3},
                            {"Doornhoek - Block 12", "Block 3", 3},
                            {"Yamorna - Block 12", "Block 1", 1},
                            {"Lushof South - Block 12", "Block 9", 9},
                            {"California - Block 12", "Block 5", 5},
                            {"Taganashoek - Block 12", "Block 5", 5},
                            {"Letsitele Valley - Block 12", "Block 5", 5},
                            {"Nkowankowa - Block 12", "Block 5", 5},
                            {"Lenenye - Block 12", "Block 5", 5},
                            {"Agatha Top Section (Feeding from Coach House side) - Block 12", "Block 5", 5},
                            {"Giyani Road - Block 12", "Block 6", 6},
                            {"Eiland Road - Block 12", "Block 6", 6},
                            {"Letaba Estates - Block 12", "Block 8", 8},
                            {"Rainbow - Block 12", "Block 6", 6},
                            {"Tzangeni - Block 12", "Block 9", 9},
                            {"Letsitele Town and area - Block 12", "Block 8", 8},
                    };
                    // Tzaneen zones whose name is not in the table are removed.
                    boolean removeZone = false;
                    boolean found = false;
                    for (Object[] row : data) {
                        if (zoneName.equals((String)row[0])) {
                            String tag = (String)row[1];
                            String zoneNameData = zoneName.substring(0, zoneName.indexOf(" - ") + 3) + tag;
                            zonePrefs.edit().putString("zone_name", zoneNameData).commit();
                            int zoneId = (Integer)row[2];
                            zonePrefs.edit().putInt("zone", zoneId).commit();
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        removeZone = true;
                    if (removeZone) {
                        // i is stepped back so slot i is read again, and the local count shrinks
                        // to match the count passed to removeZones. Later steps use the reduced
                        // count.
                        ZoneRemover.removeZones(this, i, numZones);
                        --numZones;
                        --i;
                    }
                }
            }
        }
        if (prevVersion > 0 && prevVersion < 65) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Mogale City")) {
                    String zoneName = zonePrefs.getString("zone_name", "");
                    // Renames names ending "- 2A" to "- 8B". replace changes every occurrence in
                    // the name, not only the ending.
                    if (zoneName.endsWith("- 2A")) {
                        String newName = zoneName.replace("- 2A", "- 8B");
                        zonePrefs.edit().putString("zone_name", newName).commit();
                    }
                }
            }
        }
        // From here most steps only warn. Any zone of the city sets the flag, and each step shows
        // at most one dialog, so several dialogs can stack on one launch.
        if (prevVersion > 0 && prevVersion < 77) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("eThekwini (Durban)")) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("The zone allocations for some of the suburbs in eThekwini have changed.  Please re-add your suburb to make sure you have the correct schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        if (prevVersion > 0 && prevVersion < 81) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Western Cape (Eskom)")) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("Several schedules for Western Cape municipalities have been changed.  Please re-add your area to get the correct schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        if (prevVersion > 0 && prevVersion < 83) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Tshwane")) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("The zone allocations for most suburbs in Tshwane have changed.  Please re-add your suburb to get the new schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        if (prevVersion > 0 && prevVersion < 88) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("uMhlathuze")) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("The zone allocations for some suburbs in uMhlathuze have changed.  Please re-add your suburbs to get the new schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        // Triggered by any zone chosen by suburb, i.e. a suburb_id other than -1, whatever its
        // city.
        if (prevVersion > 0 && prevVersion < 90) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                int suburbId = zonePrefs.getInt("suburb_id", -1);
                if (suburbId != -1) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("Several schedules for Eskom supplied suburbs have been changed.  Please re-add your suburbs to get the correct schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        if (prevVersion > 0 && prevVersion < 89) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Johannesburg (City Power)")) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("The zone allocations for some of the suburbs for Johannesburg have changed.  Please re-add your suburbs to make sure you have the correct schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        if (prevVersion > 0 && prevVersion < 89) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Lesedi")) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("The load shedding schedules for Lesedi have changed.  Please re-add your suburbs to make sure you have the correct schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        if (prevVersion > 0 && prevVersion < 89) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Mbombela")) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("The load shedding schedules for Mbombela have changed.  Please re-add your suburbs to make sure you have the correct schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        if (prevVersion > 0 && prevVersion < 89) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Msukaligwa")) {
                    showMessage = true;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("The load shedding schedules for Msukaligwa have changed.  Please re-add your areas to make sure you have the correct schedules.  Search for Ermelo, Camcoll, Estancia or Usuthu West.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
        if (prevVersion > 0 && prevVersion < 89) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Midstream Estate")) {
                    String zoneName = zonePrefs.getString("zone_name", "");
                    // Replaces "B4" with "8B" anywhere in the zone name.
                    if (zoneName.contains("B4")) {
                        String newZoneName = zoneName.replace("B4", "8B");
                        zonePrefs.edit().putString("zone_name", newZoneName).commit();
                    }
                }
            }
        }
        if (prevVersion > 0 && prevVersion < 89) {
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Midvaal")) {
                    String zoneName = zonePrefs.getString("zone_name", "");
                    // Replaces "8A" with "Block 8" anywhere in the zone name.
                    if (zoneName.contains("8A")) {
                        String newZoneName = zoneName.replace("8A", "Block 8");
                        zonePrefs.edit().putString("zone_name", newZoneName).commit();
                    }
                }
            }
        }
        // Every Polokwane zone is removed, stepping i back as in the Tzaneen step, and one message
        // then asks the user to re-add areas.
        if (prevVersion > 0 && prevVersion < 92) {
            boolean showMessage = false;
            for (int i = 1; i <= numZones; ++i) {
                String prefsName = "zone_" + i;
                SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
                String city = zonePrefs.getString("city_name", "");
                if (city.equals("Polokwane")) {
                    showMessage = true;
                    ZoneRemover.removeZones(this, i, numZones);
                    --numZones;
                    --i;
                }
            }
            if (showMessage) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Schedule changes")
                        .setIcon(R.drawable.ic_warning)
                        .setMessage("The load shedding schedules and areas for Polokwane have changed.  Please re-add your areas to make sure you have the correct schedules.")
                        .setInverseBackgroundForced(true)
                        .setCancelable(true)
                        .create().show();
            }
        }
    }

    /**
     * Loads the zone in the slot one past the current count. zoneCount is raised first so it
     * equals that 1-based slot. The zone is appended to zones before the tab title is read,
     * because getPageTitle(zoneCount - 1) reads it. The new tab is then selected, and a short toast
     * names the zone.
     */
    @Override
    public void refreshSchedule() {
        zoneCount++;
        Zone zone = ZoneStorage.loadZone(this, zoneCount);
        zones.add(zone);
        // Must follow the zoneCount increment so getCount already includes the new page.
        pagerAdapter.notifyDataSetChanged();
        // A page kept for this slot since zones were deleted takes the new zone and its times.
        ScheduleFragment fragment = pagerAdapter.getFragment(zoneCount - 1);
        if (fragment != null) {
            fragment.zone = zone;
            fragment.loadZoneTimes();
        }
        // The tab title comes from zones, which was appended above.
        actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(zoneCount - 1)).setTabListener(this));
        androidx.appcompat.app.ActionBar.Tab tab = actionBar.getTabAt(zoneCount - 1);
        if (tab != null) {
            actionBar.selectTab(tab);
        }
        Toast.makeText(this, zone.zoneName + " added", Toast.LENGTH_SHORT).show();
        // These two cities get an extra notice. Close only dismisses it.
        if (zone.cityName.equals("Mkhondo") || zone.cityName.equals("//Khara Hais")) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Experimental schedules")
                    .setMessage("The schedules for " + zone.cityName + " are experimental, based on reports from residents.  Please report all schedule errors, as well as correct schedules, to the developer, via the menu option.")
                    .setInverseBackgroundForced(true)
                    .setCancelable(true)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Offers three choices after a failed search: close, reopen the full zone dialog, or mail the
     * developer.
     */
    @Override
    public void onNewZoneCancelled() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Can't find your area?")
                .setMessage("If you have searched both the Eskom and the Municipality areas, and can't find your area, please contact the developer for assistance.")
                .setInverseBackgroundForced(true)
                .setCancelable(true)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton("Advanced search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAddZoneDialog(false);
                    }
                })
                .setPositiveButton("Contact developer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BaseApp app = (BaseApp) getApplication();
                        // Areas the app recorded from earlier searches. With none, the user is
                        // pointed to the easy search before any mail is drafted.
                        Set<String> history = app.getWatchedAreas();
                        if (history.size() == 0) {
                            dialog.dismiss();
                            new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                                    .setTitle("First search for suburbs")
                                    .setMessage("You haven't tried an Easy Suburb Search yet.  First try searching for your suburb before contacting the developer.")
                                    .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            EasySearchDialogFragment dialog2 = new EasySearchDialogFragment();
                                            dialog2.show(getSupportFragmentManager(), "search_suburbs");
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                                    .setInverseBackgroundForced(true)
                                    .setCancelable(true)
                                    .create().show();
                        } else {
                            // Lists each history entry on its own line in the set's iteration
                            // order, then appends an empty template for the user to fill in.
                            String message = "Search history:\n";
                            Iterator iterator = history.iterator();
                            while (iterator.hasNext() == true) {
                                String item = (String) iterator.next();
                                message += item + "\n";
                            }
                            message += "\nDetails of missing area:\n\nSuburb: \nMunicipality: \nProvince: \nRequest: \n";
                            sendEmail("Load Shedding Notifier - Can't find area", message);
                        }
                    }
                })
                .show();
    }

    /**
     * Handles two actions. STATUS_CHANGED updates stage, errors, grid range and images, then
     * re-binds pages. SCHEDULE_CHANGED reloads the pages of one suburb.
     */
    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("STATUS_CHANGED")) {
                // A missing STAGE_NUMBER extra gives -1. eskomStatus is static and read by every
                // ScheduleAdapter in getView, so updating it and then calling refresh on each
                // page re-binds all visible rows with the new stage.
                stage = intent.getIntExtra("STAGE_NUMBER", -1);
                eskomStatus.stage = stage;

                // Missing error extras count as no error.
                eskomStatus.connectionError = intent.getBooleanExtra("CONNECTION_ERROR", false);
                eskomStatus.responseError = intent.getBooleanExtra("RESPONSE_ERROR", false);

                if (statusText != null) {
                    statusText.setText("Current Eskom Status\n" + eskomStatus.toString());
                    statusText.setBackgroundColor(eskomStatus.getColor());
                }
                if (gridStatus != null) {
                    // When GRID_STATUS is absent the previous range is kept.
                    String s = intent.getStringExtra("GRID_STATUS");
                    if (s != null)
                        gridStatus.parseRange(s);
                    // rangeStart 1 to 4 pick matching bar images, and any other value shows the
                    // unknown image.
                    if (barsImage != null) {
                        // bar image matching the grid status level
                        if (gridStatus.rangeStart == 1)
                            barsImage.setImageResource(R.drawable.bars_1);
                        else if (gridStatus.rangeStart == 2)
                            barsImage.setImageResource(R.drawable.bars_2);
                        else if (gridStatus.rangeStart == 3)
                            barsImage.setImageResource(R.drawable.bars_3);
                        else if (gridStatus.rangeStart == 4)
                            barsImage.setImageResource(R.drawable.bars_4);
                        else
                            barsImage.setImageResource(R.drawable.bars_unknown);
                    }
                }
                // Re-binding is enough here because only the shared status changed, not the
                // schedules.
                if (pagerAdapter != null) {
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        ScheduleFragment fragment = pagerAdapter.getFragment(i);
                        if (fragment != null)
                            fragment.refresh();
                    }
                }
            }
            else if (intent.getAction().equals("SCHEDULE_CHANGED")) {
                // A missing SUBURB_ID gives 0. Only pages whose zone has that suburbId are
                // rebuilt, through loadZoneTimes so the new schedule is loaded.
                int suburbId = intent.getIntExtra("SUBURB_ID", 0);
                Log.d("schedules", "Updated schedules for suburb " + suburbId);
                pagerAdapter.notifyDataSetChanged();
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    ScheduleFragment fragment = pagerAdapter.getFragment(i);
                    if (fragment != null && fragment.zone.suburbId == suburbId) {
                        fragment.loadZoneTimes();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the prompt is shown, and its buttons then finish the back action
     * themselves. It is never shown after a rating or a permanent decline. It needs 21 days since
     * first run and 10 since the last request. E.g. first run on day 0: a back press on day 25
     * prompts, day 30 does not, day 35 prompts again.
     */
    private boolean showRatingPrompt() {
        if (preferences.getBoolean("rated_app", false) == true)
            return false;
        if (preferences.getBoolean("declined_rating", false) == true)
            return false;
        long firstRun = preferences.getLong("first_run", 0);
        // With no first_run stored, this call stores it and starts the 21-day wait. onCreate
        // normally stores it already on the first run.
        if (firstRun == 0) {
            preferences.edit().putLong("first_run", Calendar.getInstance().getTimeInMillis()).commit();
            return false;
        }

        Calendar now = Calendar.getInstance();
        Calendar earliestPrompt = Calendar.getInstance();
        earliestPrompt.setTimeInMillis(firstRun);
        earliestPrompt.add(Calendar.DAY_OF_YEAR, 21);
        if (!now.before(earliestPrompt)) {
            long lastRequest = preferences.getLong("last_rate_request", 0);
            if (lastRequest != 0) {
                earliestPrompt = Calendar.getInstance();
                earliestPrompt.setTimeInMillis(lastRequest);
                earliestPrompt.add(Calendar.DAY_OF_YEAR, 10);
                if (now.before(earliestPrompt))
                    return false;
            }
        }
        else {
            return false;
        }

        // The request time is stored before the dialog shows, so declining without ticking the box
        // still waits 10 days.
        preferences.edit().putLong("last_rate_request", Calendar.getInstance().getTimeInMillis()).commit();

        View frameView = View.inflate(this, R.layout.frame_layout_rate, null);
        final CheckBox dontShowAgain = (CheckBox) frameView.findViewById(R.id.check_dont_show_again);
        dontShowAgain.setChecked(false);
        dontShowAgain.setText("Don't ask me again");

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Rate 5 stars");
        builder.setMessage("If you like this app or find it useful please help promote it by giving it a 5 star rating and a positive review")
                .setView(frameView)
                .setCancelable(false)
                .setPositiveButton("Rate 5 stars",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Marked as rated before the store opens, so the prompt stops even
                                // if the store cannot be reached.
                                preferences.edit().putBoolean("rated_app", true).commit();

                                Toast.makeText(MainActivity.this,
                                        "Switching to Play Store",
                                        Toast.LENGTH_LONG).show();
                                Toast.makeText(MainActivity.this,
                                        "Please select your rating below",
                                        Toast.LENGTH_LONG).show();
                                Uri uri = Uri.parse("market://details?id="
                                        + getApplication().getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                        uri);
                                // Tries the market: URI first and falls back to the web page when
                                // no app handles it.
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id="
                                                    + getApplication()
                                                    .getPackageName())));
                                }
                                // Calls the framework back action directly, finishing the
                                // intercepted back press without re-entering this class's
                                // onBackPressed.
                                MainActivity.super.onBackPressed();
                            }
                        })
                .setNegativeButton("No thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Declines permanently only with the box ticked. Otherwise the
                                // 10-day wait applies.
                                if (dontShowAgain.isChecked() == true) {
                                    preferences.edit().putBoolean("declined_rating", true).commit();
                                }
                                dialog.cancel();
                                MainActivity.super.onBackPressed();
                            }
                        }).show();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The back press is consumed when the prompt appears, and the prompt's buttons complete
        // it.
        if (!showRatingPrompt()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // upgradeZoneData runs before the layout is set, and statusReceiver is created here so
        // onStart can register it.
        super.onCreate(savedInstanceState);
        com.google.android.gms.ads.MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        upgradeZoneData();
        statusReceiver = new StatusReceiver();
        setContentView(R.layout.activity_main);
        statusText = (TextView)findViewById(R.id.text_status);
        newsText = (TextView)findViewById(R.id.text_news);
        newsText.setVisibility(View.GONE);
        barsImage = (ImageView)findViewById(R.id.img_bars);
        barsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridStatusDialog dialog = new GridStatusDialog();
                dialog.show(getSupportFragmentManager(), "grid_status_key");
            }
        });
        ImageView twitter = (ImageView)findViewById(R.id.img_twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, TwitterActivity.class);
                startActivity(intent);
            }
        });

        // Tabs mode needs an action bar. getSupportActionBar may return null, hence the check
        // here.
        actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_TABS);
        pagerAdapter = new ZonePagerAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_main);

        // Banner ads appear only when alerts are disabled. While the banner counts as hidden
        // (see isAdHidden) the view is not added, and scheduleRefresh runs instead.
        if (!FeatureFlags.isAlertsEnabled()) {
            adBanner = new BannerAdManager(this, adUnitId);
            adBanner.setHourRange(0, 0);
            adBanner.getAdView().setId(androidx.core.view.ViewCompat.generateViewId());
            if (!adBanner.isAdHidden(this))
                layout.addView(adBanner.getAdView());
            else
                adBanner.scheduleRefresh(this);
        }

        // Swiping selects the matching tab, and onTabSelected moves the pager to a chosen tab,
        // keeping both in step.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 when no status has been saved yet, and eskomStatus starts from that value.
        stage = preferences.getInt("last_status", -1);
        eskomStatus.setStage(stage);
        if (statusText != null) {
            statusText.setText("Current Eskom Status\n" + eskomStatus.toString());
            statusText.setBackgroundColor(eskomStatus.getColor());
        }
        // On the very first run first_run is also stamped, which starts the rating prompt's 21-day
        // wait.
        int runs = preferences.getInt("run_count", 0);
        if (runs == 0)
            preferences.edit().putLong("first_run", System.currentTimeMillis()).commit();
        preferences.edit().putInt("run_count", runs + 1).commit();
        // Only a first value. onResume reads it again and rebuilds the zones.
        zoneCount = preferences.getInt("num_zones", 0);

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onTabSelected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction fragmentTransaction) {
        // Tab positions match page positions because both are built from the same zone list.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adBanner != null)
            adBanner.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so the next onResume reads its ZONE_ID and notificationType extras
        // rather than the old ones.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent_pref = new Intent(this, SettingsActivity.class);
            startActivity(intent_pref);
            return true;
        }
        if (id == R.id.action_add_zone) {
            showAddZoneDialog(true);
            return true;
        }
        if (id == R.id.action_edit_zones) {
            Intent intent_pref = new Intent(this, ZoneListActivity.class);
            startActivity(intent_pref);
            return true;
        }
        if (id == R.id.action_refresh) {
            Toast.makeText(getApplicationContext(), "Refreshing status", Toast.LENGTH_SHORT).show();
            // Also called on every onResume. This menu item only adds a toast.
            BackendRestartJob.scheduleRestart();
            return true;
        }
        if (id == R.id.action_share) {
            // Any failure while sharing is ignored and the item still counts as handled.
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme Load Shedding Notifier");
                shareBody = "Have a look at this app that I have been using.  It notifies you of load shedding that will take place and has schedules for most of South Africa.  If your area isn't included you can contact the developer to get it added.\n";
                shareBody += "https://play.google.com/store/apps/details?id=com.dallezo.loadsheddingnotifier \n\n";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "choose one"));
            }
            catch (Exception e) {
            }
            return true;
        }
        if (id == R.id.action_email_developer) {
            sendEmail("Load Shedding Notifier", "");
            return true;
        }
        if (id == R.id.action_report_schedule_errors) {
            String message = "Please give a detailed description of the error in the schedules:\n\n";
            message += "Suburb: \n";
            message += "Province: \n";
            message += "Details: \n";
            sendEmail("Load Shedding Notifier - Schedule errors", message);
            return true;
        }
        if (id == R.id.action_help) {
            Intent intent_help = new Intent(this, HelpActivity.class);
            intent_help.putExtra("asset", "help.html");
            startActivity(intent_help);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adBanner != null)
            adBanner.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for a backend restart each time the screen returns to the foreground.
        BackendRestartJob.scheduleRestart();
        dialogs.clear();
        if (adBanner != null)
            adBanner.resumeAd();
        // The count and list are refreshed together so getCount and getPageTitle agree. Zone i
        // goes to zones index i - 1.
        zoneCount = preferences.getInt("num_zones", 0);
        zones.clear();
        for (int i = 1; i <= zoneCount; ++i) {
            Zone zone = ZoneStorage.loadZone(this, i);
            zones.add(zone);
        }
        pagerAdapter.notifyDataSetChanged();
        // Tabs are rebuilt from scratch so they match zones after edits made elsewhere.
        actionBar.removeAllTabs();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
        }

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // ZONE_ID defaults to 0. The tab is selected only when the value does not exceed
            // actionBar.getTabCount(), and failures are logged rather than thrown.
            int zoneNumber = intent.getIntExtra("ZONE_ID", 0);
            if (zoneNumber <= actionBar.getTabCount()) {
                try {
                    actionBar.setSelectedNavigationItem(zoneNumber);
                }
                catch (Exception e) {
                    Log.e("error", "Exception while setting selected navigation tag", e);
                }
            }

            String notificationType = intent.getStringExtra("notificationType");
            if (notificationType != null && notificationType.equals("twitter")) {
                Intent twitterIntent = new Intent(this, TwitterActivity.class);
                startActivity(twitterIntent);
                intent.removeExtra("notificationType");  // once: coming back from it must not open it again
            }
        }

        // Saving the new version_code also stops upgradeZoneData's steps on later launches. Either
        // path opens the easy search and a notice when no zones exist.
        if (showChangelog) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                int versionCode = info.versionCode;
                int prevVersion = preferences.getInt("version_code", 0);
                if (prevVersion < versionCode) {
                    preferences.edit().putInt("version_code", versionCode).commit();

                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
                    View promptView = layoutInflaterAndroid.inflate(R.layout.changelog_view, null);

                    androidx.appcompat.app.AlertDialog changelogDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle("What's New")
                            .setIcon(android.R.drawable.ic_menu_info_details)
                            .setView(promptView)
                            .setInverseBackgroundForced(true)
                            .setCancelable(true)
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    // The add-zone prompt waits until the changelog is dismissed, so the two
                    // dialogs do not open at once.
                    changelogDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (zoneCount == 0) {
                                showAddZoneDialog(true);
                                NoticeDialogFragment noticeDialog = new NoticeDialogFragment();
                                noticeDialog.show(getSupportFragmentManager(), "notice");
                            }
                        }
                    });
                    changelogDialog.show();
                }
                else {
                    if (zoneCount == 0) {
                        showAddZoneDialog(true);
                        NoticeDialogFragment dialog = new NoticeDialogFragment();
                        dialog.show(getSupportFragmentManager(), "notice");
                    }
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Cleared even when the version lookup fails, so the check is not retried in this
        // instance.
        showChangelog = false;

        // Re-binds existing pages against the latest status. Pages not yet created are skipped.
        try {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                ScheduleFragment fragment = pagerAdapter.getFragment(i);
                if (fragment != null)
                    fragment.refresh();
            }
        }
        catch (Exception e) {
            Log.e("error", "Exception while refreshing fragments", e);
        }
    }

    @Override
    protected void onStart() {
        // Listens for the two actions StatusReceiver handles. On API 33 and above it is registered
        // as not exported, so other apps' broadcasts are not delivered to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("STATUS_CHANGED");
        filter.addAction("SCHEDULE_CHANGED");
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(statusReceiver, filter);

        // Cancels every update job with this tag, then schedules one per suburb zone. The int
        // returned by scheduleUpdate is stored under the suburb id in decimal, e.g. suburb 42
        // under key "42".
        com.evernote.android.job.JobManager.create(this).cancelAllForTag("UPDATE_SCHEDULE_TAG");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int numZones = preferences.getInt("num_zones", 0);
        for (int i = 1; i <= numZones; ++i) {
            String prefsName = "zone_" + i;
            SharedPreferences zonePrefs = getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
            int suburbId = zonePrefs.getInt("suburb_id", -1);
            // Only zones chosen by suburb get a schedule update job.
            if (suburbId >= 0) {
                String zoneName = zonePrefs.getString("zone_name", "");
                String zoneProvince = zonePrefs.getString("zone_province", "");
                String zoneCity = zonePrefs.getString("city_name", "");
                Zone2 newZone = new Zone2(zoneName, zoneCity, zoneProvince, suburbId, 1);
                getSharedPreferences("schedule_updaters", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit().putInt(String.format("%d", suburbId), ScheduleUpdateJob.scheduleUpdate(newZone)).commit();
            }
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart.
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Dialogs collected here are dismissed together by dismissDialogs. onResume empties the
     * list without dismissing them.
     */
    @Override
    public void registerDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    @Override
    public void onTabUnselected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void addZone(com.dallezo.loadsheddingnotifier.Zone suburb) {
        // Starts a fresh zone each time, discarding any quiet times gathered for an earlier one.
        currentZone = new Zone();
        currentZone.suburb = suburb;
    }

    @Override
    public void addQuietTime(Zone.QuietTime time) {
        // Appends to the shared zone and refreshes the open "edit_zone" dialog, if there is one,
        // so it shows the new time.
        currentZone.quietTimes.add(time);
        ZoneEditDialog dialog = (ZoneEditDialog)getSupportFragmentManager().findFragmentByTag("edit_zone");
        if (dialog != null) {
            dialog.updateZoneFields();
        }
    }

    @Override
    public void updateQuietTime(int position, Zone.QuietTime time) {
        // position must be a valid index into quietTimes, otherwise List.set throws.
        currentZone.quietTimes.set(position, time);
        ZoneEditDialog dialog = (ZoneEditDialog)getSupportFragmentManager().findFragmentByTag("edit_zone");
        if (dialog != null) {
            dialog.updateZoneFields();
        }
    }

    @Override
    public void reloadZone(int zoneId) {
    }

    @Override
    public void dismissDialogs() {
        // Dismisses each dialog but leaves the list as it is.
        for (Dialog dialog : dialogs)
            dialog.dismiss();
    }

    /**
     * Returns the whole zone, which the edit and quiet-time dialogs change in place.
     */
    @Override
    public Zone getCurrentZone() {
        return currentZone;
    }
}
