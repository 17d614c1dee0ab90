/*
 * Reports a successful organization sign-in by pairing the SignInOrgRequestId of the request with
 * the resulting Session. The constructor requires both to be non-null.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.request.SignInOrgRequestId;

public class OrganizationSignedInEvent {
    private SignInOrgRequestId requestId;
    private Session session;

    public OrganizationSignedInEvent(@NonNull final SignInOrgRequestId requestId,
                                     @NonNull final Session session) {
        this.requestId = requestId;
        this.session = session;
    }

    public SignInOrgRequestId getRequestId() {

        return requestId;
    }

    public Session getSession() {
        return session;
    }
}
