/*
 * Asks the user to confirm saving an event's details and hands those details to the host activity
 * when they agree. newInstance puts the start and end in epoch milliseconds and the summary,
 * description and location into the fragment arguments, onCreate copies them into fields, and the
 * listener reads them through the getters on the sender it receives. Cancel only closes the
 * dialog.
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

public class ExportEventDialog extends AppCompatDialogFragment {
    private static final String ARGS_KEY_SUMMARY = "ExportEventDialog.Summary";
    private static final String ARGS_KEY_DESCRIPTION = "ExportEventDialog.Description";
    private static final String ARGS_KEY_LOCATION = "ExportEventDialog.Location";

    /**
     * -1 when the arguments lack a value, and the strings are then null.
     */
    private long start;
    private long end;
    private String summary;
    private String description;
    private String location;

    private OnConfirmationListener listener;

    public static ExportEventDialog newInstance(long eventStart, long eventEnd, String eventSummary,
                                                String eventDescription, String eventLocation) {
        // The values live in the fragment arguments, which the framework restores on recreation,
        // so no onSaveInstanceState is needed for them.
        Bundle args = new Bundle();
        args.putLong("FragArgKeys.Start", eventStart);
        args.putLong("FragArgKeys.End", eventEnd);
        args.putString(ARGS_KEY_SUMMARY, eventSummary);
        args.putString(ARGS_KEY_DESCRIPTION, eventDescription);
        args.putString(ARGS_KEY_LOCATION, eventLocation);
        ExportEventDialog instance = new ExportEventDialog();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // OnConfirmationListener.
        listener = (OnConfirmationListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            start = args.getLong("FragArgKeys.Start", -1);
            end = args.getLong("FragArgKeys.End", -1);
            summary = args.getString(ARGS_KEY_SUMMARY);
            description = args.getString(ARGS_KEY_DESCRIPTION);
            location = args.getString(ARGS_KEY_LOCATION);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_export_event_title)
                .setMessage(R.string.dialog_export_event_message)
                .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the dialog itself; the receiver pulls the event values through
                        // the getters below.
                        listener.onConfirm(ExportEventDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * The getters hold their values from onCreate on; called earlier, they return 0 or null.
     */
    public long getEventStart() {
        return start;
    }

    public long getEventEnd() {
        return end;
    }

    public String getEventSummary() {
        return summary;
    }

    public String getEventDescription() {
        return description;
    }

    public String getEventLocation() {
        return location;
    }

    public interface OnConfirmationListener {
        void onConfirm(ExportEventDialog sender);
    }
}
