package com.valrenex.tokknox.groups.interactor;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.StringRequestId;
import com.valrenex.tokknox.groups.interactor.request.GetAllGroupsRequestId;
import com.valrenex.tokknox.users.model.Session;

import java.util.Observer;

/**
 * For retrieving information about groups
 * Should be subscribed and unsubscribed according to the component lifecycle
 */
public interface GroupRepository {

    /**
     * Add an observer subscribing for information about groups.
     *
     * @param subscriber Observer receiving group information.
     */
    void subscribe(@NonNull Observer subscriber);

    /**
     * Remove observer subscribing for group information.
     *
     * @param subscriber Observer receiving group information.
     */
    void unsubscribe(@NonNull Observer subscriber);

    /**
     * Retrieve information about group with a specified id.
     *
     * @param session  Current session associated with the request.
     * @param id       Group id.
     * @param fromCache True if data should be retrieved from cache, false
     *                  otherwise.
     * @return Id associated with the request.
     */
    @NonNull
    StringRequestId get(@NonNull Session session, @NonNull String id, boolean fromCache);

    /**
     * Retrieve information about all available groups.
     *
     * @param session  Current session associated with the request.
     * @param fromCache True if data should be retrieved from cache, false
     *                  otherwise.
     * @return Id associated with the request.
     */
    @NonNull
    GetAllGroupsRequestId getAll(@NonNull Session session, boolean fromCache);

    /**
     * Delete the specified group.
     *
     * @param session Current session associated with the request.
     * @param id      Group id.
     * @return Id associated with the delete group request.
     */
    @NonNull
    StringRequestId delete(@NonNull Session session, @NonNull String id);
}
