/*
 * Success event for adding a parent or child organization, carrying the request ID for matching
 * and the organization object handed over by AdminApiEventsSource.notifyOrganizationAdded.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.AddOrganizationRequestId;
import com.valrenex.tokknox.users.model.Organization;

/**
 * Event notifying that new organization has been added.
 */
public class OrganizationAddedEvent {
    private AddOrganizationRequestId requestId;
    private Organization org;

    public OrganizationAddedEvent(@NonNull AddOrganizationRequestId requestId
            , @NonNull Organization org) {
        this.requestId = requestId;
        this.org = org;
    }

    public AddOrganizationRequestId getRequestId() {
        return requestId;
    }

    /**
     * Returns the same object passed to the constructor, non-null as declared there.
     */
    public Organization getOrg() { return org; }
}
