package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.AddUserRequestId;
import com.valrenex.tokknox.model.event.ErrorEvent;

/**
 * Event notifying that adding user is failed because of an error.
 */
public class AddUserErrorEvent extends ErrorEvent {
    /**
     * The ID returned by addUser, used to match this failure to its request.
     */
    private AddUserRequestId requestId;

    /**
     * The exception may be null when the failure has no cause.
     */
    public AddUserErrorEvent(@NonNull AddUserRequestId requestId, Exception e) {
        super(e);
        this.requestId = requestId;
    }

    public AddUserRequestId getRequestId() {
        return requestId;
    }
}
