/*
 * Success event for activateOrganization, raised for both activation and deactivation; it holds
 * only the request ID and says nothing about which state resulted.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.ActivateOrganizationRequestId;

/**
 * Event notifying that organization is activated or deactivated successfully.
 */
public class OrganizationActivatedEvent {
    private ActivateOrganizationRequestId requestId;

    public OrganizationActivatedEvent(@NonNull ActivateOrganizationRequestId requestId) {
        this.requestId = requestId;
    }

    public ActivateOrganizationRequestId getRequestId() {
        return requestId;
    }
}
