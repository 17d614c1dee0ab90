/*
 * Success event for an organization logo upload, holding only the request ID so observers can
 * match it to the updateOrgLogo call that produced it.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.UpdateOrgLogoRequestId;

/**
 * Event notifying that organization logo has been updated.
 */
public class OrgLogoUpdatedEvent {
    private UpdateOrgLogoRequestId requestId;

    public OrgLogoUpdatedEvent(@NonNull UpdateOrgLogoRequestId requestId) {
        this.requestId = requestId;
    }

    public UpdateOrgLogoRequestId getRequestId() {
        return requestId;
    }
}
