/*
 * Search dialog in which each edit of the search field filters a SuburbAdapter list. From three
 * characters on, it also asks BaseApp.addArea to look the text up, showing a progress bar and a
 * waiting message. Tapping a regular entry hands the zone to the host NewZoneDialogManager,
 * registers this dialog with it, and opens ZoneEditDialog. Tapping a placeholder entry reruns the
 * current search. The host must implement NewZoneDialogManager, which is also told when the dialog
 * is cancelled.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SuburbSearchDialogFragment extends DialogFragment {
    private EditText searchEdit;
    private SuburbAdapter adapter = null;
    private Filter filter = null;
    private ListView suburbList;
    private NewZoneDialogManager zoneDialogManager;
    private TextView feedbackText;
    private ProgressBar loadingIndicator;
    /**
     * When non-empty, onCreateDialog types this into the search field so the search starts at
     * once.
     */
    private String initialQuery = "";
    private AlertDialog searchDialog;

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("filter", "Text changed: "+s);
            // For example, "Sa" only filters the current list, while "San" also starts an
            // app-level lookup and shows the loading feedback.
            if (s.length()>=3) {
                feedbackText.setText("Searching Eskom suburbs (please wait, this may take a while)");
                feedbackText.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
                BaseApp app = (BaseApp) getActivity().getApplication();
                app.addArea(s.toString());
            }
            // filter is set in setUpSuburbList. Every setText on searchEdit in onCreateDialog
            // happens after that call.
            filter.filter(s);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private void setUpSuburbList() {
        adapter = new SuburbAdapter(getActivity(), loadingIndicator, feedbackText);
        filter = adapter.createFilter();
        suburbList.setAdapter(adapter);
        suburbList.setTextFilterEnabled(true);

        suburbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Entries that are not selectable are ignored, such as a Zone2 built with id 0.
                Zone zone = adapter.getSuburb(i);
                if (zone.isSelectable()) {
                    if (zone.isPlaceholder()) {
                        // search
                        adapter.lastSearchPrefix = "";
                        String search = searchEdit.getText().toString().trim();
                        searchEdit.setText("");
                        searchEdit.setText(search);
                    } else {
                        zoneDialogManager.addZone(zone);
                        // The zone is added and this dialog registered before ZoneEditDialog
                        // opens.
                        zoneDialogManager.registerDialog(searchDialog);

                        DialogFragment dialog = new ZoneEditDialog();
                        dialog.show(getActivity().getSupportFragmentManager(), "edit_zone");
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            zoneDialogManager = (NewZoneDialogManager) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NewZoneDialogManager");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_easy_search_zone, null);

        TextView label = (TextView) view.findViewById(R.id.label_easy_search_suburb);
        label.setText(R.string.title_quick_search_suburb);

        searchEdit = (EditText) view.findViewById(R.id.edt_easy_search_suburb);
        searchEdit.addTextChangedListener(searchWatcher);
        searchEdit.setHint(R.string.title_auto_quick_search_suburb);

        suburbList = (ListView) view.findViewById(R.id.lst_suburbs);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);
        feedbackText = (TextView) view.findViewById(R.id.text_feedback);

        setUpSuburbList();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Eskom Suburb Search")
                .setView(view)
                .setInverseBackgroundForced(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        searchDialog.cancel();
                    }
                });

        searchDialog = builder.create();

        // A query longer than three characters is entered in two steps. For example, "Sandton"
        // first sets "San" and then, after a 10 ms sleep on the calling thread, "Sandton". Each
        // step fires onTextChanged and its lookup.
        if (initialQuery.length()>0) {
            if (initialQuery.length()>3) {
                searchEdit.setText(initialQuery.substring(0, 3));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            searchEdit.setText(initialQuery);
        }

        return searchDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The host is notified before the default cancel handling runs.
        zoneDialogManager.onNewZoneCancelled();
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Button btn = searchDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the watcher so a destroyed view's field stops driving searches. onCreateDialog
        // adds it again on the next creation.
        searchEdit.removeTextChangedListener(searchWatcher);
    }
}
