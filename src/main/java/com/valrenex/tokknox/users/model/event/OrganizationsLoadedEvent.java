package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.model.request.GetBelongingOrgsRequestId;

/**
 * Delivers the OrganizationList loaded for one GetBelongingOrgsRequestId. Both fields are final
 * and set once from non-null arguments, so the getters return the same references for the life of
 * the event.
 */
public class OrganizationsLoadedEvent {
    private final GetBelongingOrgsRequestId requestId;
    private final OrganizationList orgs;

    public OrganizationsLoadedEvent(@NonNull final GetBelongingOrgsRequestId requestId, @NonNull final OrganizationList orgs) {
        this.requestId = requestId;
        this.orgs = orgs;
    }

    @NonNull
    public GetBelongingOrgsRequestId getRequestId() {
        return requestId;
    }

    @NonNull
    public OrganizationList getOrganizations() {
        return orgs;
    }
}
