/*
 * Backs a two-line suburb dropdown that queries a remote FindSuburbs service with the first three
 * typed letters and then narrows the downloaded list locally. SuburbFilter.performFiltering runs
 * on the Filter worker thread: it calls findSuburbs only when the three-letter prefix changes,
 * parses the JSON into Zone2 objects held in suburbs, and passes on a copy. publishResults then
 * matches the full typed text against region names, fills filteredSuburbs, adds one hint or error
 * row, and updates the status text and progress bar. getCount, getItem and getView all read
 * filteredSuburbs, so the list shows whatever the latest publishResults built.
 */
package com.dallezo.loadsheddingnotifier;

import android.annotation.SuppressLint;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overrides below serve filteredSuburbs, so the base ArrayAdapter's own item list is not what
 * the dropdown displays.
 */
public class SuburbAdapter extends ArrayAdapter {
    /**
     * findSuburbs joins these three pieces with the encoded text and a count, e.g. typing
     * "Bothasig" requests ...FindSuburbs?searchText=Bot&maxResults=1000.
     */
    static String searchUrl = "http://loadshedding.eskom.co.za/LoadShedding/FindSuburbs?";
    static String searchTextParam = "searchText=";
    static String maxResultsParam = "&maxResults=";

    /**
     * Both halves share adapter state: performFiltering writes lastSearchPrefix and suburbs on the
     * worker thread, and publishResults writes filteredSuburbs on the UI thread.
     */
    final class SuburbFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			Log.d("filter", (String) prefix + " - " + lastSearchPrefix);
			FilterResults results = new FilterResults();

			// If the first three letters differ from the last search then start a new one
			if (prefix.length() >= 3 && !lastSearchPrefix.equals(prefix.subSequence(0, 3))) {
				Log.d("filter", "Searching for new suburbs");
				// Recorded before the fetch, so later keystrokes with the same three letters, such
				// as "Both" and "Botha" after "Bot", reuse suburbs with no new request. The String
				// comparison is case-sensitive, so "bot" after "Bot" fetches again.
				lastSearchPrefix = prefix.toString().substring(0, 3);
				String responseString = findSuburbs(prefix);
				// Cleared before the response is examined, so a failed or null response leaves no
				// suburbs from the previous prefix to be matched.
				suburbs.clear();
				if (responseString != null) {
					if (responseString.equals("ERROR")) {
						// If there is an error, reset the suburb search.
						// This allows the user to try again later
						lastSearchPrefix = "";
						results.values = null;
						// A null values is the error marker publishResults looks for. The count of
						// 1 matches the single error row it adds.
						results.count = 1;
						return results;
					} else {
						try {
							// Each element must carry Id, Name, MunicipalityName, ProvinceName and
							// Total. A missing key or a mismatched type throws JSONException,
							// which is handled below the same way as a download error.
							JSONArray array = new JSONArray(responseString);
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								int id = obj.getInt("Id");
								String name = obj.getString("Name");
								String municipality = obj.getString("MunicipalityName");
								String province = obj.getString("ProvinceName");
								int total = obj.getInt("Total");
								// Entries with Total 0 are skipped. In the debug data, Botallack
								// (165) is kept and Botany Grove (0) is dropped.
								if (total == 0)
									continue;
								// The arguments are name, municipality, province, Id and Total, in
								// that order. publishResults builds its extra rows through the
								// same constructor, with -1 or 0 in the Id position.
								Zone2 suburb = new Zone2(name, municipality, province, id, total);
								suburbs.add(suburb);
							}
							// The sort uses Zone2's natural order. publishResults keeps that
							// order, because it only filters and never reorders.
							Collections.sort(suburbs);
						} catch (JSONException e) {
							e.printStackTrace();
							// Clearing the prefix makes the next keystroke fetch again, instead of
							// reusing whatever entries were parsed before the failure.
							lastSearchPrefix = "";
							results.values = null;
							results.count = 1;
							return results;
						}
					}
				}
			}
			
            // Under three letters, values stays null and count stays 0. publishResults never reads
            // that null as an error, because it checks the constraint length first. It gets a copy,
            // since the next pass refills suburbs on this thread while the copy is read on the UI thread.
            if (prefix.length() >= 3) {
            	results.values = new ArrayList<Zone2>(suburbs);
            	results.count = suburbs.size();
            }
			return results;
		}

		/**
		 * Runs on the UI thread with the constraint that performFiltering saw. It empties
		 * filteredSuburbs first on every call, so rows from an earlier pass never linger.
		 */
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			Log.d("publish", (String) constraint);
			filteredSuburbs.clear();
			
			if (statusText != null) {
				// With one or two characters the hint is shown. With an empty constraint or three
				// or more characters it is hidden, and the branches below may show it again with
				// other text.
				if (constraint.length() > 0 && constraint.length() < 3) {
					statusText.setText("Type at least 3 letters to start searching");
					statusText.setVisibility(View.VISIBLE);
				} else {
					statusText.setVisibility(View.GONE);
				}
			}
			
			// Hidden on every publish, whatever the outcome.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}

			// Only constraints of three or more characters produce rows. Shorter ones reach the
			// invalidate branch below.
			if (results != null && constraint.length() >= 3) {
				// performFiltering sets values to null after a download or parse failure. Under
				// three letters values is also null, but the length check above already excludes
				// that case.
				if (results.values == null) {
					statusText.setText("Error getting Eskom supplied suburbs");
					statusText.setVisibility(View.VISIBLE);
					// The error row carries -1 in the Id position, where parsed suburbs carry
					// their real Id and the hint rows carry 0. The user is told that clicking it
					// retries.
					filteredSuburbs.add(new Zone2("Error getting Eskom supplied suburbs",
							"Click here to try again.", "", -1, 0));
					notifyDataSetChanged();
					return;
				}
				// The unchecked cast holds because performFiltering only ever stores an
				// ArrayList<Zone2> in values.
				@SuppressWarnings("unchecked")
				List<Zone2> values = (List<Zone2>) results.values;
				// Run through all of the suburbs from Eskom and see which need to be displayed
				String filter = constraint.toString().toLowerCase();
				for (Zone2 suburb : values) {
					if (suburb.getRegion().toLowerCase().startsWith(filter)) {
						filteredSuburbs.add(suburb);
					}
				}
				// The retry runs only when nothing matched and the text has leading or trailing
				// spaces. For example, "abcd " misses a region named "Abcd", but the trimmed
				// "abcd" finds it.
				if (filteredSuburbs.size() == 0 && !filter.equals(filter.trim())) {
					// If there were no results, trim the filter and try again
					filter = filter.trim();
					for (Zone2 suburb : values) {
						if (suburb.getRegion().toLowerCase().startsWith(filter)) {
							filteredSuburbs.add(suburb);
						}
					}
				}
				// One extra row always ends the list. It is "No matching suburbs found" when there
				// are no matches, or "Can't find your suburb here?" after the matches. Both carry
				// 0 in the Id position.
				if (filteredSuburbs.size() == 0) {
					filteredSuburbs.add(new Zone2("No matching suburbs found","Try searching for you city or municipality, or click here to search Municipality supplied suburbs", "", 0, 0));
				} else {
					statusText.setText("Click your area in the list below");
					statusText.setVisibility(View.VISIBLE);
					filteredSuburbs.add(new Zone2("Can't find your suburb here?", "Try searching for you city or municipality, or click here to search Municipality supplied suburbs", "", 0, 0));
				}
				// Views redraw from filteredSuburbs, which now holds the matches plus the trailing
				// row.
				notifyDataSetChanged();
			}  else {
				// Reached for constraints under three characters. filteredSuburbs stays empty and
				// the data set is reported as invalid rather than changed.
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * The full server result for lastSearchPrefix, filled on the worker thread. Only copies of it
	 * reach the UI thread.
	 */
	ArrayList<Zone2> suburbs = new ArrayList<Zone2>();
	/**
	 * The rows currently shown. publishResults rebuilds it, and getCount, getItem and getView read
	 * it.
	 */
	ArrayList<Zone2> filteredSuburbs = new ArrayList<Zone2>();
	/**
	 * The first three letters of the last fetch. It is set to empty after any failure, which
	 * forces the next keystroke to fetch again.
	 */
	String lastSearchPrefix = "";
	/**
	 * The background of the first inflated row, captured once and put back on ordinary rows so
	 * that recycled views lose an earlier tint.
	 */
	private Drawable defaultBackground;
	private Boolean firstBackground = true;
	private Context context;
	/**
	 * Views supplied by the constructor that publishResults hides or updates on each filter
	 * result.
	 */
	private ProgressBar progressBar;
	private TextView statusText;

	@SuppressLint("NewApi")
	private void setItemBackground(View view, Drawable bg) {
		if (Build.VERSION.SDK_INT >= 16)
			view.setBackground(bg);
		else
			view.setBackgroundDrawable(bg);
	}

	/**
	 * Each call builds a new SuburbFilter, but every instance shares this adapter's suburbs,
	 * filteredSuburbs and lastSearchPrefix.
	 */
	public SuburbFilter createFilter() {
		return new SuburbFilter();
	}

	// Downloads the suburbs matching the first three letters of the prefix, or "ERROR" on failure
	private String findSuburbs(CharSequence prefix) {
		Log.d("debug", "findSuburbs()");
		String result = null;
		BufferedReader reader = null;
		// With the debug flag on, a fixed JSON array in the server's format replaces the request,
		// so no network call is made. The prefix is ignored and the names begin with "Bot", so a
		// prefix such as "Abc" ends with only the No matching row.
		if (FeatureFlags.isDebugEnabled()) {
			result = "[{\"MunicipalityName\":\"NW397\",\"ProvinceName\":\"North West\",\"Name\":\"Botallack\",\"Id\":12710,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Kopanong\",\"ProvinceName\":\"Free State\",\"Name\":\"Botany Grove\",\"Id\":12711,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Ramotshere Moiloa\",\"ProvinceName\":\"North West\",\"Name\":\"Botataboomen\",\"Id\":12712,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Matjhabeng\",\"ProvinceName\":\"Free State\",\"Name\":\"Botesrus\",\"Id\":12713,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Masilonyana\",\"ProvinceName\":\"Free State\",\"Name\":\"Botesrust\",\"Id\":12714,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Naledi\",\"ProvinceName\":\"North West\",\"Name\":\"Botesville\",\"Id\":12715,\"Total\":78}," +
					     "{\"MunicipalityName\":\"Breede Valley\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botha\",\"Id\":12716,\"Total\":188}," +
					     "{\"MunicipalityName\":\"Witzenberg\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botha\",\"Id\":12717,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Randfontein\",\"ProvinceName\":\"Gauteng\",\"Name\":\"Botha AH\",\"Id\":12718,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Witzenberg\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botha Breerivier\",\"Id\":12719,\"Total\":188}," +
					     "{\"MunicipalityName\":\"Witzenberg\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botha Chavonnes\",\"Id\":12720,\"Total\":191}," +
					     "{\"MunicipalityName\":\"Ethekwini\",\"ProvinceName\":\"KwaZulu-Natal\",\"Name\":\"Botha's Hill\",\"Id\":12721,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Hessequa\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothania\",\"Id\":12722,\"Total\":187}," +
					     "{\"MunicipalityName\":\"Nkonkobe\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Bothas Post\",\"Id\":12723,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mafube\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothas Rust\",\"Id\":12724,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mafube\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothas Rust B\",\"Id\":12725,\"Total\":330}," +
					     "{\"MunicipalityName\":\"Dihlabeng\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothasberg\",\"Id\":12726,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Beaufort West\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothasdale\",\"Id\":12727,\"Total\":191}," +
					     "{\"MunicipalityName\":\"Emakhazeni\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Bothasdraai\",\"Id\":12728,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Nala\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothasdrift\",\"Id\":12729,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Emalahleni\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Bothashoek\",\"Id\":12731,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Nketoana\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothashoek\",\"Id\":12733,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Greater Tubatse\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Bothashoek\",\"Id\":12732,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Polokwane\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Bothashoek\",\"Id\":12734,\"Total\":156}," +
					     "{\"MunicipalityName\":\"Steve Tshwete\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Bothashoek\",\"Id\":12735,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Beaufort West\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothashoek\",\"Id\":12730,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Lekwa-Teemane\",\"ProvinceName\":\"North West\",\"Name\":\"Bothashoek-EAST\",\"Id\":12736,\"Total\":82}," +
					     "{\"MunicipalityName\":\"Lekwa-Teemane\",\"ProvinceName\":\"North West\",\"Name\":\"Bothashoek-WEST\",\"Id\":12737,\"Total\":73}," +
					     "{\"MunicipalityName\":\"Camdeboo\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Bothashoop\",\"Id\":12738,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Masilonyana\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothashoop\",\"Id\":12739,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Mkhondo\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Bothashoop\",\"Id\":12740,\"Total\":116}," +
					     "{\"MunicipalityName\":\"Moshaweng\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bothashoop\",\"Id\":12741,\"Total\":0}," +
					     "{\"MunicipalityName\":\"City of Cape Town\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothasig\",\"Id\":12742,\"Total\":2256}," +
					     "{\"MunicipalityName\":\"City of Cape Town\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothasig Adam Tas\",\"Id\":12743,\"Total\":188}," +
					     "{\"MunicipalityName\":\"City of Cape Town\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothasig Plattekloof\",\"Id\":12744,\"Total\":191}," +
					     "{\"MunicipalityName\":\"Ga-Segonyana\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bothaskop\",\"Id\":12745,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Dipaleseng\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Bothaskraal\",\"Id\":12746,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Masilonyana\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothaskuil\",\"Id\":12747,\"Total\":0}," +
					     "{\"MunicipalityName\":\"//Khara Hais\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bothasmoed\",\"Id\":12748,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Phumelela\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothaspas\",\"Id\":12750,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Newcastle\",\"ProvinceName\":\"KwaZulu-Natal\",\"Name\":\"Bothaspas\",\"Id\":12749,\"Total\":318}," +
					     "{\"MunicipalityName\":\"Tokologo\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothasput\",\"Id\":12751,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Mohokare\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothasrand\",\"Id\":12752,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Nelson Mandela Bay\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Bothasrus\",\"Id\":12756,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Dihlabeng\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothasrus\",\"Id\":12753,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Moqhaka\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothasrus\",\"Id\":12754,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Nala\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothasrus\",\"Id\":12755,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Thembelihle\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bothasrus\",\"Id\":12757,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Nelson Mandela Bay\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Bothasrus Outlying\",\"Id\":12758,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Msukaligwa\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Bothasrust\",\"Id\":12759,\"Total\":115}," +
					     "{\"MunicipalityName\":\"Tswaing\",\"ProvinceName\":\"North West\",\"Name\":\"Bothasrust\",\"Id\":12760,\"Total\":73}," +
					     "{\"MunicipalityName\":\"George\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothastrand\",\"Id\":12761,\"Total\":190}," +
					     "{\"MunicipalityName\":\"Mossel Bay\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothastrand\",\"Id\":12762,\"Total\":190}," +
					     "{\"MunicipalityName\":\"Phumelela\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothasvlei\",\"Id\":12764,\"Total\":330}," +
					     "{\"MunicipalityName\":\"Bela-Bela\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Bothasvlei\",\"Id\":12763,\"Total\":312}," +
					     "{\"MunicipalityName\":\"Letsemeng\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothaville\",\"Id\":12766,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Nala\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothaville\",\"Id\":12767,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Emthanjeni\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bothaville\",\"Id\":12765,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Nala\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothaville Outlying\",\"Id\":12768,\"Total\":495}," +
					     "{\"MunicipalityName\":\"Moshaweng\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bothetheletsa\",\"Id\":12769,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Moshaweng\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bothithong\",\"Id\":12770,\"Total\":78}," +
					     "{\"MunicipalityName\":\"Ramotshere Moiloa\",\"ProvinceName\":\"North West\",\"Name\":\"Bothlhaolelo\",\"Id\":12771,\"Total\":82}," +
					     "{\"MunicipalityName\":\"Beaufort West\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bothma's Bad\",\"Id\":12772,\"Total\":191}," +
					     "{\"MunicipalityName\":\"Msukaligwa\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Bothmanloop\",\"Id\":12773,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Great Kei\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Bothmashoek\",\"Id\":12774,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Tokologo\",\"ProvinceName\":\"Free State\",\"Name\":\"Bothmasrust\",\"Id\":12775,\"Total\":128}," +
					     "{\"MunicipalityName\":\"Msukaligwa\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Bothwell\",\"Id\":12776,\"Total\":115}," +
					     "{\"MunicipalityName\":\"Maluti a Phofung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botjhabelo\",\"Id\":12777,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Victor Khanye\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Botleng\",\"Id\":12778,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Victor Khanye\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Botleng Ext 1\",\"Id\":12779,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Victor Khanye\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Botleng Ext 1/2\",\"Id\":12780,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Victor Khanye\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Botleng Ext 2\",\"Id\":12781,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Victor Khanye\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Botleng Ext 3\",\"Id\":12782,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Victor Khanye\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Botleng Ext 4\",\"Id\":12783,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Hessequa\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botliersfontein\",\"Id\":12784,\"Total\":187}," +
					     "{\"MunicipalityName\":\"Blouberg\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Botlokwa\",\"Id\":12785,\"Total\":145}," +
					     "{\"MunicipalityName\":\"Theewaterskloof\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botrivier\",\"Id\":12786,\"Total\":382}," +
					     "{\"MunicipalityName\":\"Swartland\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botriviervlei\",\"Id\":12787,\"Total\":190}," +
					     "{\"MunicipalityName\":\"Drakenstein\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botriviervlei Perdeberg\",\"Id\":12788,\"Total\":190}," +
					     "{\"MunicipalityName\":\"Drakenstein\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botriviervlei Soetendal\",\"Id\":12789,\"Total\":190}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo\",\"Id\":12791,\"Total\":216}," +
					     "{\"MunicipalityName\":\"Greater Giyani\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Botshabelo\",\"Id\":12790,\"Total\":145}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo A\",\"Id\":12792,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo B\",\"Id\":12793,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo BA\",\"Id\":12794,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo C\",\"Id\":12795,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo C Outlying\",\"Id\":12796,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo D\",\"Id\":12797,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo E\",\"Id\":12798,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo F\",\"Id\":12799,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo Industrial\",\"Id\":12800,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo J\",\"Id\":12801,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo K\",\"Id\":12802,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo L\",\"Id\":12803,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo M\",\"Id\":12804,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo N\",\"Id\":12805,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo R\",\"Id\":12806,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo S\",\"Id\":12807,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo T\",\"Id\":12808,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo U\",\"Id\":12809,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo V\",\"Id\":12810,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Mangaung\",\"ProvinceName\":\"Free State\",\"Name\":\"Botshabelo W\",\"Id\":12811,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Knysna\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botskbelo\",\"Id\":12812,\"Total\":187}," +
					     "{\"MunicipalityName\":\"Thulamela\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Botsoleni\",\"Id\":12813,\"Total\":290}," +
					     "{\"MunicipalityName\":\"Maruleng\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Botswana\",\"Id\":12814,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Stellenbosch\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bottelary\",\"Id\":12815,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Lephalale\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Bottelfontein\",\"Id\":12816,\"Total\":150}," +
					     "{\"MunicipalityName\":\"Swartland\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bottelfontein\",\"Id\":12817,\"Total\":190}," +
					     "{\"MunicipalityName\":\"Mossel Bay\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bottelierskop\",\"Id\":12818,\"Total\":187}," +
					     "{\"MunicipalityName\":\"Karoo-Hoogland\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bottelkraal\",\"Id\":12819,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Blouberg\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Bottellang\",\"Id\":12820,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Makhado\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Bottelput\",\"Id\":12821,\"Total\":145}," +
					     "{\"MunicipalityName\":\"City of Cape Town\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botterberg\",\"Id\":12822,\"Total\":190}," +
					     "{\"MunicipalityName\":\"Ikwezi\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Botterblom\",\"Id\":12824,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Greater Taung\",\"ProvinceName\":\"North West\",\"Name\":\"Botterblom\",\"Id\":12823,\"Total\":78}," +
					     "{\"MunicipalityName\":\"Gariep\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Botterfontein\",\"Id\":12825,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Naledi\",\"ProvinceName\":\"Free State\",\"Name\":\"Botterfontein\",\"Id\":12826,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Pixley ka Seme\",\"ProvinceName\":\"Mpumalanga\",\"Name\":\"Botterfontein\",\"Id\":12827,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Letsemeng\",\"ProvinceName\":\"Free State\",\"Name\":\"Botterhoek\",\"Id\":12828,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Ngwathe\",\"ProvinceName\":\"Free State\",\"Name\":\"Botterklip\",\"Id\":12829,\"Total\":165}," +
					     "{\"MunicipalityName\":\"Hantam\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Botterkloof\",\"Id\":12830,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Hessequa\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botterkloof\",\"Id\":12831,\"Total\":374}," +
					     "{\"MunicipalityName\":\"Inkwanca\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Botterkop\",\"Id\":12832,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Prince Albert\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Botterkraal\",\"Id\":12833,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Kareeberg\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Bottersleegte\",\"Id\":12834,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Matzikama\",\"ProvinceName\":\"Western Cape\",\"Name\":\"Bottervlei\",\"Id\":12835,\"Total\":188}," +
					     "{\"MunicipalityName\":\"Amahlathi\",\"ProvinceName\":\"Eastern Cape\",\"Name\":\"Bottleneck\",\"Id\":12836,\"Total\":159}," +
					     "{\"MunicipalityName\":\"Greater Tzaneen\",\"ProvinceName\":\"Limpopo\",\"Name\":\"Botudi\",\"Id\":12837,\"Total\":0}," +
					     "{\"MunicipalityName\":\"Hantam\",\"ProvinceName\":\"Northern Cape\",\"Name\":\"Botuin\",\"Id\":12838,\"Total\":0}]";
			Log.d("debug", "~findSuburbs()");
		} else {

			String searchText=" ";
			HttpURLConnection urlConnection = null;
			try {
				// Only the first three characters are sent. The single caller enters this method
				// only for prefixes of length three or more, so subSequence stays in range.
				searchText = prefix.subSequence(0, 3).toString();
				Log.d("findSuburbs", "Creating URL");
				// URLEncoder applies form encoding, so a space becomes "+"; for example, "Bo " is
				// sent as "Bo+". maxResults is fixed at 1000.
				URL url = new URL(searchUrl + searchTextParam + URLEncoder.encode(searchText, "UTF-8") + maxResultsParam + "1000");

				Log.d("findSuburbs", "openConnection");
				urlConnection = (HttpURLConnection) url.openConnection();
				// Allows 3 s to connect and 5 s per read. A timeout throws an IOException
				// subclass, which the catch below turns into "ERROR".
				urlConnection.setConnectTimeout(3000);
				urlConnection.setReadTimeout(5000);

				// getResponseCode sends the request and blocks until the response arrives. This
				// method is called from performFiltering on the worker thread, not the UI thread.
				int statusCode = urlConnection.getResponseCode();
				Log.d("findSuburbs", "getResponseCode");
				// The header value only presizes the StringBuilder and is logged. The read loop
				// below does not depend on it.
				int length = NumberParser.parseInt(urlConnection.getHeaderField("content-length"), 0);
				Log.d("findSuburbs", "Got response: " + statusCode + ", Length: " + length);
				// Any status other than 200 is reported as "ERROR". The finally block still runs,
				// with reader still null.
				if (statusCode != 200) {
					return "ERROR";
				}

				// Download response
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				Log.d("findSuburbs", "Created input stream");
				// An InputStreamReader with no charset argument decodes with the platform default
				// charset.
				reader = new BufferedReader(new InputStreamReader(in));
				Log.d("findSuburbs", "Creating result string");
				// Reads in chunks of 4096 chars until read returns -1, appending only the n chars
				// actually filled on each pass.
				char readBuffer[] = new char[1024*4];
				StringBuilder data = new StringBuilder(length);
				int n;
				while ((n = reader.read(readBuffer, 0, readBuffer.length)) != -1) {
					data.append(readBuffer, 0, n);
				}
				result = data.toString();
				in.close();
				Log.d("findSuburbs", "Finished loading suburbs, Length: " + result.length());
			} catch (MalformedURLException e) {
				// Both failure types map to the "ERROR" string that performFiltering checks for,
				// after printing the stack trace.
				e.printStackTrace();
				return "ERROR";
			} catch (IOException e) {
				e.printStackTrace();
				return "ERROR";
			} finally {
				// Runs on every exit, including the "ERROR" returns. A failure while closing is
				// only printed and does not change the value returned.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.d("debug", "~findSuburbs()");
			}
		}
		// Holds the fixed debug string, or the downloaded body otherwise. Every failure path has
		// already returned "ERROR".
		return result;
	}

	/**
	 * Hands the two-line item layout to ArrayAdapter, although getView inflates that layout
	 * itself. The progress bar and status text are kept for publishResults.
	 */
	public SuburbAdapter(Context context, ProgressBar progressBar, TextView statusText) {
		super(context, R.layout.simple_dropdown_item_2line);
		this.context = context;
		this.progressBar = progressBar;
		this.statusText = statusText;
	}

	/**
	 * The position indexes filteredSuburbs, so it is valid only from 0 to getCount() - 1 as of the
	 * latest publish.
	 */
	public Zone2 getSuburb(int position) {
		return filteredSuburbs.get(position);
	}

	@Override
	public int getCount() {
		return filteredSuburbs.size();
	}

	@Override
	public Filter getFilter() {
		return createFilter();
	}

	@Override
	public Object getItem(int position) {
		return getSuburb(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Inflates only when there is no view to recycle.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.simple_dropdown_item_2line,
			        parent, false);
			// Captured once, from a freshly inflated view, before any tint has been applied to it.
			if (firstBackground) {
				firstBackground = false;
				defaultBackground = view.getBackground();
			}
		} else {
			view = convertView;
		}

		// The first line shows getRegion, the same text publishResults matches against; the second
		// line shows getSource.
		Zone2 suburb = getSuburb(position);
		((TextView) view.findViewById(R.id.text1)).setText(suburb.getRegion());
		((TextView) view.findViewById(R.id.text2)).setText(suburb.getSource());
		// Type 0 is painted light blue and a negative type light red. Any other type gets
		// defaultBackground back, because a recycled convertView may still carry the tint of the
		// row it showed before.
		if (suburb.getType() == 0) {
			view.setBackgroundColor(0xffa0a0ff);
		} else if (suburb.getType() < 0) {
			view.setBackgroundColor(0xffffa0a0);
		} else {
			setItemBackground(view, defaultBackground);
		}
		return view;
	}
}
