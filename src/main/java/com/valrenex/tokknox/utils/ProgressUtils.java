/*
 * Shows user feedback in three forms: a non-cancelable progress dialog kept per fragment manager,
 * long error toasts whose text is chosen from the exception or response, and snackbars built on
 * one shared base style. Progress dialogs are located by a fixed tag, so a second show updates the
 * existing dialog's message instead of stacking another, and dismiss must go through the same kind
 * of fragment manager (the activity's support manager or a fragment's child manager) that show
 * used. Each snackbar method starts from createBasicSnackbar, then sets duration and an action
 * before handing the bar to SnackbarManager for the given activity.
 */
package com.valrenex.tokknox.utils;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.ui.ProgressDialogFragment;

import org.apache.commons.lang3.StringUtils;

public final class ProgressUtils {

    private static final String TAG = "ProgressUtils";

    /**
     * Every progress dialog is added and looked up under this one tag, so show can reuse an
     * existing dialog and dismiss can find it; both depend on the tag matching.
     */
    private static final String PROGRESS_DIALOG_TAG = "ProgressDialog";

    /**
     * Shared listener for the plain error bars below; it only closes the bar whose action was
     * tapped, so one instance serves every snackbar.
     */
    public static final ActionClickListener DISMISS_ACTION = new ActionClickListener() {

        @Override
        public void onActionClicked(Snackbar snackbar) {
            snackbar.dismiss();
        }
    };

    /**
     * Private so the class is used only through its static methods.
     */
    private ProgressUtils() {}

    /*************** Progress dialog *****************/
    public static void showProgressDialog(@NonNull FragmentActivity activity, @StringRes int msgResourceId) {
        // Resolves the string resource here, so every public overload ends in the private
        // FragmentManager version.
        showProgressDialog(activity.getSupportFragmentManager(), activity.getString(msgResourceId));
    }

    /**
     * Uses the fragment's child manager, which is separate from the activity's manager, so only
     * dismissProgressDialog(Fragment) on the same fragment will find this dialog.
     */
    public static void showProgressDialog(@NonNull Fragment fragment, @StringRes int msgResourceId) {
        showProgressDialog(fragment.getChildFragmentManager(), fragment.getString(msgResourceId));
    }

    public static void showProgressDialog(@NonNull FragmentActivity activity, @NonNull String message) {
        showProgressDialog(activity.getSupportFragmentManager(), message);
    }

    public static void showProgressDialog(@NonNull Fragment fragment, @NonNull String message) {
        showProgressDialog(fragment.getChildFragmentManager(), message);
    }

    /**
     * A dialog already registered under the tag is reused: its message is replaced and a warning
     * logged, so back-to-back calls leave one dialog showing the latest message.
     */
    private static void showProgressDialog(@NonNull FragmentManager fm, @NonNull String message) {
        ProgressDialogFragment progressDlg = (ProgressDialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progressDlg != null) {
            TokKnoxLog.w(TAG, "Progress dialog is already shown, update its message instead.");
            progressDlg.setMessage(message);
        }
        else {
        progressDlg = ProgressDialogFragment.newInstance(message);
            // Not cancelable, so back presses and outside taps don't close it; it stays until one
            // of the dismissProgressDialog methods is called.
            progressDlg.setCancelable(false);
            progressDlg.show(fm, PROGRESS_DIALOG_TAG);
        }
    }

    /**
     * Looks up the dialog in the activity's support manager; when none is found it only logs a
     * warning, so a repeated call does nothing else.
     */
    public static void dismissProgressDialog(FragmentActivity activity) {
        ProgressDialogFragment progressDlg = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
        else {
            TokKnoxLog.w(TAG, "Progress dialog with tag %s not found.", PROGRESS_DIALOG_TAG);
        }
    }

    /**
     * Looks only in the fragment's child manager, matching showProgressDialog(Fragment, ...).
     */
    public static void dismissProgressDialog(Fragment fragment) {
        ProgressDialogFragment progressDlg = (ProgressDialogFragment) fragment.getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
        else {
            TokKnoxLog.w(TAG, "Progress dialog with tag %s not found.", PROGRESS_DIALOG_TAG);
        }
    }
    /***************End Progress dialog *****************/

    /***************Error message toast *****************/
    public static void showErrorToast(Context context, SpiceException e, int defaultErrMsgResId) {
        // Starts from the caller's default and narrows it by the exception's cause: a
        // NoNetworkException selects the no-network message, and an API exception whose error
        // message equals "Not Logged In", ignoring case, selects the not-logged-in message. A null
        // exception, a null cause or any other cause keeps the default.
        int errMsgResId = defaultErrMsgResId;
        if (e != null) {
            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof NoNetworkException) {
                    errMsgResId = R.string.error_msg_no_network;
                }
                else if (cause instanceof TokKnoxApiException) {
                    TokKnoxApiException apiEx = (TokKnoxApiException) cause;
                    // StringUtils.equalsIgnoreCase accepts null, so an API error with no message
                    // keeps the default.
                    if (StringUtils.equalsIgnoreCase(apiEx.getErrorMessage(), "Not Logged In")) {
                        errMsgResId = R.string.error_msg_not_logged_in;
                    }
                }
            }
        }
        Toast.makeText(context, errMsgResId, Toast.LENGTH_LONG).show();
    }

    public static void showErrorToast(Context context, ApiResponse result, int defaultErrMsgResId) {
        int errMsgResId = defaultErrMsgResId;
        // result must be non-null because its field is read directly; only an error message of
        // "Not Logged In", in any letter case, replaces the default.
        if (StringUtils.equalsIgnoreCase(result.errorMessage, "Not Logged In")) {
            errMsgResId = R.string.error_msg_not_logged_in;
        }
        Toast.makeText(context, errMsgResId, Toast.LENGTH_LONG).show();
    }
    /***************End Error message toast *****************/

    /************** SnackBars *****************/
    public static void showResult(@NonNull Activity activity, int msgResId) {
        // Short duration and no action: results are brief confirmations, unlike the error bars
        // below.
        Snackbar resultBar = createBasicSnackbar(activity, msgResId)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
        SnackbarManager.show(resultBar, activity);
    }

    public static void showResult(@NonNull Activity activity, String message) {
        Snackbar resultBar = createBasicSnackbar(activity, message)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
        SnackbarManager.show(resultBar, activity);
    }

    /**
     * Base style for every bar here: multi-line text and the accent color for the action label.
     * The bar is returned unshown so callers can set duration and action before showing it.
     */
    public static Snackbar createBasicSnackbar(@NonNull Activity activity, int msgResId) {
        return Snackbar.with(activity).type(SnackbarType.MULTI_LINE).text(msgResId).actionColorResource(R.color.color_accent);
    }

    /**
     * Formats the resource string with the arguments first; e.g. a resource "%1$d files failed"
     * with argument 3 gives "3 files failed".
     */
    public static Snackbar createBasicSnackbar(@NonNull Activity activity, int msgResId, Object... msgArgs) {
        return Snackbar.with(activity).type(SnackbarType.MULTI_LINE).text(String.format(activity.getString(msgResId), msgArgs)).actionColorResource(R.color.color_accent);
    }

    public static Snackbar createBasicSnackbar(@NonNull Activity activity, String message) {
        return Snackbar.with(activity).type(SnackbarType.MULTI_LINE).text(message).actionColorResource(R.color.color_accent);
    }

    /**
     * Long duration with a Dismiss action wired to DISMISS_ACTION, the same setup used by the next
     * three overloads.
     */
    public static void showError(@NonNull Activity activity, int errorMsgResId) {
        Snackbar errorBar = createBasicSnackbar(activity, errorMsgResId)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .actionLabel(R.string.action_dismiss)
                .actionListener(DISMISS_ACTION);
        SnackbarManager.show(errorBar, activity);
    }

    public static void showError(@NonNull Activity activity, String errorMessage) {
        Snackbar errorBar = createBasicSnackbar(activity, errorMessage)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .actionLabel(R.string.action_dismiss)
                .actionListener(DISMISS_ACTION);
        SnackbarManager.show(errorBar, activity);
    }

    public static void showError(@NonNull Activity activity, @Nullable Throwable e, @StringRes int fallbackErrorMessage) {
        // The text comes from ErrorUtils.getErrorMessage, given the possibly null throwable and
        // the fallback resource, and is used as the bar's message.
        Snackbar errorBar = createBasicSnackbar(activity, ErrorUtils.getErrorMessage(activity, e, fallbackErrorMessage))
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .actionLabel(R.string.action_dismiss)
                .actionListener(DISMISS_ACTION);
        SnackbarManager.show(errorBar, activity);
    }

    public static void showError(@NonNull Activity activity, @Nullable Throwable e, @NonNull String fallbackErrorMessage) {
        Snackbar errorBar = createBasicSnackbar(activity, ErrorUtils.getErrorMessage(activity, e, fallbackErrorMessage))
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .actionLabel(R.string.action_dismiss)
                .actionListener(DISMISS_ACTION);
        SnackbarManager.show(errorBar, activity);
    }

    public static void showError(@NonNull Activity activity, @Nullable Throwable e, @StringRes int fallbackErrorMessage, @StringRes int actionLabel, @NonNull ActionClickListener action) {
        // Indefinite duration: the bar doesn't time out, leaving the caller-supplied action, such
        // as a retry, for the user to tap.
        Snackbar errorBar = createBasicSnackbar(activity, ErrorUtils.getErrorMessage(activity, e, fallbackErrorMessage))
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .actionLabel(actionLabel)
                .actionListener(action);
        SnackbarManager.show(errorBar, activity);
    }

    public static void showError(@NonNull Activity activity, @Nullable Throwable e, @NonNull String fallbackErrorMessage, @NonNull String actionLabel, @NonNull ActionClickListener action) {
        Snackbar errorBar = createBasicSnackbar(activity, ErrorUtils.getErrorMessage(activity, e, fallbackErrorMessage))
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .actionLabel(actionLabel)
                .actionListener(action);
        SnackbarManager.show(errorBar, activity);
    }

    public static void showError(@NonNull Activity activity, int errorMsgResId, int actionLabelResId, @NonNull ActionClickListener action) {
        Snackbar errorBar = createBasicSnackbar(activity, errorMsgResId)
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .actionLabel(actionLabelResId)
                .actionListener(action);
        SnackbarManager.show(errorBar, activity);
    }

    public static void showError(@NonNull Activity activity, int errorMsgResId, int actionLabelResId, @NonNull ActionClickListener action, Object... errorMsgArgs) {
        // With no extra arguments Java picks the non-varargs overload above, so this one runs only
        // when errorMsgArgs are given for formatting.
        Snackbar errorBar = createBasicSnackbar(activity, errorMsgResId, errorMsgArgs)
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .actionLabel(actionLabelResId)
                .actionListener(action);
        SnackbarManager.show(errorBar, activity);
    }

    public static void dismissCurrentSnackbar() {
        // The null check covers the case where no bar is current.
        Snackbar sb = SnackbarManager.getCurrentSnackbar();
        if (sb != null) {
            sb.dismiss();
        }
    }
    /************** End SnackBars *****************/
}
