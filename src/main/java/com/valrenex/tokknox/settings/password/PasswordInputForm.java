package com.valrenex.tokknox.settings.password;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Form for entering a new password twice. The password updater reads the input from it and
 * reports validation errors, progress and the outcome back to it.
 */
public interface PasswordInputForm {

    /**
     * Returns the new password entered by user.
     */
    @Nullable
    String getNewPassword();

    /**
     * Displays or hides the new password error.
     */
    void showNewPasswordError(boolean on, @Nullable String message);

    /**
     * Returns the confirmation of the new password entered by user.
     */
    @Nullable
    String getPasswordConfirmation();

    /**
     * Displays or hides the password confirmation error.
     */
    void showPasswordConfirmationError(boolean on, @Nullable String message);

    /**
     * Returns true if the form changes an admin password rather than a user's own password.
     */
    boolean isAdminPassword();

    /**
     * Shows the progress of the operation with the given message.
     */
    void showProgress(@NonNull String message);

    /**
     * Hides the progress shown by {@link #showProgress(String)}.
     */
    void dismissProgress();

    /**
     * Shows an error; error may be null.
     */
    void showError(@NonNull String message, @Nullable Throwable error);

    /**
     * Called when the operation completed successfully and the form is no longer needed.
     */
    void dismiss();
}
