/*
 * Validates the two fields of a password form, shows the result on the form, and passes a valid
 * new password to the subclass. On success it shows the progress and calls updatePassword. The
 * subclass later calls one of the two outcome methods, which act on the last form given to
 * setInputForm or onInputCompleted, and they do nothing if no form was ever supplied. All
 * user-visible texts are read from resources once, at construction.
 */
package com.valrenex.tokknox.settings.password;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.R;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link PasswordUpdater} that validates the form and shows its progress; subclasses perform the
 * actual update in {@link #updatePassword(String)} and report the outcome through
 * {@link #onPasswordUpdated()} or {@link #onUpdatePasswordError(Throwable)}.
 */
public abstract class BasePasswordUpdater implements PasswordUpdater {

    private final Context context;

    /**
     * These are resolved once so that validation does no resource lookups, and they use the locale
     * in effect when the updater is built.
     */
    private final String newPwdMissingError;
    private final String cfmPwdMissingError;
    private final String pwdMismatchError;

    private final String progressMessage;
    private final String failureMessage;

    /**
     * This holds the latest form, which the asynchronous outcome methods reach later; it stays
     * null until a form is supplied.
     */
    private PasswordInputForm form;

    protected BasePasswordUpdater(@NonNull Context context) {
        // The application context is kept so the updater does not hold on to an activity.
        this.context = context.getApplicationContext();
        final Resources resources = context.getResources();
        newPwdMissingError = resources.getString(R.string.error_msg_new_password_missing);
        cfmPwdMissingError = resources.getString(R.string.error_msg_confirm_password_missing);
        pwdMismatchError = resources.getString(R.string.error_msg_password_not_match);
        progressMessage = resources.getString(R.string.progress_msg_update_password);
        failureMessage = resources.getString(R.string.error_msg_update_password_failed);
    }

    @NonNull
    protected Context getContext() {
        return context;
    }

    @Override
    public void setInputForm(@NonNull PasswordInputForm form) {
        this.form = form;
    }

    /**
     * Runs every check before deciding, so all field errors are shown or cleared at once rather
     * than stopping at the first failure.
     */
    @Override
    public void onInputCompleted(@NonNull PasswordInputForm form) {
        // The form passed in replaces the stored one, so the outcome callbacks go to the form that
        // submitted most recently.
        this.form = form;

        boolean proceed = true;
        // validate new password
        final String newPwd = form.getNewPassword();
        // isBlank treats null, empty and whitespace-only text as missing, so a password of spaces
        // is rejected.
        if (StringUtils.isBlank(newPwd)) {
            form.showNewPasswordError(true, newPwdMissingError);
            proceed = false;
        } else {
            form.showNewPasswordError(false, null);
        }

        // validate confirmation password entry; a blank confirmation reports "missing" ahead of
        // "mismatch"
        final String cfmPwd = form.getPasswordConfirmation();
        if (StringUtils.isBlank(cfmPwd)) {
            form.showPasswordConfirmationError(true, cfmPwdMissingError);
            proceed = false;
        } else if (!StringUtils.equals(newPwd, cfmPwd)) {
            form.showPasswordConfirmationError(true, pwdMismatchError);
            proceed = false;
        } else {
            form.showPasswordConfirmationError(false, null);
        }

        if (proceed) {
            form.showProgress(progressMessage);
            // The password goes to the subclass exactly as typed, without trimming.
            updatePassword(newPwd);
        }
    }

    /**
     * Called with the validated new password once the progress is showing. The subclass must
     * finish with {@link #onPasswordUpdated()} or {@link #onUpdatePasswordError(Throwable)}.
     */
    protected abstract void updatePassword(@NonNull String newPassword);

    /**
     * Hides the progress and dismisses the form.
     */
    protected void onPasswordUpdated() {
        // The null check covers an outcome that arrives before any form was set.
        if (form != null) {
            form.dismissProgress();
            form.dismiss();
        }
    }

    /**
     * Hides the progress and shows the failure; error may be null.
     */
    protected void onUpdatePasswordError(@Nullable Throwable error) {
        if (form != null) {
            form.dismissProgress();
            form.showError(failureMessage, error);
        }
    }
}
