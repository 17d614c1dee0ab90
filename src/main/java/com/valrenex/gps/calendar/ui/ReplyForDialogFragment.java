/*
 * Offers a list of names in a dialog and reports the chosen entry's id and name to the hosting
 * activity. newInstance flattens an id-to-name map into two parallel string arrays in the fragment
 * arguments. onCreate restores the arrays from saved state if present, otherwise from those
 * arguments, and onSaveInstanceState writes them back so they survive recreation. The hosting
 * activity must implement OnSelectionListener, which onAttach captures and the list click handler
 * calls.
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

import java.util.Map;
import java.util.Set;

/**
 * A dialog fragment that displays the player names and allows the user to choose which one to reply for.
 * The dialog does not record that selection.  The calling activity must implement the <code>OnSelectionListener</code>
 * and record the selection.
 */
public class ReplyForDialogFragment extends AppCompatDialogFragment
{
    private static final String ARGS_KEY_IDS = "ReplyForDialog.Ids";
    private static final String ARGS_KEY_NAMES = "ReplyForDialog.Names";

    public static ReplyForDialogFragment newInstance(Map<String, String> idsToName)
    {
        Bundle args = new Bundle();

        // Unpack the map into arrays
        Set<String> ids = idsToName.keySet();
        // Ids are copied in the map's key iteration order, which fixes the order in which the
        // names appear in the dialog.
        String[] idsArray = new String[ids.size()];
        int i = 0;
        for(String id : ids)
        {
            idsArray[i++] = id;
        }
        args.putStringArray(ARGS_KEY_IDS, idsArray);

        String[] namesArray = new String[idsArray.length];
        i = 0;
        // Names are looked up by the copied ids rather than by iterating the map's values, so
        // index i in both arrays always refers to the same entry.
        for(String id : idsArray)
        {
            namesArray[i++] = idsToName.get(id);
        }
        args.putStringArray(ARGS_KEY_NAMES, namesArray);

        ReplyForDialogFragment frag = new ReplyForDialogFragment();
        frag.setArguments(args);

        return frag;
    }

    private OnSelectionListener listener;
    private String[] ids;
    private String[] names;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The container activity must implement the callback interface
        listener = (OnSelectionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments; both are written under the same keys,
        // so either source yields the same pair of arrays.
        if (savedInstanceState != null)
        {
            ids = savedInstanceState.getStringArray(ARGS_KEY_IDS);
            names = savedInstanceState.getStringArray(ARGS_KEY_NAMES);
        } else
        {
            Bundle args = getArguments();
            if (args != null)
            {
                ids = args.getStringArray(ARGS_KEY_IDS);
                names = args.getStringArray(ARGS_KEY_NAMES);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The arrays are saved only when both were loaded; otherwise nothing is written, and a
        // recreated fragment falls back to its arguments.
        if (ids != null && names != null)
        {
            outState.putStringArray(ARGS_KEY_IDS, ids);
            outState.putStringArray(ARGS_KEY_NAMES, names);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the dialog title and list items
        builder.setTitle(R.string.dialog_reply_for_title)
        .setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            // which is the clicked row's index into names, and the same index picks the matching
            // id.
            listener.onSelection(ReplyForDialogFragment.this, ids[which], names[which]);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface OnSelectionListener
    {
        void onSelection(ReplyForDialogFragment dialog, String id, String name);
    }
}
