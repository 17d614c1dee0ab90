/*
 * Loads the organizations a user belongs to, or a single organization, through its own RoboSpice
 * manager and reports results through OrgApiEventsSource. Each request is keyed by a parcelable
 * request id, which stays in parcelableKeys until its listener finishes. A repeated call with an
 * equal id returns the stored id instead of issuing another request. The list is saved with the
 * instance state and restored in onCreate. onStart then re-attaches listeners to requests still
 * pending, so results survive activity re-creation.
 */
package com.valrenex.tokknox.users.robospice.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.BaseSpiceApi;
import com.valrenex.tokknox.users.model.OrgApi;
import com.valrenex.tokknox.users.model.OrgApiEventsSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.model.request.GetBelongingOrgsRequestId;
import com.valrenex.tokknox.users.model.request.GetOrgRequestId;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.GetOrgRequest;
import com.valrenex.tokknox.users.robospice.request.GetUserOrgsRequest;

import java.util.ArrayList;

public class SpiceOrgApi extends BaseSpiceApi implements OrgApi {

    /**
     * Bundle key under which the outstanding request ids are saved across re-creation.
     */
    private static final String STATE_KEY_PARCELABLE_CACHE_KEYS = "StateKey.parcelableKeys";

    private final Context context;

    /**
     * Ids of requests that were issued but have not completed; null until the first request or a
     * restore. Used both for de-duplication and for re-attaching listeners in onStart.
     */
    private ArrayList<Parcelable> parcelableKeys;

    //==============================================================================================
    //region Construction and Destruction
    //==============================================================================================

    @Inject
    public SpiceOrgApi(@NonNull Context context) {
        // Uses a SpiceManager of its own bound to UserApiService, so requests go through that
        // service's session-scoped persisters.
        super(new SpiceManager(UserApiService.class), new OrgApiEventsSource());
        // Keeps the application context, which is what the requests built later receive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void forgetRequestId(@NonNull RequestId requestId) {
        if (parcelableKeys != null) {
            // Only stops tracking the id: the request itself keeps running, but it will no longer
            // be re-attached after re-creation.
            parcelableKeys.remove(requestId);
        }
    }

    //endregion

    //==============================================================================================
    //region Base Class Overrides
    //==============================================================================================

    @Override
    protected void onCreate(Context context, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the ids that were pending when state was saved; the list stays null when
            // nothing was saved under the key.
            parcelableKeys = savedInstanceState.getParcelableArrayList(STATE_KEY_PARCELABLE_CACHE_KEYS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not written, so after a restore the field is null rather than empty.
        if (parcelableKeys != null && !parcelableKeys.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_PARCELABLE_CACHE_KEYS, parcelableKeys);
        }
    }

    @Override
    protected void onStart(@NonNull Context context) {
        super.onStart(context);
        if (parcelableKeys != null) {
            SpiceManager spiceMgr = getSpiceManager();
            for (Parcelable key : parcelableKeys) {
                // Re-attach the event listeners for any outstanding requests. Otherwise we will not receive completed
                // events after the activity is re-created.
                if (key instanceof GetBelongingOrgsRequestId) {
                    // addListenerIfPending attaches the listener only if a request with this key
                    // is still in progress; otherwise the listener's onRequestNotFound runs and
                    // reads the finished result from the cache.
                    spiceMgr.addListenerIfPending(OrganizationList.class, key, new GetBelongingOrgsListener((GetBelongingOrgsRequestId) key));

                }
                else if (key instanceof GetOrgRequestId) {
                    // Ids of any other type are skipped, so a new request id type needs its own
                    // branch here to be re-attached.
                    spiceMgr.addListenerIfPending(Organization.class, key, new GetOrgRequestListener((GetOrgRequestId) key));
                }
            }
        }
    }

    //endregion

    //==============================================================================================
    //region OrgApi Interface
    //==============================================================================================

    @Override
    @NonNull
    public GetBelongingOrgsRequestId getBelongingOrganizations(@NonNull String username, boolean fromCache) {
        // Built from the username and the fromCache flag.
        GetBelongingOrgsRequestId requestId = new GetBelongingOrgsRequestId(username, fromCache);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        else {
            // Linear scan using equals. If an equal id is still outstanding, the stored instance
            // is returned and no second request starts, so both callers wait on one result.
            for (Parcelable key : parcelableKeys) {
                if (key.equals(requestId)) {
                    return (GetBelongingOrgsRequestId) key;
                }
            }
        }

        // Recorded before dispatch, so the listener that removes it on completion finds it in the
        // list.
        parcelableKeys.add(requestId);
        if (fromCache) {
            // Expiry 0 returns any cached list regardless of age; a missing list arrives as null
            // and becomes a cache-miss event.
            getSpiceManager().getFromCache(OrganizationList.class, requestId, 0L, new GetBelongingOrgsListener(requestId));
        }
        else {
            // Expiry -1 forces a network fetch, and the result is cached under requestId.
            getSpiceManager().execute(new GetUserOrgsRequest(context), requestId, -1L, new GetBelongingOrgsListener(requestId));
        }
        return requestId;
    }

    //------------------------------------------------------------------------------------------
    @Override
    @NonNull
    public GetOrgRequestId getOrganization(@NonNull String orgId, boolean fromCache) {
        // Same tracking and de-duplication as getBelongingOrganizations, with the id built from
        // orgId and the fromCache flag.
        GetOrgRequestId requestId = new GetOrgRequestId(orgId, fromCache);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        else {
            for (Parcelable key : parcelableKeys) {
                if (key.equals(requestId)) {
                    return (GetOrgRequestId) key;
                }
            }
        }

        parcelableKeys.add(requestId);
        SpiceManager spiceMgr = getSpiceManager();
        RequestListener<Organization> listener = new GetOrgRequestListener(requestId);
        if (fromCache) {
            spiceMgr.getFromCache(Organization.class, requestId, 0L, listener);
        }
        else {
            spiceMgr.execute(new GetOrgRequest(context, orgId), requestId, -1L, listener);
        }
        return requestId;
    }

    //==============================================================================================
    //endregion OrgApi Interface

    //==============================================================================================
    //region Private Classes
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    private class GetOrgRequestListener implements PendingRequestListener<Organization> {

        /**
         * The id this listener reports under; it is also the key for the fallback cache read.
         */
        private GetOrgRequestId requestId;

        //region Construction and Destruction
        //------------------------------------------------------------------------------------------
        public GetOrgRequestListener(@NonNull GetOrgRequestId requestId) {
            this.requestId = requestId;
        }
        //endregion

        //------------------------------------------------------------------------------------------
        public void onRequestNotFound() {
            // Runs when onStart re-attaches a request that has already finished. The result is
            // read from the cache under the same key with expiry 0, and this same listener handles
            // it like any other result.
            getSpiceManager().getFromCache(Organization.class, requestId, 0L, this);
        }

        //------------------------------------------------------------------------------------------
        public void onRequestSuccess(Organization organization) {
            if (organization == null) {
                // A null from a cache read is a normal miss. A null from a network fetch is turned
                // into a failure with a null exception.
                if (requestId.isFromCache()) {
                    // The id is dropped before notifying, so a subscriber that requests the same
                    // id from the callback starts a fresh request instead of getting this finished
                    // id back.
                    parcelableKeys.remove(requestId);
                    ((OrgApiEventsSource)getEventsSource()).notifyCacheMiss(requestId);
                }
                else {
                    // onRequestFailure removes the id and reports a load error with a null
                    // exception.
                    onRequestFailure(null);
                }
            }
            else {
                parcelableKeys.remove(requestId);
                ((OrgApiEventsSource)getEventsSource()).notifyOrganizationLoaded(requestId, organization);
            }
        }

        //------------------------------------------------------------------------------------------
        public void onRequestFailure(SpiceException spiceException) {
            // A failure also ends tracking; the exception is null when a network fetch returned no
            // data.
            parcelableKeys.remove(requestId);
            ((OrgApiEventsSource)getEventsSource()).notifyLoadOrganizationError(requestId, spiceException);
        }
    }

    //----------------------------------------------------------------------------------------------
    private class GetBelongingOrgsListener implements PendingRequestListener<OrganizationList> {

        /**
         * Same role as the id in GetOrgRequestListener, here for the belonging-organizations list.
         */
        private GetBelongingOrgsRequestId requestId;

        //region Construction and Destruction
        //------------------------------------------------------------------------------------------
        public GetBelongingOrgsListener(@NonNull GetBelongingOrgsRequestId requestId) {
            this.requestId = requestId;
        }
        //endregion

        //------------------------------------------------------------------------------------------
        public void onRequestNotFound() {
            // Fallback when re-attachment found no pending request: reads the finished list from
            // the cache with expiry 0.
            getSpiceManager().getFromCache(OrganizationList.class, requestId, 0L, this);
        }

        //------------------------------------------------------------------------------------------
        public void onRequestSuccess(OrganizationList organizations) {
            // Same null handling as for a single organization: a cache miss for cache reads, and a
            // failure with a null exception for network fetches.
            if (organizations == null) {
                if (requestId.isFromCache()) {
                    parcelableKeys.remove(requestId);
                    ((OrgApiEventsSource)getEventsSource()).notifyCacheMiss(requestId);
                }
                else {
                    onRequestFailure(null);
                }
            }
            else {
                // Removed before notifying, so a re-request made inside the callback is not
                // collapsed into this finished id.
                parcelableKeys.remove(requestId);
                ((OrgApiEventsSource)getEventsSource()).notifyOrganizationsLoaded(requestId, organizations);
            }
        }

        //------------------------------------------------------------------------------------------
        public void onRequestFailure(SpiceException spiceException) {
            // Ends tracking and reports the error; a null exception means the network returned no
            // list.
            parcelableKeys.remove(requestId);
            ((OrgApiEventsSource)getEventsSource()).notifyLoadOrganizationsError(requestId, spiceException);
        }
    }
    //endregion
}
