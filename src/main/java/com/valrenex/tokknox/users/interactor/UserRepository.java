package com.valrenex.tokknox.users.interactor;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.users.model.Session;

import java.util.Observable;

/**
 * The get methods return at once with a request ID. Results arrive later through getEventSource,
 * tagged with that ID.
 */
public interface UserRepository {

    /**
     * Gets user by ID.
     *
     * If the specified user is not found in local database, new request to fetch user from backend
     * is submitted.
     * @param session  Caller's session.
     * @param userId The ID of the user that should be loaded.
     * @param cachedOnly if {@code true} then the user will only try to be loaded from
     *                                    local database, but not from the server
     * @return Request ID
     */
    @NonNull
    CachingRequestId getById(@NonNull Session session, @NonNull String userId, boolean cachedOnly);

    /**
     * Gets users for the specified caller session.
     * @param callerSession Caller's session.
     * @param cachedOnly if {@code true} then the user will only try to be loaded from
     *                                    local database, but not from the server
     */
    @NonNull
    CachingRequestId getAll(@NonNull Session callerSession, boolean cachedOnly);

    /**
     * Returns observable object that is notified when data loaded events are fired.
     */
    @NonNull
    Observable getEventSource();
}
