/*
 * Shows the notice layout in an AlertDialog with no buttons. Tapping the root view or any of its
 * four marked child views dismisses it.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class NoticeDialogFragment extends androidx.fragment.app.DialogFragment {

    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        View.OnClickListener dismissOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog returns the dialog built in onCreateDialog, so a tap closes the
                // fragment's own dialog.
                NoticeDialogFragment.this.getDialog().dismiss();
            }
        };
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent, so the layout params on the layout's root are not applied.
        View view = inflater.inflate(R.layout.notice, null);
        view.setOnClickListener(dismissOnClick);
        view.findViewById(R.id.img_construct_left).setOnClickListener(dismissOnClick);
        view.findViewById(R.id.img_construct_right).setOnClickListener(dismissOnClick);
        view.findViewById(R.id.txt_please_note).setOnClickListener(dismissOnClick);
        view.findViewById(R.id.txt_notice).setOnClickListener(dismissOnClick);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        // Create the AlertDialog object and return it
        dialog = builder.create();
        return dialog;
    }
}
