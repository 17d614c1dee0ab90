/*
 * Reports a failed organization sign-in by pairing the SignInOrgRequestId of that request with the
 * exception. The exception is passed straight to ErrorEvent and is not marked nullable.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.model.event.ErrorEvent;
import com.valrenex.tokknox.users.model.request.SignInOrgRequestId;

public class OrganizationSignInErrorEvent extends ErrorEvent {
    private SignInOrgRequestId requestId;

    public OrganizationSignInErrorEvent(@NonNull final SignInOrgRequestId requestId, final Exception exception) {
        super(exception);
        this.requestId = requestId;
    }

    public SignInOrgRequestId getRequestId() {

        return requestId;
    }
}
