/*
 * Failure event for either organization creation call, pairing the request ID with the cause
 * handed to ErrorEvent; the cause may be null, as passed by AdminApiEventsSource.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.AddOrganizationRequestId;
import com.valrenex.tokknox.model.event.ErrorEvent;

/**
 * Event notifying that adding organization is failed because of an error.
 */
public class AddOrganizationErrorEvent extends ErrorEvent {
    private AddOrganizationRequestId requestId;

    public AddOrganizationErrorEvent(@NonNull AddOrganizationRequestId requestId, Exception e) {
        super(e);
        this.requestId = requestId;
    }

    public AddOrganizationRequestId getRequestId() {
        return requestId;
    }
}
