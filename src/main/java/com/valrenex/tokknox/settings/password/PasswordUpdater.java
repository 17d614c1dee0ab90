package com.valrenex.tokknox.settings.password;

import android.support.annotation.NonNull;

/**
 * Updates a password with the new one entered in a {@link PasswordInputForm}.
 */
public interface PasswordUpdater {

    /**
     * Sets the input form.
     */
    void setInputForm(@NonNull PasswordInputForm form);

    /**
     * Called when user completes the input form.
     *
     * @param inputForm the completed form
     */
    void onInputCompleted(@NonNull PasswordInputForm inputForm);
}
