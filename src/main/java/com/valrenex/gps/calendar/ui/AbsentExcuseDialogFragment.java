/*
 * Builds a titled alert dialog that shows the note passed to newInstance, with one OK button that
 * only dismisses it.
 */
package com.valrenex.gps.calendar.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.gps.library.R;

/**
 * Shows a player's absence note, read-only.
 */
public class AbsentExcuseDialogFragment extends AppCompatDialogFragment {

    private static final String ARGS_KEY_EXCUSE_NOTES = "ArgsKey.excuseNotes";

    /**
     * The note is stored in the fragment arguments, which are kept when the fragment is recreated,
     * so onCreateDialog reads it from there and not from a field.
     */
    public static AbsentExcuseDialogFragment newInstance(String excuseNotes) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_EXCUSE_NOTES, excuseNotes);

        AbsentExcuseDialogFragment frag = new AbsentExcuseDialogFragment();
        frag.setArguments(args);

        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_absent_excuse_title)
                .setMessage(getArguments().getString(ARGS_KEY_EXCUSE_NOTES))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
