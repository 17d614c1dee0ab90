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
 * A dialog fragment that displays the player names and allows the user to choose which one to edit.
 * The dialog does not record that selection, it is up to the calling activity to implement the
 * <code>OnPlayerSelectedListener</code> and record the selection.
 */
public class SelectPlayerDialogFragment extends AppCompatDialogFragment
{
    private static final String ARGS_KEY_IDS = "SelectPlayerDialog.ids";
    private static final String ARGS_KEY_NAMES = "SelectPlayerDialog.names";

    /**
     * Creates a new fragment instance.
     * @param ids Ids of the players
     * @param names Names of the players, in the same order as the ids
     */
    public static SelectPlayerDialogFragment newInstance(@NonNull String[] ids, @NonNull String[] names)
    {
        // The arrays are matched by index, so unequal lengths are rejected before anything is
        // stored.
        if (ids.length != names.length)
            throw new IllegalArgumentException("Ids and names do not have the same count");

        Bundle args = new Bundle();
        args.putStringArray(ARGS_KEY_IDS, ids);
        args.putStringArray(ARGS_KEY_NAMES, names);

        SelectPlayerDialogFragment frag = new SelectPlayerDialogFragment();
        frag.setArguments(args);

        return frag;
    }

    private OnPlayerSelectedListener listener;
    private String[] ids;
    private String[] names;


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The container activity must implement the callback interface
        listener = (OnPlayerSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
        {
            Bundle args = getArguments();
            if (args != null)
            {
                ids = args.getStringArray(ARGS_KEY_IDS);
                names = args.getStringArray(ARGS_KEY_NAMES);
            }
        } else
        {
            ids = savedInstanceState.getStringArray(ARGS_KEY_IDS);
            names = savedInstanceState.getStringArray(ARGS_KEY_NAMES);
        }

        // Check for required parameters
        if (ids == null)
        {
            throw new IllegalArgumentException("Missing player IDs from fragment arguments or saved instance state");
        }
        if (names == null)
        {
            throw new IllegalArgumentException("Missing player names from fragment arguments or saved instance state");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the dialog title and list items
        builder.setTitle(R.string.dialog_select_player_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the id is reported; the click index is shared with names, which
                        // newInstance keeps the same length.
                        listener.onPlayerSelected(SelectPlayerDialogFragment.this, ids[which]);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Both arrays are always saved; onCreate has already guaranteed they are non-null.
        outState.putStringArray(ARGS_KEY_IDS, ids);
        outState.putStringArray(ARGS_KEY_NAMES, names);
    }

    public interface OnPlayerSelectedListener
    {
        void onPlayerSelected(SelectPlayerDialogFragment dialog, String playerId);
    }
}
