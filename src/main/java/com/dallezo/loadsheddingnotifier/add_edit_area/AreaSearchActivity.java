/*
 * Lets the user find a suburb, either by typing a name or by a nearby search that uses location,
 * and lists the matches. onCreate registers four controllers with ControllerRegistry and observes
 * them: search mode, suburb search, feedback and progress. Each change callback pushes that
 * controller's state into one view, and onDestroy unregisters all four. Each text change calls
 * SuburbSearchController.search. The radio group switches the mode, and the suggest option starts
 * searchNearby. A RESULT_OK for request code 1 also finishes this screen.
 */
package com.dallezo.loadsheddingnotifier.add_edit_area;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;

import analytics.Analytics;

import controller.Controller;
import controller.ControllerRegistry;

import location.LocationHelper;
import location.PermissionHelper;

import ui.FeedbackController;

public class AreaSearchActivity extends ThemedActivity
{
    EditText  suburbEdit;
    /**
     * Stays "" when the activity starts without extras. Otherwise it holds the "nextActivity"
     * string, which is null if that key is absent.
     */
    String    nextActivity  = "";
    private TextView           feedbackText;
    private RecyclerView suburbList;
    private ProgressBar progressBar;
    private RadioGroup searchTypeGroup;
    /**
     * Null when LocationHelper.create returns null, and passed to searchNearby as it stands.
     */
    private LocationHelper              locationHelper;
    private SuburbAdapter suburbAdapter      = null;
    private       SuburbSearchController suburbSearchController = null;
    private       SearchModeController searchModeController = null;
    /**
     * Created here at construction. onCreate replaces it with a new instance only when a location
     * helper exists.
     */
    private PermissionHelper             permissionHelper  = new PermissionHelper();
    private FeedbackController feedbackController = null;
    private Analytics analytics;
    private ProgressController progressController = null;
    private final TextWatcher suburbWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Every change runs a search with the whole current text, not just the edited part.
            suburbSearchController.search(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    private void initSuburbAdapter()
    {
        suburbAdapter = new SuburbAdapter(getApplicationContext(), this);
        suburbList.setAdapter(suburbAdapter);
    }

    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void tapSearchField()
    {
        // A synthetic down-then-up touch at (0, 0) makes the field act as if tapped, which gives
        // it focus the way a real tap would.
        suburbEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        suburbEdit.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void onSearchTypeChanged(RadioGroup group, int checkedId)
    {
        RadioButton manualButton = findViewById(R.id.radioManual);
        RadioButton suggestButton = findViewById(R.id.radioSuggest);

        if (manualButton.isChecked())
        {
            searchModeController.setMode(SearchMode.manual);
            suburbEdit.setVisibility(View.VISIBLE);
            // Clearing the text fires onTextChanged, so the suburb search runs again with an empty
            // string.
            suburbEdit.setText("");
            // The 200 ms delay lets the field, made visible just above, be shown before the
            // simulated tap reaches it.
            suburbEdit.postDelayed(() -> tapSearchField(), 200);
        }
        else if (suggestButton.isChecked())
        {
            searchModeController.setMode(SearchMode.automatic);
            hideKeyboard(this);
            // The text field is hidden and loses focus because the suggest mode takes results from
            // location rather than from typed text.
            suburbEdit.setVisibility(View.GONE);
            suburbEdit.clearFocus();
            suburbSearchController.searchNearby(this, permissionHelper, locationHelper);
        }
    }


    private void onSearchModeChanged(Controller controller)
    {
        // Maps the controller's mode back onto the radio group. Checking the button that is
        // already checked fires no listener, so this does not loop back through
        // onSearchTypeChanged.
        searchTypeGroup.check(searchModeController.getMode() == SearchMode.manual ? R.id.radioManual : R.id.radioSuggest);
    }

    private void onAreasChanged(Controller controller)
    {
        suburbAdapter.setSuburbs(suburbSearchController.suburbs);
    }

    private void onFeedbackChanged(Controller controller)
    {
        String text = feedbackController.getText();
        feedbackText.setText(text);
        // Empty feedback text hides the view entirely instead of leaving a blank line.
        feedbackText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onProgressChanged(Controller controller)
    {
        progressBar.setVisibility(progressController.isLoading() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A successful result for request code 1 closes this screen too, so the user returns to
        // whatever opened the search.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            finish();
            return;
        }

        // Otherwise, pass to base
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        analytics = Analytics.getInstance(this);
        analytics.logEvent("easy_search_open");

        setContentView(R.layout.activity_easy_search);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            this.nextActivity = extras.getString("nextActivity");
        }

        suburbEdit = findViewById(R.id.edt_easy_search_suburb);
        suburbEdit.setVisibility(View.VISIBLE);
        suburbEdit.addTextChangedListener(suburbWatcher);
        suburbEdit.setHint(R.string.easy_search_suburb_hint);

        searchTypeGroup = findViewById(R.id.search_type_radio_group);
        searchTypeGroup.setOnCheckedChangeListener(this::onSearchTypeChanged);

        View recyclerView = findViewById(R.id.lst_suburbs);
        // suburbList is set only when this view is a RecyclerView. initSuburbAdapter below uses
        // it.
        if (recyclerView instanceof RecyclerView)
        {
            Context context = recyclerView.getContext();
            suburbList = (RecyclerView)recyclerView;
            suburbList.setLayoutManager(new LinearLayoutManager(context));
        }

        // The four controllers are registered here and unregistered in onDestroy. Every observer
        // callback in this class reads its state through these fields.
        searchModeController = (SearchModeController) ControllerRegistry.register(new SearchModeController());
        searchModeController.observe(this, this::onSearchModeChanged);
        suburbSearchController = (SuburbSearchController) ControllerRegistry.register(new SuburbSearchController(getApplicationContext()));
        suburbSearchController.observe(this, this::onAreasChanged);
        progressBar = findViewById(R.id.pb_loading_indicator);
        feedbackText = findViewById(R.id.text_feedback);
        feedbackController = (FeedbackController) ControllerRegistry.register(new FeedbackController());
        feedbackController.observe(this, this::onFeedbackChanged);
        progressController = (ProgressController) ControllerRegistry.register(new ProgressController());
        progressController.observe(this, this::onProgressChanged);

        // Must run after suburbList has been assigned above.
        initSuburbAdapter();

        locationHelper = LocationHelper.create(this);
        if (locationHelper != null) // location helper available
        {
            permissionHelper = new PermissionHelper();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The watcher is removed before the search controller is unregistered, so no later text
        // change calls search on it.
        suburbEdit.removeTextChangedListener(suburbWatcher);
        ControllerRegistry.unregister(suburbSearchController);
        ControllerRegistry.unregister(searchModeController);
        ControllerRegistry.unregister(feedbackController);
        ControllerRegistry.unregister(progressController);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded to the helper that searchNearby was given.
        if (permissionHelper != null)
            permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        analytics.logEvent("easy_search_resume");
        // In manual mode the field regains focus on return. In suggest mode the field is hidden,
        // so focus is left alone.
        if (searchTypeGroup.getCheckedRadioButtonId() == R.id.radioManual)
            suburbEdit.requestFocus();
    }
}
