/*
 * Confirms that the password reset identified by the given ResetPasswordRequestId finished. It
 * carries only that id, which must not be null.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.request.ResetPasswordRequestId;

public class PasswordResetEvent {
    private ResetPasswordRequestId requestId;


    public PasswordResetEvent(@NonNull final ResetPasswordRequestId requestId) {
        this.requestId = requestId;
    }

    @NonNull
    public ResetPasswordRequestId getRequestId() {
        return requestId;
    }
}
