/*
 * Reports a successful login by pairing the LoginRequestId of the request with the resulting
 * Session. The constructor requires both to be non-null.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.request.LoginRequestId;

public class UserLoggedInEvent {
    private LoginRequestId requestId;
    private Session session;

    public UserLoggedInEvent(@NonNull final LoginRequestId requestId, @NonNull final Session session) {
        this.requestId = requestId;
        this.session = session;
    }

    public LoginRequestId getRequestId() {

        return requestId;
    }

    public Session getSession() {
        return session;
    }
}
