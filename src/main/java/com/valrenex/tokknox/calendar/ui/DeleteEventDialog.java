/*
 * Asks the user to confirm deleting a calendar event and reports the chosen scope to the host
 * activity. Whether the event recurs decides if an extra option for this and all future
 * occurrences is offered; the factory sets that flag, onSaveInstanceState keeps it and
 * onCreateDialog restores it before building the dialog. The host activity must implement
 * OnConfirmationListener, since onAttach casts it.
 */
package com.valrenex.tokknox.calendar.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.tokknox.R;

public class DeleteEventDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    private static final String STATE_KEY_RECURRING = "DeleteEventDialog.recurring";

    /**
     * Set by newInstance(boolean) on the field rather than in arguments, which is why
     * onSaveInstanceState has to persist it.
     */
    private boolean recurring;
    private OnConfirmationListener listener;

    /**
     * Behaves like newInstance(false), since recurring keeps its default of false.
     */
    public static DeleteEventDialog newInstance() {
        return new DeleteEventDialog();
    }

    public static DeleteEventDialog newInstance(boolean recurring) {
        DeleteEventDialog dialog = new DeleteEventDialog();
        dialog.recurring = recurring;
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnConfirmationListener.
        listener = (OnConfirmationListener) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_RECURRING, recurring);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            recurring = savedInstanceState.getBoolean(STATE_KEY_RECURRING);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (recurring) {
            builder.setTitle(R.string.dialog_delete_recurring_event_title)
                    .setMessage(R.string.dialog_delete_recurring_event_messsage)
                    .setPositiveButton(R.string.dialog_delete_recurring_event_positive_button, this)
                    .setNeutralButton(R.string.dialog_delete_recurring_event_neutral_button, this)
                    .setNegativeButton(android.R.string.cancel, this);
        } else {
            builder.setTitle(R.string.dialog_delete_single_event_title)
                    .setMessage(R.string.dialog_delete_single_event_message)
                    .setPositiveButton(R.string.dialog_delete_single_event_positive_button, this)
                    .setNegativeButton(android.R.string.cancel, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive means delete only this event, whether or not it recurs; the neutral button
        // exists only for recurring events, and cancel reports nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onConfirmation(this, OnConfirmationListener.DELETE_MODE_SINGLE);
        } else if (which == DialogInterface.BUTTON_NEUTRAL && recurring) {
            listener.onConfirmation(this, OnConfirmationListener.DELETE_MODE_THIS_AND_ALL_FUTURE);
        }
    }

    public interface OnConfirmationListener {

        /**
         * Delete scopes passed to onConfirmation.
         */
        int DELETE_MODE_SINGLE = 0;
        int DELETE_MODE_THIS_AND_ALL_FUTURE = 1;

        void onConfirmation(DeleteEventDialog sender, int deleteMode);
    }
}
