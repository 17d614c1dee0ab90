/*
 * Reports a failed log-out, identified by a plain String request id rather than a typed id object.
 * An exception, which may be null, is passed to ErrorEvent.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.model.event.ErrorEvent;

public class UserLogOutErrorEvent extends ErrorEvent {
    private final String requestId;

    public UserLogOutErrorEvent(@NonNull final String requestId, @Nullable final Exception error) {
        super(error);
        this.requestId = requestId;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }
}
