package com.valrenex.tokknox.settings.passwordreset;

import android.support.annotation.NonNull;

/**
 * Resets a user's password using the server's reset password feature.
 */
public interface PasswordResetter {

    /**
     * Sets the input form.
     */
    void setInputForm(@NonNull PasswordResetForm form);

    /**
     * Called when user completes the input form.
     *
     * @param inputForm the completed form
     */
    void onInputCompleted(@NonNull PasswordResetForm inputForm);
}
