/*
 * Collects the title resource ID, calendar names and initial checked states in newInstance and
 * stores them as fragment arguments. On creation the fragment reads the same keys from saved state
 * if there is one, otherwise from the arguments, and fails fast if any are missing. Each checkbox
 * toggle writes into the selections array. That array is saved across recreation and handed to the
 * host activity when OK is pressed. The host activity must implement OnCalendarsChosenListener.
 */
package com.valrenex.gps.calendar.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.CalendarsList;

/**
 * Dialog to choose which calendars to show
 */
public class ChooseCalendarsDialog extends AppCompatDialogFragment {

    /**
     * The same keys serve both the fragment arguments and the saved instance state, so both
     * restore paths in onCreate read identical entries.
     */
    private static final String ARGS_KEY_TITLE_RES_ID = "ArgsKey.titleResId";
    private static final String ARGS_KEY_CALENDAR_NAMES = "ArgsKey.calendarNames";
    private static final String ARGS_KEY_SELECTIONS = "ArgsKey.selections";

    /**
     * -1 marks "not set"; onCreate rejects any value that is not positive.
     */
    private int titleResId = -1;
    private String[] names;
    private boolean[] selections;
    private OnCalendarsChosenListener listener;

    /**
     * Rejects a non-positive title ID, an empty calendar list, or a selection array whose length
     * differs from the calendar count. Names are then taken in the list's iteration order so index
     * i of names matches index i of selected.
     */
    public static ChooseCalendarsDialog newInstance(int titleResId,
                                                    @NonNull CalendarsList calendars,
                                                    @NonNull boolean[] selected) {
        if (titleResId <= 0)
            throw new IllegalArgumentException("Must supply the resource ID of the title");
        if (calendars.isEmpty())
            throw new IllegalArgumentException("Must supply at least one calendar");
        if (selected.length != calendars.size())
            throw new IllegalArgumentException("Must supply the selections matching the count of calendars");

        String[] calendarNames = new String[calendars.size()];
        int i = 0;
        for (Calendar cal : calendars) {
            calendarNames[i++] = cal.getName();
        }

        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_TITLE_RES_ID, titleResId);
        args.putStringArray(ARGS_KEY_CALENDAR_NAMES, calendarNames);
        args.putBooleanArray(ARGS_KEY_SELECTIONS, selected);

        ChooseCalendarsDialog frag = new ChooseCalendarsDialog();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casts the host activity, so attaching to an activity that does not implement the
        // listener throws ClassCastException.
        listener = (OnCalendarsChosenListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred because it holds the selections as toggled by the user, while
        // the arguments still hold the initial values.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                titleResId = args.getInt(ARGS_KEY_TITLE_RES_ID, -1);
                names = args.getStringArray(ARGS_KEY_CALENDAR_NAMES);
                selections = args.getBooleanArray(ARGS_KEY_SELECTIONS);
            }
        } else {
            titleResId = savedInstanceState.getInt(ARGS_KEY_TITLE_RES_ID, -1);
            names = savedInstanceState.getStringArray(ARGS_KEY_CALENDAR_NAMES);
            selections = savedInstanceState.getBooleanArray(ARGS_KEY_SELECTIONS);
        }

        // Missing data throws here, before onCreateDialog would use it.
        if (titleResId <= 0) {
            throw new IllegalArgumentException("Missing resource ID of the title in fragment arguments or saved instance state");
        }
        if (names == null) {
            throw new IllegalArgumentException("Missing calendar names in fragment arguments or saved instance state");
        }
        if (selections == null) {
            throw new IllegalArgumentException("Missing selections in fragment arguments or saved instance state");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the current selections array, including toggles made so far, so a recreated
        // dialog shows the same checks.
        outState.putStringArray(ARGS_KEY_CALENDAR_NAMES, names);
        outState.putInt(ARGS_KEY_TITLE_RES_ID, titleResId);
        outState.putBooleanArray(ARGS_KEY_SELECTIONS, selections);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleResId)
                .setMultiChoiceItems(names, selections, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Updates the shared selections array in place; the dialog shows its
                        // checks from this same array.
                        selections[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the live selections array itself to the host rather than a
                        // separate copy.
                        listener.onCalendarsChosen(ChooseCalendarsDialog.this, selections);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
        ;
        return builder.create();
    }

    public interface OnCalendarsChosenListener {
        void onCalendarsChosen(ChooseCalendarsDialog dialog, boolean[] selections);
    }

}
