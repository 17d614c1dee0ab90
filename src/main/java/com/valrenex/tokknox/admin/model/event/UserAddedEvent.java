/*
 * Success event for addUser, carrying the request ID for matching and the User object that was
 * handed to notifyUserAdded.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.AddUserRequestId;
import com.valrenex.tokknox.users.model.User;

/**
 * Event notifying that new user has been added.
 */
public class UserAddedEvent {
    private AddUserRequestId requestId;
    private User user;

    public UserAddedEvent(@NonNull AddUserRequestId requestId, @NonNull User user) {
        this.requestId = requestId;
        this.user = user;
    }

    public AddUserRequestId getRequestId() {
        return requestId;
    }

    public User getUser() { return user; }
}
