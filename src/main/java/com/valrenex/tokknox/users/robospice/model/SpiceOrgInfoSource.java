/*
 * Loads the belonging-organizations list, or one organization by id, through a private RoboSpice
 * manager. Outcomes are reported through the notify methods inherited from BaseOrgInfoSource.
 * start binds the manager and stop releases it. Cache reads honor a configurable expiry. Network
 * loads always fetch, then store the result under the key a later cache read uses: a fixed key for
 * the list and the organization id for a single organization.
 */
package com.valrenex.tokknox.users.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.users.model.BaseOrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.GetOrgRequest;
import com.valrenex.tokknox.users.robospice.request.GetUserOrgsRequest;

public class SpiceOrgInfoSource extends BaseOrgInfoSource {

    /**
     * One fixed key for the list, so every list load reads and overwrites the same cache entry.
     */
    private static final String CACHE_KEY_LOAD_ORGS = "GetUserOrgs";

    /**
     * Owned by this source; its lifetime follows start and stop.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    /**
     * Created on the first list load and then reused for every later one, so overlapping loads
     * notify through the same object.
     */
    private GetUserOrgsApiListener getUserOrgsListener;
    private Context context;
    // 15 minutes
    private long cacheExpiry = 900000L;

    //==============================================================================================
    //region Construction and Destruction
    //==============================================================================================

    public SpiceOrgInfoSource(@NonNull Context context) {
        super();
        this.context = context.getApplicationContext();
    }

    //------------------------------------------------------------------------------------------
    private class GetUserOrgsApiListener implements RequestListener<OrganizationList> {

        //------------------------------------------------------------------------------------------
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The null check only guards the log call; subscribers are notified either way.
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            notifyBelongingOrgsFailedToLoad(spiceException);
        }

        @Override
        public void onRequestSuccess(OrganizationList collection) {
            // A null list is reported as not in cache, whether it came from a cache read or a
            // network load.
            if (collection != null) {
                notifyBelongingOrgsLoaded(collection);
            }
            else {
                notifyBelongingOrgsNotInCache();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    private class GetOrgRequestListener implements RequestListener<Organization> {

        private String orgId;

        public GetOrgRequestListener(String orgId) {
            this.orgId = orgId;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
            // Any failure is reported as "organization not found" for this id.
            notifyOrganizationNotFound(orgId);
        }

        @Override
        public void onRequestSuccess(Organization organization) {
            if (organization != null) {
                notifyOrganizationLoaded(organization);
            }
            else {
                // Null is reported as a cache miss for this id, whichever path produced it.
                notifyOrganizationNotInCache(orgId);
            }
        }
    }

    //------------------------------------------------------------------------------------------
    public void start() {
        // Binds spiceMgr to UserApiService using the application context.
        spiceMgr.start(context);
    }

    //------------------------------------------------------------------------------------------
    public void stop() {
        // stop the spice manager
        spiceMgr.shouldStop();
    }

    //------------------------------------------------------------------------------------------
    public void setCacheExpiryDuration(long milliseconds) {
        // Besides positive durations, only 0 and -1 are accepted
        if (milliseconds <= 0 && 0L != milliseconds && -1L != milliseconds) {
            // Example: 60000, 0 and -1 are accepted, and -2 throws. RoboSpice treats 0 as always
            // returning cached data and -1 as always expired, so -1 makes every cache read report
            // a miss.
            throw new IllegalArgumentException("Argument out of range");
        }
        // Applies only to later cache reads; network loads always use -1.
        cacheExpiry = milliseconds;
    }

    //==============================================================================================
    //endregion Construction and Destruction

    //==============================================================================================
    //region OrgInfoSource Interface
    //==============================================================================================

    @Override
    public void loadBelongingOrganizations() {
        // Defaults to a network load.
        loadBelongingOrganizations(false);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void loadBelongingOrganizations(boolean fromCache) {
        if (getUserOrgsListener == null) {
            getUserOrgsListener = new GetUserOrgsApiListener();
        }

        if (fromCache) {
            // With a positive expiry, the stored list is returned only if it is younger than
            // cacheExpiry (900000 ms by default). Older or missing data arrives as null.
            spiceMgr.getFromCache(OrganizationList.class, CACHE_KEY_LOAD_ORGS, cacheExpiry, getUserOrgsListener);
        }
        else {
            // Wrapping the request with the fixed key and expiry -1 forces a network fetch and
            // stores the result where the fromCache branch looks.
            CachedSpiceRequest<OrganizationList> cachedReq = new CachedSpiceRequest<>(new GetUserOrgsRequest(
                                                                                                context),
                                                                                                CACHE_KEY_LOAD_ORGS,
                                                                                                -1L);
            // Lets RoboSpice pass expired cached data for this key to the listener instead of
            // discarding it.
            cachedReq.setAcceptingDirtyCache(true);
            spiceMgr.execute(cachedReq, getUserOrgsListener);
        }
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void load(@NonNull String orgId) {
        // Defaults to a network load.
        load(orgId, false);
    }

    //------------------------------------------------------------------------------------------
    @Override
    public void load(@NonNull String orgId, boolean fromCache) {
        if (fromCache) {
            // The organization id itself is the cache key, so each organization has its own entry.
            spiceMgr.getFromCache(Organization.class, orgId, cacheExpiry, new GetOrgRequestListener(orgId));
        }
        else {
            // Stored under orgId with expiry -1, matching the key the cache branch reads; each
            // call gets a new listener that carries the id.
            CachedSpiceRequest<Organization> cachedReq = new CachedSpiceRequest<>(new GetOrgRequest(context, orgId), orgId, -1L);
            spiceMgr.execute(cachedReq, new GetOrgRequestListener(orgId));
        }
    }

    //==============================================================================================
    //endregion OrgInfoSource Interface
}
