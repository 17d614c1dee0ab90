package com.valrenex.tokknox.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

/**
 * 
 * You can show indefinite-duration progress dialog and get notified
 * when it is canceled.
 *
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String STATE_KEY_MESSAGE = "DialogMessage";

    /**
     * Held weakly so that this fragment does not keep the listener alive. The listener is not
     * restored after the fragment is recreated and must be set again.
     */
    private WeakReference<ProgressDialogFragmentListener> listener;
    private String message;

    /**
     * Prepares an instance.
     * 
     * @param msg  The message which to show in the dialog.
     * 
     * @return  A DialogFragment instance to show.
     */
    public static ProgressDialogFragment newInstance(String msg) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        // Without a message no arguments are set, and the dialog is shown with a null message.
        if (msg != null) {
            Bundle args = new Bundle();
            args.putString(STATE_KEY_MESSAGE, msg);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());

        // The message is read here instead of in onCreate, so the dialog reflects either the
        // arguments or the state saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            // If we're being created for the first time, get the info passed in
            // the arguments.
            Bundle args = getArguments();
            if (args != null)
                message = args.getString(STATE_KEY_MESSAGE);
        } else
            message = savedInstanceState.getString(STATE_KEY_MESSAGE);

        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the dialog don't cancel it. The back key still can, and that reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (message != null) {
            outState.putString(STATE_KEY_MESSAGE, message);
        }
    }

    /**
     * Sets a new message to be displayed in the dialog.
     * 
     * @param msg  Message which to display.
     */
    public void setMessage(String msg) {
        this.message = msg;

        // getDialog returns null before the dialog is created or after it is dismissed, and no
        // dialog is updated then. The new message is kept either way and saved in the state.
        ProgressDialog dialog = (ProgressDialog)this.getDialog();
        if (dialog != null)
            dialog.setMessage(msg);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) {
            // The referenced listener may already have been garbage collected
            ProgressDialogFragmentListener current = listener.get();
            if (current != null)
                current.onCancel(this);
        }
    }
    
    public void setListener(ProgressDialogFragmentListener listener) {
        if (listener != null)
            this.listener = new WeakReference<>(listener);
        else
            this.listener = null;
    }

    /**
     * Interface with callback to process.
     * 
     *
     */
    public interface ProgressDialogFragmentListener {

        /**
         * Notification that the dialog was canceled.
         * 
         * @param dialog  The DialogFragment showing.
         */
        void onCancel(ProgressDialogFragment dialog);
    }

}
