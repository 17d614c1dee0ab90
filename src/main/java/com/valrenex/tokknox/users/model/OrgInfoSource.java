/*
 * Defines a listener-based contract for loading the organizations the user belongs to and single
 * organizations by id. Callers register an OrgInfoSourceListener with addListener and then start a
 * load. The load methods return nothing, so results come back only through the callbacks, and each
 * callback is given the source that raised it.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

public interface OrgInfoSource {

    /**
     * A list load ends in loaded, not-found-in-cache or failed-to-load. A single load ends in
     * loaded, not-found or not-found-in-cache, and these callbacks carry the orgId so the listener
     * can tell requests apart.
     */
    public interface OrgInfoSourceListener {
        void onBelongingOrganizationsLoaded(
                @NonNull OrgInfoSource source, @NonNull OrganizationList orgs);

        void onBelongingOrganizationsNotFoundInCache(@NonNull OrgInfoSource source);

        void onBelongingOrganizationsFailedToLoad(@NonNull OrgInfoSource source, Exception error);

        void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org);

        void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String orgId);

        void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String orgId);
    }

    /**
     * Implements every callback as a no-op, so a listener can extend it and override only the
     * outcomes it handles.
     */
    class SimpleOrgInfoSourceListener implements OrgInfoSourceListener {

        @Override
        public void onBelongingOrganizationsLoaded(
                @NonNull OrgInfoSource source, @NonNull OrganizationList orgs) {
        }

        @Override
        public void onBelongingOrganizationsNotFoundInCache(@NonNull OrgInfoSource source) {
        }

        @Override
        public void onBelongingOrganizationsFailedToLoad(
                @NonNull OrgInfoSource source, Exception error) {
        }

        @Override
        public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
        }

        @Override
        public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String orgId) {
        }

        @Override
        public void onOrganizationNotFoundInCache(
                @NonNull OrgInfoSource source, @NonNull String orgId) {
        }
    }

    void addListener(@NonNull OrgInfoSourceListener listener);

    void removeListener(@NonNull OrgInfoSourceListener listener);

    void loadBelongingOrganizations();

    /**
     * These overloads take the checkServer flag from the caller; the shorter forms leave that
     * choice to the implementation.
     */
    void loadBelongingOrganizations(boolean checkServer);

    void load(@NonNull String orgId);

    void load(@NonNull String orgId, boolean checkServer);
}
