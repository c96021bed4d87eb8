/*
 * Backs a suburb search dropdown. Once the typed text reaches three characters, the filter loads
 * candidate suburbs from bundled raw text resources, ranks them against the whole query and
 * publishes them into the list the views read. loadSuburbs fills suburbs on the filter's worker
 * thread, narrowed by the first three characters, and runs again only when those characters
 * change, which lastPrefix tracks. performFiltering keeps the suburbs that contain every query
 * word and puts those starting with a word first. publishResults copies them into filtered,
 * appends a hint row and updates the shared progress bar and status text, while getCount, getItem
 * and getView all read filtered.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Count, items and views all come from filtered, not from the base class's own item list, and
 * getView inflates the same row layout passed to super.
 */
public class SuburbSearchAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Candidates from the last loadSuburbs call, already narrowed by a three-character prefix and
     * sorted; performFiltering scans this list rather than the full data set.
     */
    ArrayList<Zone> suburbs = new ArrayList<>();
    /**
     * Last constraint passed to startFiltering; publishResults updates the status views only when
     * its constraint equals this, so an older pass that finishes late leaves them alone.
     */
    String query = "";
    /**
     * With defaultBackground, records the background of the first inflated row before any colour
     * is applied, so getView can put it back on recycled rows that were painted earlier.
     */
    private Boolean firstView = true;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Prefix that produced the current suburbs list; because it starts empty, the first
     * three-character query always triggers a load.
     */
    private String lastPrefix = "";
    private Drawable defaultBackground;

    /**
     * This is the main constructor
     * @param context - The Activity using the adapter
     */
    public SuburbSearchAdapter(Context context, ProgressBar progressBar, TextView statusText){
        super(context, R.layout.simple_dropdown_item_2line);
        this.context = context;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    /**
     * Uses setBackground on API 16 and above and setBackgroundDrawable below that, so the saved
     * Drawable can be restored on either.
     */
    private void setBackgroundCompat(View v, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            v.setBackground(d);
        else
            v.setBackgroundDrawable(d);
    }

    /**
     * Loads suburb data from data files.
     * @param query Only suburbs whose name, municipality or region contains the query will be loaded.
     * The Eskom municipality list is always loaded in full.
     */
    private void loadSuburbs(String query){
        // Clearing first makes each call replace the candidate list rather than extend it.
        suburbs.clear();
        int i = 0;
        // Each row pairs a suburb-name resource with an area resource, and row i belongs with
        // municipalities[i] and regions[i]; the three arrays must keep the same length and order,
        // or the loop throws ArrayIndexOutOfBoundsException or labels suburbs wrongly. Several
        // rows share one area file.
        int[][] sources = new int[][] {
                {R.raw.buffalo_city_suburbs,            R.raw.buffalo_city_areas},
                {R.raw.makana_suburbs,                  R.raw.makana_areas},
                {R.raw.pe_suburbs,                      R.raw.pe_areas},
                {R.raw.freestate_suburbs,               R.raw.freestate_areas},
                {R.raw.mangaung_suburbs,                R.raw.mangaung_areas},
                {R.raw.moqhaka_suburbs,                 R.raw.moqhaka_areas},
                {R.raw.emfuleni_suburbs,                R.raw.emfuleni_areas},
                {R.raw.ekurhuleni_stage_3_suburbs,      R.raw.ekurhuleni_stage_3_areas},
                {R.raw.alberton_suburbs,                R.raw.ekurhuleni_areas},
                {R.raw.benoni_suburbs,                  R.raw.ekurhuleni_areas},
                {R.raw.boksburg_suburbs,                R.raw.ekurhuleni_areas},
                {R.raw.brakpan_suburbs,                 R.raw.ekurhuleni_areas},
                {R.raw.edenvale_suburbs,                R.raw.ekurhuleni_areas},
                {R.raw.germiston_suburbs,               R.raw.ekurhuleni_areas},
                {R.raw.kemptonpark_suburbs,             R.raw.ekurhuleni_areas},
                {R.raw.springs_suburbs,                 R.raw.ekurhuleni_areas},
                {R.raw.tembisa_suburbs,                 R.raw.ekurhuleni_areas},
                {R.raw.joburg_city_power_suburbs,       R.raw.joburg_city_power_areas},
                {R.raw.lesedi_suburbs,                  R.raw.lesedi_areas},
                {R.raw.midstream_suburbs,               R.raw.midstream_areas},
                {R.raw.midvaal_suburbs,                 R.raw.midvaal_areas},
                {R.raw.mogale_suburbs,                  R.raw.mogale_areas},
                {R.raw.randfontein_suburbs,             R.raw.randfontein_areas},
                {R.raw.tshwane_suburbs,                 R.raw.tshwane_areas},
                {R.raw.abaqulusi_suburbs,               R.raw.abaqulusi_areas},
                {R.raw.ladysmith_suburbs,               R.raw.ladysmith_areas},
                {R.raw.ethekwini_suburbs,               R.raw.ethekwini_areas},
                {R.raw.kwadukuza_suburbs,               R.raw.kwadukuza_areas},
                {R.raw.msunduzi_suburbs,                R.raw.msunduzi_areas},
                {R.raw.umhlathuze_suburbs,              R.raw.umhlathuze_areas},
                {R.raw.bela_bela_suburbs,               R.raw.bela_bela_areas},
                {R.raw.broadlands_suburbs,              R.raw.broadlands_areas},
                {R.raw.lephalale_suburbs,               R.raw.lephalale_areas},
                {R.raw.makhado_suburbs,                 R.raw.makhado_areas},
                {R.raw.modimolle_suburbs,               R.raw.modimolle_areas},
                {R.raw.mogalakwena_suburbs,             R.raw.mogalakwena_areas},
                {R.raw.polokwane_suburbs,               R.raw.polokwane_areas},
                {R.raw.tzaneen_suburbs,                 R.raw.tzaneen_areas},
                {R.raw.emalahleni_suburbs,              R.raw.emalahleni_areas},
                {R.raw.govan_mbeki_suburbs,             R.raw.govan_mbeki_areas},
                {R.raw.kanyamazane_suburbs,             R.raw.kanyamazane_areas},
                {R.raw.mbombela_suburbs,                R.raw.mbombela_areas},
                {R.raw.mkhondo_suburbs,                 R.raw.mkhondo_areas},
                {R.raw.msukaligwa_suburbs,              R.raw.msukaligwa_areas},
                {R.raw.middelburg_suburbs,              R.raw.middelburg_areas},
                {R.raw.umjindi_suburbs,                 R.raw.umjindi_areas},
                {R.raw.rustenburg_suburbs,              R.raw.rustenburg_areas},
                {R.raw.tlokwe_suburbs,                  R.raw.tlokwe_areas},
                {R.raw.gamagara_suburbs,                R.raw.gamagara_areas},
                {R.raw.khara_hais_suburbs,              R.raw.khara_hais_areas},
                {R.raw.kuruman_suburbs,                 R.raw.kuruman_areas},
                {R.raw.kimberley_suburbs,               R.raw.kimberley_areas},
                {R.raw.cape_town_suburbs,               R.raw.cape_town_areas},
                {R.raw.drakenstein_suburbs,             R.raw.drakenstein_areas},
                {R.raw.western_cape_eskom_suburbs,      R.raw.western_cape_eskom_areas},
                {R.raw.amahlathi_suburbs,               R.raw.amahlathi_areas},
                {R.raw.blue_crane_route_suburbs,        R.raw.blue_crane_route_areas},
                {R.raw.king_sabata_dalindyebo_suburbs,  R.raw.king_sabata_dalindyebo_areas},
                {R.raw.dr_beyers_naude_suburbs,         R.raw.dr_beyers_naude_areas},
                {R.raw.elundini_suburbs,                R.raw.elundini_areas},
                {R.raw.emalahleni_ec_suburbs,           R.raw.emalahleni_ec_areas},
                {R.raw.enock_mgijima_suburbs,           R.raw.enock_mgijima_areas},
                {R.raw.george_suburbs,                  R.raw.george_areas},
                {R.raw.great_kei_suburbs,               R.raw.great_kei_areas},
                {R.raw.inxuba_yethemba_suburbs,         R.raw.inxuba_yethemba_areas}
        };
        String[] municipalities = {"Buffalo City", "Makana", "Nelson Mandela Bay", "Free State (Eskom)",
                "Mangaung (Bloemfontein)", "Moqhaka", "Emfuleni", "Ekurhuleni - Stage 3", "Ekurhuleni - Alberton/Thokoza - Stage 1",
                "Ekurhuleni - Benoni/Daveyton - Stage 1", "Ekurhuleni - Boksburg/Vosloorus - Stage 1",
                "Ekurhuleni - Brakpan/Kwa Thema - Stage 1", "Ekurhuleni - Edenvale/Bedfordview - Stage 1",
                "Ekurhuleni - Germiston/Palm Ridge - Stage 1", "Ekurhuleni - Kempton Park/Esselen Park - Stage 1",
                "Ekurhuleni - Springs/Nigel - Stage 1", "Ekurhuleni - Tembisa/Olifantsfontein - Stage 1",
                "Johannesburg (City Power)", "Lesedi", "Midstream Estate", "Midvaal", "Mogale City", "Randfontein",
                "Tshwane", "Abaqulusi", "Emnambithi (Ladysmith)", "eThekwini (Durban)", "KwaDukuza (Stanger)",
                "Msunduzi (Pietermaritzburg)", "uMhlathuze", "Bela Bela", "Broadlands Estate", "Lephalale", "Makhado",
                "Modimolle", "Mogalakwena", "Polokwane", "Tzaneen", "eMalahleni (Witbank)", "Govan Mbeki", "Kanyamazane",
                "Mbombela", "Mkhondo", "Msukaligwa", "Steve Tshwete (Middelburg)", "Umjindi (Barberton)",
                "Rustenburg", "Tlokwe", "Gamagara", "//Khara Hais", "Kuruman", "Sol Plaatje (Kimberley)",
                "City of Cape Town", "Drakenstein", "Western Cape (Eskom)", "Amahlathi", "Blue Crane Route",
                "King Sabata Dalindyebo", "Dr Beyers Naude", "Elundini", "Emalahleni", "Enock Mgijima",
                "George", "Great Kei", "Inxuba Yethemba"};
        String[] regions = {"Eastern Cape", "Eastern Cape", "Eastern Cape", "Free State", "Free State",
                "Free State", "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng",
                "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng", "Gauteng",
                "Gauteng", "KZN", "KZN", "KZN", "KZN", "KZN", "KZN", "Limpopo", "Limpopo", "Limpopo", "Limpopo",
                "Limpopo", "Limpopo", "Limpopo", "Limpopo", "Mpumalanga", "Mpumalanga", "Mpumalanga", "Mpumalanga",
                "Mpumalanga", "Mpumalanga", "Mpumalanga", "Mpumalanga", "North West", "North West", "Northern Cape",
                "Northern Cape", "Northern Cape", "Northern Cape", "Western Cape", "Western Cape", "Western Cape",
                "Eastern Cape", "Eastern Cape", "Eastern Cape", "Eastern Cape", "Eastern Cape", "Eastern Cape",
                "Eastern Cape", "Western Cape", "Eastern Cape", "Eastern Cape"};

        Log.d("loadshedding", "Loading municipal suburbs");
        while (i < sources.length){
            int suburbSource = sources[i][0];
            int areaSource = sources[i][1];
            String municipality = municipalities[i];
            String region = regions[i];
            // Both resources are read into string arrays, and the area array is searched per
            // suburb by findMatchingIndex to get the id stored in the ZoneItem.
            String[] suburbNames = NumberParser.readLines(context, suburbSource);
            String[] suburbInfo = NumberParser.readLines(context, areaSource);
            for(String name : suburbNames){
                if(!name.equals("")) {
                    // The query arrives already lowercased from performFiltering, so only the data
                    // side is lowercased here; a match on municipality or region keeps every
                    // suburb of that row, e.g. prefix "gau" keeps all rows whose region is
                    // Gauteng.
                    if (name.toLowerCase().contains(query) || municipality.toLowerCase().contains(query) || region.toLowerCase().contains(query)) {
                        int areaId = ZoneItem.findMatchingIndex(name, suburbInfo);
                        Zone nextSuburb = new ZoneItem(name, municipality, region, areaId);
                        suburbs.add(nextSuburb);
                    }
                }
            }
            i++;
        }
        Log.d("loadshedding", "Loaded " + suburbs.size() + " municipal suburbs");

        Log.d("loadshedding", "Loading Eskom municipalities");
        // Indexed by the province number from the municipality file; index 0 holds an empty
        // string, so a province number of 0 gives an empty region.
        String[] provinces = new String[] {"", "Eastern Cape", "Free State", "Gauteng", "KwaZulu-Natal", "Limpopo",
                "Mpumalanga", "North West", "Northern Cape", "Western Cape"};
        // One entry of the municipality file: its display name and an index into provinces.
        class Municipality{
            public String name = "";
            public int provinceId = 0;
            public Municipality(String name, int provinceId){
                this.name = name;
                this.provinceId = provinceId;
            }
        }
        // Keyed by municipality id so suburb lines from the second list can find their
        // municipality; a repeated id keeps the later line.
        HashMap<Integer, Municipality> municipalityMap = new HashMap<>();
        InputStream inputStream;
        try {
            // Look up the raw resource by name
            int resId = context.getResources().getIdentifier("raw/eskom_municipalities", "raw", context.getPackageName());
            inputStream = context.getResources().openRawResource(resId);

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while((line = in.readLine()) != null) {
                // Splits on commas and drops the whitespace around them, expecting name, id and
                // province index, e.g. "A , 5, 3" gives {"A", "5", "3"}.
                String[] info = line.split("\\s*,\\s*");
                // Any other field count throws into the generic catch below, which ends reading at
                // that line; municipalities read before it stay in the map.
                if(info.length != 3){throw new Exception();}
                municipalityMap.put(NumberParser.parseIntOrDefault(info[1], 0), new Municipality(info[0], NumberParser.parseIntOrDefault(info[2], 0)));
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e("tag", "Failed to read municipalities: ", e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("loadshedding", "Loading Eskom suburbs");
        // Any exception in this block, even one caused by a single bad line, ends this suburb
        // load; suburbs added before it are kept and still sorted below.
        try {
            int resId = context.getResources().getIdentifier("raw/eskom_suburbs", "raw", context.getPackageName());
            inputStream = context.getResources().openRawResource(resId);

            BufferedInputStream in = new BufferedInputStream(inputStream);
            String line;
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));

            // Each line: suburb name, stage, municipality id
            while ((line = buffreader.readLine()) != null) {
                String[] data = new String[3];

                // Splits at the first two commas only, so "Name,2,14" gives name "Name", stage "2"
                // and municipality id "14", and any further commas stay in the id field; a line
                // with fewer than two commas makes substring throw on index -1.
                int pos = line.indexOf(',');
                data[0] = line.substring(0, pos);
                pos++;
                int nextpos = line.indexOf(',', pos);
                data[1] = line.substring(pos, nextpos);
                pos = ++nextpos;
                data[2] = line.substring(pos);

                // An id missing from municipalityMap yields null, and the next line then throws
                // NullPointerException, ending the load through the catch; a province index
                // outside provinces throws in the same way.
                Municipality municipality = municipalityMap.get(NumberParser.parseIntOrDefault(data[2], 0));
                String region = provinces[municipality.provinceId];
                String suburbName = data[0];
                String municipalityWithUtility = municipality.name;

                // Matching uses the plain municipality name, so the utility suffix added below
                // never causes a match by itself.
                if (suburbName.toLowerCase().contains(query) || municipality.name.toLowerCase().contains(query) || region.toLowerCase().contains(query)) {
                    int stage = NumberParser.parseIntOrDefault(data[1], 0);
                    Zone nextSuburb = new Zone2(suburbName, municipalityWithUtility + " (Eskom supplied)", region, stage, 1);
                    suburbs.add(nextSuburb);
                }
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e("tag", "Failed to read municipalities: ", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("loadshedding", "Loaded " + suburbs.size() + " suburbs");
        Log.d("loadshedding", "Sorting suburbs");
        // Ordering comes from Zone's natural ordering, and performFiltering keeps it inside both
        // its starts and contains groups.
        Collections.sort(suburbs);
        Log.d("loadshedding", "Finished loading suburbs");
    }

    /**
     * Positions index filtered, the published list including any trailing hint or error row, not
     * suburbs.
     */
    public Zone getSuburbAt(int location) {
        return filtered.get(location);
    }

    ArrayList<Zone> filtered = new ArrayList<>();

    /**
     * Each call returns a new SuburbFilter, but all of them read and write this adapter's shared
     * fields.
     */
    public SuburbSearchAdapter.SuburbFilter createFilter(){
        return new SuburbFilter();
    }

    /**
     * Counts the published rows, including any hint or error row that publishResults appended.
     */
    @Override
    public int getCount() { return filtered.size(); }

    @Override
    public Filter getFilter() { return createFilter(); }

    @Override
    public Object getItem (int position) { return getSuburbAt(position); }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated; a recycled convertView keeps whatever background it had
        // last, which is why every branch below sets one.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_dropdown_item_2line, parent, false);
            if(firstView){
                firstView = false;
                defaultBackground = convertView.getBackground();
            }
        }
        Zone item = getSuburbAt(position);
        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
        text1.setText(item.getRegion());
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        text2.setText(item.getSource());
        // Type 0 and negative types get fixed colours, while positive types get the saved default
        // background back, removing a colour left on a recycled view by a hint or error row.
        int type = item.getType();
        if(type == 0) {
            convertView.setBackgroundColor(0xFFA0A0FF);
        }else if(type < 0) {
            convertView.setBackgroundColor(0xFFFFA0A0);
        }else{
            setBackgroundCompat(convertView, defaultBackground);
        }
        return convertView;
    }

    /**
     * Filter whose worker-thread step builds the ranked list and whose UI-thread step publishes it
     * into filtered.
     */
    final class SuburbFilter extends Filter {

        /**
         * Records the constraint as the latest query before filtering starts, and for three or
         * more characters shows the progress bar and searching text, which publishResults hides
         * when the matching result arrives; a null constraint throws at toString.
         */
        public void startFiltering(CharSequence constraint) {
            SuburbSearchAdapter.this.query = constraint.toString();
            if(constraint.length() >= 3) {
                SuburbSearchAdapter.this.statusText.setText("Searching suburbs and municipalities");
                SuburbSearchAdapter.this.statusText.setVisibility(View.VISIBLE);
                SuburbSearchAdapter.this.progressBar.setVisibility(View.VISIBLE);
            }
            super.filter(constraint);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();

            // Below three characters the result keeps null values and a count of 0, and
            // publishResults then leaves the list empty.
            if(constraint.length() >= 3) {

                // Only the first three characters, lowercased but not trimmed, choose the
                // candidate set: going from "kem" to "kempton" reuses the loaded list, while
                // changing to "kim" reloads it.
                String prefix = constraint.subSequence(0, 3).toString().toLowerCase();

                if(!SuburbSearchAdapter.this.lastPrefix.equals(prefix)) {
                    SuburbSearchAdapter.this.loadSuburbs(prefix);
                    SuburbSearchAdapter.this.lastPrefix = prefix;
                }
                ArrayList<Zone> starts = new ArrayList<Zone>();
                ArrayList<Zone> contains = new ArrayList<Zone>();
                starts.clear();
                contains.clear();
                String query = constraint.toString().toLowerCase();
                query = query.trim();
                // Splits on non-word characters and underscores, e.g. "port eliz" gives {"port",
                // "eliz"}. An empty word, such as one from a double space, matches every suburb
                // through startsWith.
                String[] query_words = query.split("\\W|_");
                for (Zone suburb : SuburbSearchAdapter.this.suburbs) {
                    // Region, id and name are joined and cut down to lowercase letters and digits,
                    // so spacing and punctuation in the data never block a match; the split below
                    // also leaves query words made only of those characters.
                    String suburbString = suburb.getRegion() + suburb.getId() + suburb.getName();
                    suburbString = suburbString.toLowerCase().replaceAll("[^a-z0-9]", "");
                    // matches counts words found anywhere, and starting records that at least one
                    // word is a prefix; with "port eliz" and a joined string beginning
                    // "portelizabeth", both words match and "port" is a prefix, so the suburb goes
                    // to starts.
                    int matches = 0;
                    int starting = 0;
                    for (String word : query_words) {
                        if (suburbString.startsWith(word)) {
                            starting = 1;
                            matches++;
                        } else if (suburbString.contains(word)) {
                            matches++;
                        }
                    }
                    // A suburb must contain every word, so one missing word drops it; the prefix
                    // flag only picks its group.
                    if (matches == query_words.length && starting == 1) {
                        starts.add(suburb);
                    } else if (matches == query_words.length) {
                        contains.add(suburb);
                    }
                }
                // Prefix matches come first and the rest follow, each group in the sorted order of
                // suburbs.
                ArrayList<Zone> results = new ArrayList<Zone>();

                for (Zone suburb : starts) {
                    results.add(suburb);
                }
                for (Zone suburb : contains) {
                    results.add(suburb);
                }

                result.values = results;
                result.count = results.size();

            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.d("publish", (String)constraint);
            // Cleared first so each publish replaces the visible rows instead of adding to them.
            filtered.clear();
            // Only the result for the latest query from startFiltering touches the status views; a
            // stale result still replaces the list below.
            if (SuburbSearchAdapter.this.query.equals(constraint)) {
                // One or two characters ask for more input, while empty text or three or more
                // characters hide the status text, which the branches below may show again.
                if (constraint.length() > 0 && constraint.length() < 3) {
                    SuburbSearchAdapter.this.statusText.setText("Type at least 3 letters to start searching");
                    SuburbSearchAdapter.this.statusText.setVisibility(View.VISIBLE);
                } else {
                    SuburbSearchAdapter.this.statusText.setVisibility(View.GONE);
                }
                SuburbSearchAdapter.this.progressBar.setVisibility(View.GONE);
            }
            // Only three or more characters publish rows; shorter input leaves filtered empty and
            // invalidates the adapter.
            if (results != null && constraint.length()>=3){
                ArrayList<Zone> newlist = (ArrayList<Zone>) results.values;
                // With no list in the result, a single error row built with -1 as its last
                // argument takes the place of results.
                if(newlist == null){
                    SuburbSearchAdapter.this.statusText.setText("Error getting suburbs");
                    SuburbSearchAdapter.this.statusText.setVisibility(View.VISIBLE);
                    Zone noneMatch = new ZoneItem("Error getting suburbs", "Click here to try again.", "", -1);
                    filtered.add(noneMatch);
                    SuburbSearchAdapter.this.notifyDataSetChanged();
                }else {
                    for (Zone suburb : newlist) {
                        filtered.add(suburb);
                    }
                    // A hint row is always appended after the results, a no-match message when
                    // nothing matched and otherwise a prompt to search more broadly, so filtered
                    // is never empty after a successful search.
                    Zone hint;
                    if (filtered.size() == 0) {
                        hint = new ZoneItem("No matching suburbs found", "Try searching for your city or municipality", "", 0);
                    } else {
                        // The instruction text is set only for the latest query, so a stale result
                        // cannot overwrite the current status.
                        if (SuburbSearchAdapter.this.query.equals(constraint)) {
                            SuburbSearchAdapter.this.statusText.setText("Click your area in the list below");
                            SuburbSearchAdapter.this.statusText.setVisibility(View.VISIBLE);
                        }
                        hint = new ZoneItem("Can't find your suburb here?", "Try searching for your city or municipality", "", 0);
                    }
                    filtered.add(hint);
                    SuburbSearchAdapter.this.notifyDataSetChanged();
                }
            }else{
                SuburbSearchAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

}
