/*
 * Reports a failed password update by pairing its UpdatePasswordRequestId with the exception. The
 * exception is passed straight to the ErrorEvent constructor.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.model.event.ErrorEvent;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;

public class UpdatePasswordErrorEvent extends ErrorEvent {

    private UpdatePasswordRequestId requestId;

    public UpdatePasswordErrorEvent(@NonNull final UpdatePasswordRequestId requestId, final Exception exception) {
        super(exception);
        this.requestId = requestId;
    }

    public UpdatePasswordRequestId getRequestId() {

        return requestId;
    }
}
