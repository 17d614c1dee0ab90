/*
 * Implements a Spice listener tied to an activity or a fragment. Every outcome first dismisses the
 * fragment tagged "ProgressDialog". Success then shows a success toast, a NoNetworkException shows
 * a network error dialog, and any other failure shows a failure toast. The host is held through a
 * WeakReference, so once it is collected each step logs and skips its UI work. Each constructor
 * sets exactly one reference, and the activity is checked first.
 */
package com.valrenex.tokknox.robospice;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.ui.NetworkErrorDialogFragment;
import com.valrenex.tokknox.ui.ProgressDialogFragment;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.lang.ref.WeakReference;

/**
 * Base request listeners class which contains some common handling code.
 */
public class TokKnoxRequestListener<RESULT> implements PendingRequestListener<RESULT> {

    private static final String TAG = "BaseReqListener";
    private WeakReference<FragmentActivity> activity;
    private WeakReference<Fragment> fragment;
    /**
     * String resource IDs, passed straight to Toast.makeText.
     */
    private int successMsgResId;
    private int failureMsgResId;

    /**
     * Creates an activity based request listener.
     *
     * @param successMsgResId String resource ID for the message to display if API succeeds.
     * @param failureMsgResId String resource ID for the message to display if API fails.
     */
    public TokKnoxRequestListener(FragmentActivity activity, int successMsgResId, int failureMsgResId) {
        this.activity = new WeakReference<FragmentActivity>(activity);

        this.successMsgResId = successMsgResId;
        this.failureMsgResId = failureMsgResId;
    }

    /**
     * Creates a fragment based request listener.
     *
     * @param successMsgResId String resource ID for the message to display if API succeeds.
     * @param failureMsgResId String resource ID for the message to display if API fails.
     */
    public TokKnoxRequestListener(Fragment fragment, int successMsgResId, int failureMsgResId) {
        this.fragment = new WeakReference<Fragment>(fragment);

        this.successMsgResId = successMsgResId;
        this.failureMsgResId = failureMsgResId;
    }

    @Override
    public void onRequestFailure(SpiceException e) {
        // The progress dialog is dismissed before the error dialog or toast appears.
        onRequestExecuted();
        // Network failures get a dialog instead of the failure toast.
        if (e instanceof NoNetworkException) {
            onNetworkError(e);
        } else {
            showCompletionMessage(false);
        }
    }

    @Override
    public void onRequestSuccess(RESULT result) {
        onRequestExecuted();
        showCompletionMessage(true);
    }

    @Override
    public void onRequestNotFound() {
        // A request that is not found only clears the progress dialog and shows no message.
        onRequestExecuted();
    }

    protected void onRequestExecuted() {
        FragmentManager fragmentManager = null;
        if (activity != null) {
            FragmentActivity act = activity.get();
            if (act != null) {
                // An activity looks up the dialog in its support manager and a fragment in its
                // child manager, so the progress dialog must have been shown through the matching
                // manager.
                fragmentManager = act.getSupportFragmentManager();
            }
        } else if (fragment != null) {
            Fragment frag = fragment.get();
            if (frag != null) {
                fragmentManager = frag.getChildFragmentManager();
            }
        } else {
            // Reached only when neither reference was set; the public constructors always set one.
            throw new UnsupportedOperationException("Activity or fragment not set in this listener!");
        }
        if (fragmentManager != null) {
            // A fragment of another type under this tag would cause a ClassCastException here.
            ProgressDialogFragment progressDialog = (ProgressDialogFragment) fragmentManager.findFragmentByTag("ProgressDialog");
            if (progressDialog != null) {
                progressDialog.dismiss();
            } else {
                TokKnoxLog.d(TAG, "Progress dialog not found.");
            }
        } else {
            TokKnoxLog.w(TAG, "Activity or fragment instance is gone. Skipped processing in "
                    + "onRequestExecuted().");
        }
    }

    protected void onNetworkError(SpiceException spiceEx) {
        spiceEx.printStackTrace();
        TokKnoxLog.e(TAG, "Request failed, exception: %s", spiceEx.getMessage());

        FragmentManager fragmentManager = null;
        if (activity != null) {
            FragmentActivity act = activity.get();
            if (act != null) {
                fragmentManager = act.getSupportFragmentManager();
            }
        } else if (fragment != null) {
            Fragment frag = fragment.get();
            if (frag != null) {
                fragmentManager = frag.getChildFragmentManager();
            }
        } else {
            throw new UnsupportedOperationException("Activity or fragment not set in this listener!");
        }
        if (fragmentManager != null) {
            // Build a network error dialog
            NetworkErrorDialogFragment dialog = new NetworkErrorDialogFragment();
            dialog.show(fragmentManager, "NetworkErrorDialog");
        } else {
            TokKnoxLog.w(TAG, "Activity or fragment instance is gone. Skipped processing in "
                    + "onNetworkError().");
        }
    }

    protected void showCompletionMessage(boolean success) {
        Context ctx = null;
        if (activity != null) {
            ctx = activity.get();
        } else if (fragment != null) {
            Fragment frag = fragment.get();
            if (frag != null) {
                // A detached fragment returns null from getActivity(), which leads to the skip
                // branch below.
                ctx = frag.getActivity();
            }
        }
        // Unlike the dialog methods, this one only logs when no host is set and never throws.
        if (ctx != null) {
            Toast.makeText(ctx,
                    success ? successMsgResId : failureMsgResId,
                    Toast.LENGTH_SHORT).show();
        } else {
            TokKnoxLog.w(TAG, "Activity or fragment instance is gone. Skipped processing in "
                    + "showCompletionMessage().");
        }
    }
}
