/*
 * Loads the organization's user roster through RoboSpice, from either the cache or the network,
 * and broadcasts the outcome to registered subscribers. The caller gets a RequestId back at once.
 * The private listener later reports that same id in a loaded, cache-miss or error callback. Both
 * paths build their key the same way from the session, so a roster fetched from the network is
 * stored where a cache read for an equal key looks.
 */
package com.valrenex.tokknox.users.robospice.interactor;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.app.SubscriberManager;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.interactor.BaseSpiceInteractor;
import com.valrenex.tokknox.users.interactor.RosterRetriever;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.robospice.UserApiSpiceManager;
import com.valrenex.tokknox.users.robospice.request.GetOrgUsersRequest;

public class SpiceRosterRetriever extends BaseSpiceInteractor implements RosterRetriever {

    /**
     * Shared by every RosterListener and read at callback time, so subscribers added after a
     * request starts still hear its result.
     */
    private final SubscriberManager<Subscriber> subscriberManager = new SubscriberManager<>();

    //region Construction and Destruction
    @Inject
    public SpiceRosterRetriever(@NonNull Context context, @NonNull UserApiSpiceManager spiceManager) {
        super(context, spiceManager);
    }
    //endregion

    //==============================================================================================
    //region RosterRetriever Interface
    //==============================================================================================

    @Override
    protected void restoreRequestListener(@NonNull SpiceManager spiceManager, @NonNull RequestId requestId) {

    }

    @Override
    public void subscribe(@NonNull Subscriber subscriber) {
        subscriberManager.add(subscriber);
    }

    @Override
    public void unsubscribe(@NonNull Subscriber subscriber) {
        subscriberManager.remove(subscriber);
    }

    @Override
    @NonNull
    public RequestId get(@NonNull Session session, boolean fromCache) {
        // Both branches build the key from the same fixed name and the session; that key is also
        // the value handed back to subscribers.
        RequestId requestId = new RequestId("queryOrgUsers", session);
        if (fromCache) {
            fromCache(requestId, new RosterListener(requestId, true));
        }
        else {
            fromNetwork(requestId, session, new RosterListener(requestId, false));
        }
        return requestId;
    }

    //==============================================================================================
    //endregion RosterRetriever Interface

    private void fromCache(RequestId requestId, RosterListener listener) {
        // An expiry of 0 is RoboSpice's "always returned", so any stored roster comes back
        // regardless of age; a missing one arrives as null.
        getSpiceManager().getFromCache(UsersList.class, requestId, 0L, listener);
    }

    private void fromNetwork(RequestId requestId, Session session, RosterListener listener) {
        // An expiry of -1 is RoboSpice's "always expired", so the network is always hit; the
        // result is stored under requestId for later cache reads.
        getSpiceManager().execute(new GetOrgUsersRequest(getContext(), session), requestId, -1L, listener);
    }

    //==============================================================================================
    //region Private Classes
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    private class RosterListener implements RequestListener<UsersList> {

        /**
         * Passed back to subscribers so they can match the callback to the id that get returned.
         */
        private final RequestId requestId;
        /**
         * Decides how a null result is reported: as a cache miss when reading the cache, and as an
         * error otherwise.
         */
        private final boolean fromCache;

        //region Construction and Destruction
        //------------------------------------------------------------------------------------------
        public RosterListener(@NonNull RequestId requestId, boolean fromCache) {
            this.requestId = requestId;
            this.fromCache = fromCache;
        }
        //endregion

        //------------------------------------------------------------------------------------------
        public void onRequestFailure(SpiceException spiceException) {
            // The exception can be null when a network request succeeded but returned no data; see
            // onRequestSuccess.
            for (Subscriber subscriber : subscriberManager.getSubscribers()) {
                subscriber.onLoadRosterError(SpiceRosterRetriever.this, requestId, spiceException);
            }
        }

        //------------------------------------------------------------------------------------------
        public void onRequestSuccess(UsersList usersList) {
            // Null means different things depending on the source: from the cache it means nothing
            // was stored, from the network it means no usable response.
            if (usersList == null) {
                if (fromCache) {
                    for (Subscriber subscriber : subscriberManager.getSubscribers()) {
                        subscriber.onCacheMiss(SpiceRosterRetriever.this, requestId);
                    }
                }
                else {
                    // Reported as a failure with a null exception, so subscribers must tolerate a
                    // null argument in onLoadRosterError.
                    onRequestFailure(null);
                }
            }
            else {
                for (Subscriber subscriber : subscriberManager.getSubscribers()) {
                    subscriber.onRosterLoaded(SpiceRosterRetriever.this, requestId, usersList);
                }
            }
        }
    }
    //endregion
}
