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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Dialog for performing an area search based on a partial area name.
 *
 */
public class EasySearchDialogFragment extends DialogFragment {

	private NewZoneDialogManager zoneDialogManager;
    private EditText suburbSearchField;
    private ListView suburbList;
	private SuburbSearchAdapter suburbAdapter = null;
	private ProgressBar loadingIndicator;
	private TextView feedbackText;
	private SuburbSearchAdapter.SuburbFilter suburbFilter = null;
	private AlertDialog easySearchDialog;
	
	//handles user input on the search field
	//and performs filtering on the suburb array adapter
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			//not interested
		} 
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			//same here - no interest
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d("filter", "Text changed: " + s);
			//only register the search text once it has at least 3 letters
			if (s.length()>=3) {
				// The area is recorded only from 3 characters on, while filtering below runs on
				// every change, including an empty field.
				BaseApp app = (BaseApp)getActivity().getApplication();
				app.addWatchedArea(s.toString());
			}
			suburbFilter.startFiltering(s);
		}
    };

    private void setupSuburbList() {
			suburbAdapter = new SuburbSearchAdapter( 
							this.getActivity(), loadingIndicator, feedbackText);
			// The watcher uses suburbFilter, so this must run before the user can type.
			suburbFilter = suburbAdapter.createFilter();

		suburbList.setAdapter(suburbAdapter);
		suburbList.setTextFilterEnabled(true);
		suburbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Zone selectedSuburb = suburbAdapter.getSuburbAt(pos);
				// Taps on suburbs that cannot be chosen are ignored.
				if (selectedSuburb.isSelectable()) {
					//two possibilities here - edit current selection
					if (selectedSuburb.isPlaceholder()) {
						//a placeholder row (id -1), not a suburb
						//for now, put the name of this suburb into the search field
						String suburbName = suburbSearchField.getText().toString().trim();
						suburbSearchField.setText(suburbName);
					}
					//other - or current selection
					else {
						// A selected but not enabled suburb goes to the host, which then opens the
						// zone edit dialog.
						zoneDialogManager.addZone(selectedSuburb);
						zoneDialogManager.registerDialog(EasySearchDialogFragment.this.easySearchDialog);
						ZoneEditDialog zoneEditDialog = new ZoneEditDialog();
						zoneEditDialog.show( 
								EasySearchDialogFragment.this.getActivity().getSupportFragmentManager(), 
								"edit_zone");
					}
				}
			} 
		});

    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement NewZoneDialogManager, or attaching fails with a message
		// naming it.
		try {
			//get the manager to deal with the results from the easy search dialog
			zoneDialogManager = (NewZoneDialogManager) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() 
					+ " must implement NewZoneDialogManager");		
		}
	} 

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		// A null root is fine because the AlertDialog gives the view its parent.
		View easySearchView = inflater.inflate(R.layout.fragment_easy_search_zone, null);

		//assign view components to internal objects
        suburbSearchField = (EditText) easySearchView.findViewById(R.id.edt_easy_search_suburb);
        suburbSearchField.addTextChangedListener(searchWatcher);
		suburbSearchField.setHint(R.string.easy_search_suburb_hint);
        suburbList = (ListView) easySearchView.findViewById(R.id.lst_suburbs);
		loadingIndicator = (ProgressBar) easySearchView.findViewById(R.id.pb_loading_indicator);
		feedbackText = (TextView) easySearchView.findViewById(R.id.text_feedback);
        
		setupSuburbList();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        
        dialogBuilder
        .setTitle("Easy Search")
        .setView(easySearchView)
        .setInverseBackgroundForced(true)
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// Cancelling calls onCancel, which tells the manager that no zone was added.
				easySearchDialog.cancel();
			}
		});
        
        easySearchDialog = dialogBuilder.create();
    	
       return easySearchDialog;
        
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	zoneDialogManager.onNewZoneCancelled();
    	super.onCancel(dialog);
    	
    }
    
    @Override
    public void onStart() {
        // Dialog buttons exist only once the dialog is shown, so this runs after super.onStart.
        super.onStart();
        
        //disable the OK button
        easySearchDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        
    }
    
    
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
        // This detaches the watcher from the old field, since a new one is inflated each time the
        // dialog is created.
        suburbSearchField.removeTextChangedListener(searchWatcher);
    }
    
}
