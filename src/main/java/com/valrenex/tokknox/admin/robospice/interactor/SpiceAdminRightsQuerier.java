/*
 * Looks up which organizations an admin session administers, answering first from the RoboSpice
 * cache and then from the network. getAdministeringOrgs reads the cached StringSet under a
 * session-based request id. The listener then runs an AdminGetOrgsRequest under that same id.
 * Every result or failure is broadcast to all registered subscribers, so a subscriber may hear
 * twice per lookup: first with cached ids, then with fresh ones.
 */
package com.valrenex.tokknox.admin.robospice.interactor;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.admin.interactor.AdminRightsQuerier;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.admin.robospice.AdminApiSpiceManager;
import com.valrenex.tokknox.admin.robospice.request.AdminGetOrgsRequest;
import com.valrenex.tokknox.app.SubscriberManager;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.interactor.BaseSpiceInteractor;
import com.valrenex.tokknox.utils.StringSet;

public class SpiceAdminRightsQuerier extends BaseSpiceInteractor implements AdminRightsQuerier {

    private final SubscriberManager<AdminRightsQuerier.Subscriber> subscriberManager
            = new SubscriberManager<AdminRightsQuerier.Subscriber>();

    @Inject
    public SpiceAdminRightsQuerier(@NonNull Context context, @NonNull AdminApiSpiceManager spiceManager) {
        super(context, spiceManager);
    }

    @Override
    protected void restoreRequestListener(@NonNull SpiceManager spiceManager, @NonNull RequestId requestId) {
        // No request needs resuming here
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
    public RequestId getAdministeringOrgs(@NonNull AdminSession session) {
        // The id is built from the api name and the session, and it serves as the cache key for
        // both the cache read and the later network request.
        RequestId requestId = new RequestId("adminGetOrgs", session);
        GetAdminOrgsListener listener = new GetAdminOrgsListener(session, requestId);
        // The id is returned at once; results arrive later through subscriber callbacks that carry
        // this id.
        fromCache(requestId, listener);
        return requestId;
    }

    private class GetAdminOrgsListener implements RequestListener<StringSet> {

        private final @NonNull AdminSession session;
        private final @NonNull RequestId requestId;

        /**
         * True while the cache read is outstanding; it is cleared before the network request, so
         * the next callback counts as the network result.
         */
        private boolean fromCache = true;

        public GetAdminOrgsListener(@NonNull AdminSession session, @NonNull RequestId requestId) {
            this.session = session;
            this.requestId = requestId;
        }

        @NonNull
        public AdminSession getSession() {
            return session;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A failure in either phase goes straight to subscribers; a failed cache read does not
            // lead on to a network request.
            for (Subscriber s : subscriberManager.getSubscribers()) {
                s.onQueryAdministeringOrgsFailed(SpiceAdminRightsQuerier.this, requestId,
                        spiceException);
            }
        }

        @Override
        public void onRequestSuccess(StringSet orgIds) {
            if (orgIds != null) {
                for (Subscriber s : subscriberManager.getSubscribers()) {
                    s.onAdministeringOrgsRetrieved(SpiceAdminRightsQuerier.this, requestId, orgIds);
                }
                // After cached ids are delivered, the network request follows to refresh them;
                // after network ids, nothing more happens.
                if (fromCache) {
                    fromCache = false;
                    // Proceed to execute the same request over the network
                    fromNetwork(requestId, this);
                }
            } else {
                // Null from the cache, for example when nothing is stored under this id yet, sends
                // the lookup to the network. Null from the network is reported as a failure with a
                // null exception.
                if (fromCache) {
                    fromCache = false;
                    // Proceed to execute the same request over the network
                    fromNetwork(requestId, this);
                } else {
                    onRequestFailure(null);
                }
            }
        }
    }

    private void fromCache(RequestId requestId, GetAdminOrgsListener listener) {
        getSpiceManager().getFromCache(StringSet.class, requestId, DurationInMillis.ALWAYS_RETURNED,
                listener);
    }

    private void fromNetwork(RequestId requestId, GetAdminOrgsListener listener) {
        AdminGetOrgsRequest request  = new AdminGetOrgsRequest(listener.getSession());
        // ALWAYS_EXPIRED forces a network call; since it runs under the same id, its result
        // replaces the cached entry that the next lookup reads.
        getSpiceManager().execute(request, requestId, DurationInMillis.ALWAYS_EXPIRED, listener);
    }

}
