/*
 * Publishes the outcomes of organization loads to observers. Each notify method wraps its
 * arguments in one event object tagged with the caller's request id and passes it to
 * notifyObservers right after setChanged. GetBelongingOrgsRequestId marks loads of the
 * organization list and GetOrgRequestId marks loads of one organization, so observers tell results
 * apart by the id they were given.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.users.model.event.CacheMissEvent;
import com.valrenex.tokknox.users.model.event.LoadOrganizationErrorEvent;
import com.valrenex.tokknox.users.model.event.LoadOrganizationsErrorEvent;
import com.valrenex.tokknox.users.model.event.OrganizationLoadedEvent;
import com.valrenex.tokknox.users.model.event.OrganizationsLoadedEvent;
import com.valrenex.tokknox.users.model.request.GetBelongingOrgsRequestId;
import com.valrenex.tokknox.users.model.request.GetOrgRequestId;

public class OrgApiEventsSource extends ApiEventsSource {
    public void notifyOrganizationsLoaded(
            @NonNull GetBelongingOrgsRequestId requestId, @NonNull OrganizationList orgs) {
        // Every notifier calls setChanged immediately before notifyObservers; keep that pair, in
        // that order, in any notifier added here.
        setChanged();
        notifyObservers(new OrganizationsLoadedEvent(requestId, orgs));
    }

    public void notifyLoadOrganizationsError(
            @NonNull GetBelongingOrgsRequestId requestId, @Nullable Exception error) {
        // The error may be null, so a failure event can arrive without an exception attached.
        setChanged();
        notifyObservers(new LoadOrganizationsErrorEvent(requestId, error));
    }

    public void notifyOrganizationLoaded(
            @NonNull GetOrgRequestId requestId, @NonNull Organization org) {
        setChanged();
        notifyObservers(new OrganizationLoadedEvent(requestId, org));
    }

    public void notifyLoadOrganizationError(
            @NonNull GetOrgRequestId requestId, @Nullable Exception error) {
        setChanged();
        notifyObservers(new LoadOrganizationErrorEvent(requestId, error));
    }

    /**
     * Takes any object as the id, so list loads and single loads both report cache misses through
     * this one event type.
     */
    public void notifyCacheMiss(@NonNull Object requestId) {
        setChanged();
        notifyObservers(new CacheMissEvent(requestId));
    }
}
