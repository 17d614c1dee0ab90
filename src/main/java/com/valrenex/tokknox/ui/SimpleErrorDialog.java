/*
 * Shows an error alert whose title and message come either from string resource ids or from
 * literal strings. Each factory stores its values in the fragment's arguments bundle.
 * onCreateDialog reads them back from the saved state if there is one, otherwise from the
 * arguments, and a literal string takes precedence over an id. onSaveInstanceState writes the
 * current values under the same keys so a recreated dialog shows the same text. The hosting
 * activity must implement DismissalListener, which is notified when the positive button is pressed
 * or the dialog is cancelled.
 */
package com.valrenex.tokknox.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.tokknox.R;

public class SimpleErrorDialog extends AppCompatDialogFragment {
    /**
     * These keys are shared by the arguments bundle and the saved-state bundle, so onCreateDialog
     * reads either one with the same lookups.
     */
    private static final String ERR_MSG_ID_STATE_KEY = "com.valrenex.rapntokapp.ui.SimpleErrorDialog.ERR_MSG_ID_STATE_KEY";
    private static final String ERR_MSG_STATE_KEY = "com.valrenex.rapntokapp.ui.SimpleErrorDialog.ERR_MSG_STATE_KEY";
    private static final String TITLE_MSG_ID_STATE_KEY = "com.valrenex.rapntokapp.ui.SimpleErrorDialog.TITLE_MSG_ID_STATE_KEY";
    private static final String TITLE_MSG_STATE_KEY = "com.valrenex.rapntokapp.ui.SimpleErrorDialog.TITLE_MSG_STATE_KEY";

    public interface DismissalListener {
        void onDismiss(DialogFragment dialog);
    }

    /**
     * An id of 0 is treated as absent by onCreateDialog, so passing 0 leaves the default message
     * id in place.
     */
    public static SimpleErrorDialog newInstance(int errMsgId) {
        SimpleErrorDialog fragment = new SimpleErrorDialog();

        Bundle args = new Bundle();
        args.putInt(ERR_MSG_ID_STATE_KEY, errMsgId);
        fragment.setArguments(args);

        return fragment;
    }

    public static SimpleErrorDialog newInstance(int titleMsgId, int errMsgId) {
        SimpleErrorDialog fragment = new SimpleErrorDialog();

        Bundle args = new Bundle();
        args.putInt(TITLE_MSG_ID_STATE_KEY, titleMsgId);
        args.putInt(ERR_MSG_ID_STATE_KEY, errMsgId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A null is rejected here because onCreateDialog skips null strings and would quietly show the
     * default message instead.
     */
    public static SimpleErrorDialog newInstance(String errMsg) {
        if (errMsg == null) {
            throw new IllegalArgumentException("Must supply an error message");
        }
        SimpleErrorDialog fragment = new SimpleErrorDialog();

        Bundle args = new Bundle();
        args.putString(ERR_MSG_STATE_KEY, errMsg);
        fragment.setArguments(args);

        return fragment;
    }

    public static SimpleErrorDialog newInstance(String title, String errMsg) {
        if (title == null) {
            throw new IllegalArgumentException("Must supply a title message");
        }
        if (errMsg == null) {
            throw new IllegalArgumentException("Must supply an error message");
        }
        SimpleErrorDialog fragment = new SimpleErrorDialog();

        Bundle args = new Bundle();
        args.putString(TITLE_MSG_STATE_KEY, title);
        args.putString(ERR_MSG_STATE_KEY, errMsg);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * These are the defaults shown when a factory supplies no title, or supplies no message in
     * either form.
     */
    private int titleMsgId = R.string.dialog_simple_error_title;
    private String titleMsg;
    private int errMsgId = R.string.dialog_simple_error_message_unknown_error;
    private String errMsg;
    private DismissalListener listener;

    /**
     * Returns the default id until onCreateDialog has read the bundle; after newInstance(String)
     * it still returns the default, since only the literal string is set.
     */
    public int getErrorMessageResourceId() {
        return errMsgId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // DismissalListener.
        listener = (DismissalListener) activity;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args;
        // Saved state is preferred because onSaveInstanceState writes both ids and any strings
        // that are set, which together are the complete current content.
        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else {
            args = getArguments();
        }
        if (args != null) {
            // getInt returns 0 for a missing key, so 0 keeps the field's default. For example,
            // newInstance("Oops") stores no id key, so errMsgId stays the default while errMsg
            // becomes "Oops".
            int id = args.getInt(ERR_MSG_ID_STATE_KEY);
            if (id != 0) {
                errMsgId = id;
            }
            String msg = args.getString(ERR_MSG_STATE_KEY);
            if (msg != null) {
                errMsg = msg;
            }
            id = args.getInt(TITLE_MSG_ID_STATE_KEY);
            if (id != 0) {
                titleMsgId = id;
            }
            msg = args.getString(TITLE_MSG_STATE_KEY);
            if (msg != null) {
                titleMsg = msg;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.dialog_simple_error_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDismiss(SimpleErrorDialog.this);
            }
        });
        // A literal title wins over titleMsgId, which is only used when no string was given.
        if (titleMsg != null) {
            builder.setTitle(titleMsg);
        } else {
            builder.setTitle(titleMsgId);
        }
        if (errMsg != null) {
            builder.setMessage(errMsg);
        } else {
            builder.setMessage(errMsgId);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both ids are always saved, but strings only when set, so a restored dialog falls back to
        // the id exactly as the first one did.
        if (errMsg != null) {
            outState.putString(ERR_MSG_STATE_KEY, errMsg);
        }
        outState.putInt(ERR_MSG_ID_STATE_KEY, errMsgId);
        if (titleMsg != null) {
            outState.putString(TITLE_MSG_STATE_KEY, titleMsg);
        }
        outState.putInt(TITLE_MSG_ID_STATE_KEY, titleMsgId);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel, for example from the back key, notifies the listener just as the positive
        // button does.
        listener.onDismiss(this);
    }

}
