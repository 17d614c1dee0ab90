/*
 * Confirms that the password update identified by the given UpdatePasswordRequestId finished. It
 * carries only that id, with no other result data.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;

public class PasswordUpdatedEvent {
    private UpdatePasswordRequestId requestId;

    public PasswordUpdatedEvent(@NonNull final UpdatePasswordRequestId requestId) {
        this.requestId = requestId;
    }

    public UpdatePasswordRequestId getRequestId() {
        return requestId;
    }
}
