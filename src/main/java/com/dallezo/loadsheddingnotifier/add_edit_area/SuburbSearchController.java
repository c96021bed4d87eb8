package com.dallezo.loadsheddingnotifier.add_edit_area;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallezo.loadsheddingnotifier.SuburbSearchAdapter;
import com.dallezo.loadsheddingnotifier.Zone;

import controller.Controller;
import controller.ControllerRegistry;

import location.LocationHelper;
import location.LocationResult;
import location.PermissionHelper;

import ui.FeedbackController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the areas for the area search. A search by name runs the OLD version's two searches on
 * the text: the municipalities' suburb lists in the app (SuburbSearchAdapter) and Eskom's
 * FindSuburbs (com.dallezo.loadsheddingnotifier.SuburbAdapter), and joins their areas in suburbs.
 * A nearby search turns the device's location into its suburb or town name and searches that.
 * The registered FeedbackController and ProgressController show how the search goes.
 */
public class SuburbSearchController extends Controller {
    public List<SearchArea> suburbs = new ArrayList<>();

    private final Context context;
    private final SuburbSearchAdapter localAdapter;
    private final com.dallezo.loadsheddingnotifier.SuburbAdapter eskomAdapter;
    private final Filter localFilter;
    private final Filter eskomFilter;
    /** Counts the searches, so that the results of a search that was overtaken are dropped. */
    private int searchNumber = 0;

    public SuburbSearchController(Context context) {
        this.context = context;
        localAdapter = new SuburbSearchAdapter(context, new ProgressBar(context), new TextView(context));
        eskomAdapter = new com.dallezo.loadsheddingnotifier.SuburbAdapter(context, new ProgressBar(context), new TextView(context));
        localFilter = localAdapter.getFilter();
        eskomFilter = eskomAdapter.getFilter();
    }

    public void search(final String fullText) {
        final int search = ++searchNumber;
        if (fullText.trim().length() < 3) {
            suburbs = new ArrayList<>();
            changed();
            setFeedback(fullText.isEmpty() ? "" : "Type at least 3 letters to start searching");
            setLoading(false);
            return;
        }
        setFeedback("Searching suburbs and municipalities");
        setLoading(true);
        final int[] pending = { 2 };
        Filter.FilterListener done = count -> {
            if (--pending[0] == 0 && search == searchNumber)
                showResults();
        };
        localFilter.filter(fullText, done);
        eskomFilter.filter(fullText, done);
    }

    /**
     * Asks for the location permission, then searches by the name of the place the device is in.
     * locationHelper is null when the device has no location provider.
     */
    public void searchNearby(final Activity activity, PermissionHelper permissionHelper, final LocationHelper locationHelper) {
        ++searchNumber;
        suburbs = new ArrayList<>();
        changed();
        if (locationHelper == null) {
            setFeedback("Your location is not available on this device");
            return;
        }
        permissionHelper.showRationale(activity, "Location permission request",
                "Load Shedding Notifier needs your device's location to find the areas near you. " +
                "Would you like to enable it now?", true, granted -> {
                    if (!granted) {
                        setFeedback("Your location is not available");
                        return;
                    }
                    setFeedback("Finding your location");
                    setLoading(true);
                    final int search = searchNumber;
                    locationHelper.requestLocation(false, result -> {
                        if (search == searchNumber)
                            searchPlace(result);
                    });
                });
    }

    private void searchPlace(LocationResult result) {
        String place = null;
        if (result.location != null) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(result.location.getLatitude(), result.location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    place = addresses.get(0).getSubLocality();
                    if (place == null)
                        place = addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (place == null || place.trim().length() < 3) {
            setLoading(false);
            setFeedback("No areas found near your location");
            return;
        }
        search(place);
    }

    private void showResults() {
        List<SearchArea> found = new ArrayList<>();
        for (int i = 0; i < localAdapter.getCount(); i++)
            addArea(found, localAdapter.getSuburbAt(i));
        boolean eskomFailed = false;
        for (int i = 0; i < eskomAdapter.getCount(); i++) {
            Zone suburb = eskomAdapter.getSuburb(i);
            if (suburb.getType() < 0)
                eskomFailed = true;
            addArea(found, suburb);
        }
        suburbs = found;
        changed();
        setLoading(false);
        if (!found.isEmpty())
            setFeedback("Click your area in the list below");
        else if (eskomFailed)
            setFeedback("Error getting Eskom supplied suburbs");
        else
            setFeedback("No matching suburbs found");
    }

    /**
     * Adds one suburb of the OLD searches. Their hint and error rows (type 0 or less) and the
     * suburbs without a known block are left out. An Eskom suburb (index 0 or more) keeps its
     * suburb id, a municipality's suburb its block.
     */
    private static void addArea(List<SearchArea> found, Zone suburb) {
        if (suburb.getType() <= 0)
            return;
        SearchArea area = new SearchArea();
        area.suburb = suburb.getRegion();
        area.municipality = suburb.getId();
        area.region = suburb.getName();
        if (suburb.getIndex() >= 0)
            area.scheduleId = suburb.getIndex();
        else
            area.block = suburb.getType();
        found.add(area);
    }

    private static void setFeedback(String text) {
        FeedbackController feedback = ControllerRegistry.lookup(FeedbackController.class);
        if (feedback != null)
            feedback.setText(text);
    }

    private static void setLoading(boolean loading) {
        ProgressController progress = ControllerRegistry.lookup(ProgressController.class);
        if (progress != null)
            progress.setLoading(loading);
    }
}
