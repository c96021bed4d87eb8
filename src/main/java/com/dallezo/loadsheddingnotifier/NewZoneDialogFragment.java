package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Dialog offering four ways to find a new zone. Each button creates its own search dialog, passes
 * it the tag "new_zone", then calls dismiss() on this fragment.
 */
public class NewZoneDialogFragment extends androidx.fragment.app.DialogFragment {

    private NewZoneDialogManager manager;

    // Called when the fragment is attached; keeps the host activity as the dialog manager
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host so we can send events to it
            manager = (NewZoneDialogManager) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NewZoneDialogManager");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null parent is passed because the view becomes the dialog's content through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_new_zone, null);
        Button btn_easy_search = (Button) view.findViewById(R.id.btn_easy_search);
        Button btn_eskom_quick_search = (Button) view.findViewById(R.id.btn_eskom_quick_search);
        Button btn_eskom_advanced_search = (Button) view.findViewById(R.id.btn_eskom_advanced_search);
        Button btn_municipal_search = (Button) view.findViewById(R.id.btn_municipal_search);

        btn_easy_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasySearchDialogFragment easySearch = new EasySearchDialogFragment();
                easySearch.show(NewZoneDialogFragment.this.getActivity().getSupportFragmentManager(), "new_zone");
                NewZoneDialogFragment.this.dismiss();
            }
        });

        btn_eskom_quick_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuburbSearchDialogFragment suburbSearch = new SuburbSearchDialogFragment();
                suburbSearch.show(NewZoneDialogFragment.this.getActivity().getSupportFragmentManager(), "new_zone");
                NewZoneDialogFragment.this.dismiss();
            }
        });

        btn_eskom_advanced_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The variable name is the same as in the quick search handler, but this one
                // builds NewZoneDialogFragment2.
                NewZoneDialogFragment2 suburbSearch = new NewZoneDialogFragment2();
                suburbSearch.show(NewZoneDialogFragment.this.getActivity().getSupportFragmentManager(), "new_zone");
                NewZoneDialogFragment.this.dismiss();
            }
        });

        btn_municipal_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MunicipalZoneDialog municipalSearch = new MunicipalZoneDialog();
                municipalSearch.show(NewZoneDialogFragment.this.getActivity().getSupportFragmentManager(), "new_zone");
                NewZoneDialogFragment.this.dismiss();
            }
        });

        builder.setTitle(R.string.title_newzone).setView(view).setInverseBackgroundForced(true);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The host is told first, and then the base class finishes the cancel.
        manager.onNewZoneCancelled();
        super.onCancel(dialog);
    }
}
