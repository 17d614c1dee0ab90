package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

/**
 * Log-out finished; identified by a plain String request id.
 */
public class UserLoggedOutEvent {
    private final String requestId;

    /**
     * Instantiates a new User logged out event.
     *
     * @param requestId the request id (requestId) for the log out request
     */
    public UserLoggedOutEvent(@NonNull final String requestId) {
        this.requestId = requestId;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }
}
