package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.UpdateOrgLogoRequestId;
import com.valrenex.tokknox.model.event.ErrorEvent;

/**
 * Event notifying that organization logo update is failed because of an error.
 */
public class UpdateOrgLogoErrorEvent extends ErrorEvent {
    /**
     * The ID returned by updateOrgLogo that this failure belongs to.
     */
    private UpdateOrgLogoRequestId requestId;

    /**
     * The exception may be null when no cause is known; callers should check before using it.
     */
    public UpdateOrgLogoErrorEvent(@NonNull UpdateOrgLogoRequestId requestId
            , Exception e) {
        super(e);
        this.requestId = requestId;
    }

    public UpdateOrgLogoRequestId getRequestId() {
        return requestId;
    }
}
