/*
 * Reports a failed login, keeping the LoginRequestId of that request. The exception is passed
 * straight to the ErrorEvent constructor and is not marked nullable.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.model.event.ErrorEvent;
import com.valrenex.tokknox.users.model.request.LoginRequestId;

public class UserLoginErrorEvent extends ErrorEvent {
    private LoginRequestId requestId;

    public UserLoginErrorEvent(@NonNull final LoginRequestId requestId, final Exception exception) {
        super(exception);
        this.requestId = requestId;
    }

    public LoginRequestId getRequestId() {

        return requestId;
    }
}
