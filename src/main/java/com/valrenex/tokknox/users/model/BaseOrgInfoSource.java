/*
 * Keeps a lazily created, duplicate-free list of OrgInfoSourceListener objects for subclasses.
 * Each notify method calls the matching callback on every registered listener, in registration
 * order, with this source as the sender.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseOrgInfoSource implements OrgInfoSource {

    private List<OrgInfoSourceListener> listeners;

    @Override
    public void addListener(@NonNull OrgInfoSourceListener l) {
        // The list is allocated on the first add, so removeListener and every notify method must
        // allow for null.
        if (this.listeners == null) {
            this.listeners = new LinkedList<OrgInfoSourceListener>();
        }

        // contains compares with equals, so a listener equal to one already added is not stored
        // again and gets each event once.
        if (!this.listeners.contains(l)) {
            this.listeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull OrgInfoSourceListener l) {
        if (this.listeners != null) {
            this.listeners.remove(l);
        }
    }


    protected void notifyBelongingOrgsLoaded(OrganizationList organizations) {
        // Returns early when no listener was ever added or all have been removed.
        if (this.listeners == null || this.listeners.size() == 0) return;

        // The loop walks the live list, so callbacks must not add or remove listeners on this
        // source; the iterator would throw ConcurrentModificationException.
        for (OrgInfoSourceListener l : this.listeners) {
            l.onBelongingOrganizationsLoaded(this, organizations);
        }
    }

    protected void notifyBelongingOrgsNotInCache() {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (OrgInfoSourceListener l : this.listeners) {
            l.onBelongingOrganizationsNotFoundInCache(this);
        }
    }

    protected void notifyBelongingOrgsFailedToLoad(Exception e) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (OrgInfoSourceListener l : this.listeners) {
            l.onBelongingOrganizationsFailedToLoad(this, e);
        }
    }


    protected void notifyOrganizationLoaded(Organization organization) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (OrgInfoSourceListener l : this.listeners) {
            l.onOrganizationLoaded(this, organization);
        }
    }

    protected void notifyOrganizationNotFound(String orgId) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (OrgInfoSourceListener l : this.listeners) {
            l.onOrganizationNotFound(this, orgId);
        }
    }

    protected void notifyOrganizationNotInCache(String orgId) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (OrgInfoSourceListener l : this.listeners) {
            l.onOrganizationNotFoundInCache(this, orgId);
        }
    }
}
