/*
 * Declares calls that return request ID objects for a user's organizations or for one
 * organization, each with a cache flag, plus a getter for an ApiEventsSource.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.users.model.request.GetBelongingOrgsRequestId;
import com.valrenex.tokknox.users.model.request.GetOrgRequestId;

public interface OrgApi {
    @NonNull
    GetBelongingOrgsRequestId getBelongingOrganizations(@NonNull String userToken, boolean fromCache);
    @NonNull
    GetOrgRequestId getOrganization(@NonNull String orgId, boolean loadFromCacheOnly);

    @NonNull
    ApiEventsSource getEventsSource();
}
