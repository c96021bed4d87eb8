/*
 * Builds the power-grid status key dialog from a layout, with a title and a Done button that
 * cancels it, and keeps a reference so the button can close the same dialog it belongs to.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;

public class GridStatusDialog extends DialogFragment {

    /**
     * Assigned from builder.create() before the dialog is returned and shown, so the Done listener
     * finds it set when tapped.
     */
    private AlertDialog alertDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_grid_status_key, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Power grid status")
                .setView(v)
                .setInverseBackgroundForced(true)
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int id) {
                        alertDialog.cancel();
                    }
                })
                .setCancelable(true);

        alertDialog = builder.create();

        return alertDialog;
    }
}
