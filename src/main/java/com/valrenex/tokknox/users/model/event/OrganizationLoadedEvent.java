/*
 * Delivers one loaded Organization together with the GetOrgRequestId of the request that produced
 * it. The constructor requires both to be non-null, and both are exposed through getters.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.request.GetOrgRequestId;

public class OrganizationLoadedEvent {
    private GetOrgRequestId requestId;
    private Organization org;

    public OrganizationLoadedEvent(@NonNull final GetOrgRequestId requestId, @NonNull final Organization org) {
        this.requestId = requestId;
        this.org = org;
    }

    public GetOrgRequestId getRequestId() {
        return requestId;
    }

    public Organization getOrganization() {
        return org;
    }
}
