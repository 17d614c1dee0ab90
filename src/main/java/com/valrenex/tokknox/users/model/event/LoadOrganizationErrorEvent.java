/*
 * Reports a failed load of one organization by pairing the GetOrgRequestId of that request with an
 * exception. The exception may be null and is passed on to ErrorEvent.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.model.event.ErrorEvent;
import com.valrenex.tokknox.users.model.request.GetOrgRequestId;

public class LoadOrganizationErrorEvent extends ErrorEvent {

    private GetOrgRequestId requestId;

    public LoadOrganizationErrorEvent(@NonNull final GetOrgRequestId requestId, @Nullable final Exception error) {
        super(error);
        this.requestId = requestId;
    }

    public GetOrgRequestId getRequestId() {
        return requestId;
    }
}
