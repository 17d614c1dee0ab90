/*
 * Reports a failed password reset, keeping its non-null ResetPasswordRequestId. The exception may
 * be null and goes to ErrorEvent; getRequestId is marked non-null to match the constructor.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.model.event.ErrorEvent;
import com.valrenex.tokknox.users.model.request.ResetPasswordRequestId;

public class ResetPasswordErrorEvent extends ErrorEvent {
    private ResetPasswordRequestId requestId;

    public ResetPasswordErrorEvent(@NonNull ResetPasswordRequestId requestId,
                                   @Nullable Exception error) {
        super(error);
        this.requestId = requestId;
    }

    @NonNull
    public ResetPasswordRequestId getRequestId() {

        return requestId;
    }
}
