/*
 * Contract for asking which organizations an admin session administers. getAdministeringOrgs
 * returns a RequestId, and subscribers registered through subscribe receive that same ID with
 * either the set of organization IDs or a failure cause, which may be null, so they can match each
 * outcome to its request.
 */
package com.valrenex.tokknox.admin.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.request.RequestId;

import java.util.Set;

public interface AdminRightsQuerier extends ActivityLifeCycleListener
{
    void subscribe(@NonNull Subscriber subscriber);

    void unsubscribe(@NonNull Subscriber subscriber);

    @NonNull
    RequestId getAdministeringOrgs(@NonNull AdminSession session);

    interface Subscriber
    {
        void onAdministeringOrgsRetrieved(@NonNull AdminRightsQuerier querier,
                                          @NonNull RequestId reqId,
                                          @NonNull Set<String> orgIds);

        void onQueryAdministeringOrgsFailed(@NonNull AdminRightsQuerier querier,
                                            @NonNull RequestId reqId,
                                            @Nullable Throwable cause);
    }
}
