/*
 * Declares how alert groups are loaded: loadGroups starts a load, and registered listeners learn
 * the result through one of three callbacks. SimpleListener offers empty defaults, so a listener
 * overrides only the callbacks it needs.
 */
package com.valrenex.firsttouch.alerts.model;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.users.model.Group;

import java.util.List;

public interface AlertGroups {

    /**
     * Every callback carries its source and the org id, so one listener can serve several sources
     * or orgs. onGroupsLoaded passes the org's own alert group apart from the list, and
     * onGroupsNotFoundInCache keeps a cache miss separate from a failure.
     */
    interface Listener {

        void onGroupsLoaded(@NonNull AlertGroups source,
                            @NonNull String orgId,
                            @NonNull Group orgAlertGroup,
                            @NonNull List<Group> alertGroups);

        void onGroupsFailedToLoad(@NonNull AlertGroups source,
                                  @NonNull String orgId,
                                  Exception e);

        void onGroupsNotFoundInCache(@NonNull AlertGroups source,
                                     @NonNull String orgId);
    }

    class SimpleListener implements Listener {

        @Override
        public void onGroupsLoaded(@NonNull AlertGroups source,
                                   @NonNull String orgId,
                                   @NonNull Group orgAlertGroup,
                                   @NonNull List<Group> alertGroups) {}

        @Override
        public void onGroupsFailedToLoad(@NonNull AlertGroups source,
                                         @NonNull String orgId,
                                         Exception e) {}

        @Override
        public void onGroupsNotFoundInCache(@NonNull AlertGroups source,
                                            @NonNull String orgId) {}
    }

    void addListener(@NonNull Listener listener);
    void removeListener(@NonNull Listener listener);

    /**
     * Loads the user's alert groups. Results are reported via {@link Listener}.
     */
    void loadGroups(boolean fromCache);
}
