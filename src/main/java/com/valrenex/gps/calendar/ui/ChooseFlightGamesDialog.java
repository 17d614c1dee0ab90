/*
 * Shows a single-choice list whose starting row comes from newInstance, and reports the confirmed
 * row to the hosting activity. A tap on a row only updates the checked field. The activity hears
 * of the choice only through OK, and Cancel or dismissal reports nothing. The checked field is
 * saved with the instance state, so after recreation the list still shows a row the user tapped
 * but did not confirm.
 */
package com.valrenex.gps.calendar.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.gps.library.R;

/**
 * Dialog to choose which flight games to show: 0 = all games, 1 = my team's games.
 */
public class ChooseFlightGamesDialog extends AppCompatDialogFragment {

    private static final String ARGS_KEY_CHECKED = "ArgsKey.checked";

    private int checked;
    private OnFlightGamesChosenListener listener;

    public static ChooseFlightGamesDialog newInstance(int checked) {
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_CHECKED, checked);

        ChooseFlightGamesDialog frag = new ChooseFlightGamesDialog();
        frag.setArguments(args);

        return frag;
    }

    /**
     * The hosting activity must implement OnFlightGamesChosenListener, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnFlightGamesChosenListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments because it holds the latest tap, while the arguments
        // hold only the starting row.
        checked = (savedInstanceState != null ? savedInstanceState : getArguments()).getInt(ARGS_KEY_CHECKED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARGS_KEY_CHECKED, checked);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_choose_calendar_tournament)
                .setSingleChoiceItems(R.array.dialog_choose_flight_games_choices, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the field changes here; nothing is reported until OK is pressed.
                        checked = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener was set in onAttach, which runs before the dialog exists,
                        // so it is set by the time OK can be pressed.
                        listener.onFlightGamesChosen(ChooseFlightGamesDialog.this, checked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public interface OnFlightGamesChosenListener {
        void onFlightGamesChosen(ChooseFlightGamesDialog dialog, int choice);
    }
}
