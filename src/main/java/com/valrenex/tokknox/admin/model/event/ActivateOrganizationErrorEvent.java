package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.ActivateOrganizationRequestId;
import com.valrenex.tokknox.model.event.ErrorEvent;

/**
 * Event notifying that organization activation or deactivation is failed because of an error.
 */
public class ActivateOrganizationErrorEvent extends ErrorEvent {
    /**
     * The ID from the activateOrganization call this failure belongs to.
     */
    private ActivateOrganizationRequestId requestId;

    /**
     * The exception may be null when no cause is known.
     */
    public ActivateOrganizationErrorEvent(@NonNull ActivateOrganizationRequestId requestId
            , Exception e) {
        super(e);
        this.requestId = requestId;
    }

    public ActivateOrganizationRequestId getRequestId() {
        return requestId;
    }
}
