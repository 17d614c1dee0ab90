/*
 * Reports a failed load of the organizations list by pairing its GetBelongingOrgsRequestId with an
 * exception. The exception may be null and is passed unchanged to the ErrorEvent constructor.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.model.event.ErrorEvent;
import com.valrenex.tokknox.users.model.request.GetBelongingOrgsRequestId;

public class LoadOrganizationsErrorEvent extends ErrorEvent {

    private GetBelongingOrgsRequestId requestId;

    public LoadOrganizationsErrorEvent(@NonNull final GetBelongingOrgsRequestId requestId, @Nullable final Exception error) {
        super(error);
        this.requestId = requestId;
    }

    public GetBelongingOrgsRequestId getRequestId() {
        return requestId;
    }
}
