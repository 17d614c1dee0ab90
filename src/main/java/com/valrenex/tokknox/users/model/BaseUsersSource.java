/*
 * Keeps a lazily created, duplicate-free list of UsersSourceListener objects for subclasses. It
 * offers one notify method per event for user lists, single users and groups. Each notify method
 * returns early when there are no listeners. Otherwise it calls the matching callback on every
 * listener, in registration order, with this source as the sender. Which event fires and when is
 * decided entirely by subclasses.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

import java.util.LinkedList;

public abstract class BaseUsersSource implements UsersSource {

    /**
     * Null until the first addListener call; every method that reads it checks for null first.
     */
    private LinkedList<UsersSourceListener> listeners;


    @Override
    public void addListener(@NonNull UsersSourceListener l) {
        if (this.listeners == null) {
            this.listeners = new LinkedList<>();
        }

        // A listener equal to one already registered is not added again, so it receives each event
        // only once.
        if (!this.listeners.contains(l)) {
            this.listeners.add(l);
        }
    }

    @Override
    public void removeListener(@NonNull UsersSourceListener l) {
        if (this.listeners != null) {
            // Removing an unregistered listener, or removing before any add, does nothing.
            this.listeners.remove(l);
        }
    }


    /**
     * The whole-list events come as a loaded, not-in-cache and failed trio; the failure callback
     * receives the exception unchanged.
     */
    protected void notifyUsersLoaded(UsersList users) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        // The loop iterates the live list, so callbacks must not add or remove listeners on this
        // source during a notification, or the iterator throws ConcurrentModificationException.
        for (UsersSourceListener l : this.listeners) {
            l.onUsersLoaded(this, users);
        }
    }

    protected void notifyUsersNotFoundInCache() {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onUsersNotFoundInCache(this);
        }
    }

    protected void notifyUsersFailedToLoad(Exception error) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onUsersFailedToLoad(this, error);
        }
    }


    protected void notifyUserLoaded(User user) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onUserLoaded(this, user);
        }
    }

    /**
     * Single-user events come in two forms, one keyed by user ID and one by e-mail. The not-found
     * and not-found-in-cache forms are separate callbacks.
     */
    protected void notifyUserNotFound(String userId) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onUserNotFound(this, userId);
        }
    }

    protected void notifyUserNotFoundByEmail(String email) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onUserNotFoundByEmail(this, email);
        }
    }


    protected void notifyUserNotFoundInCache(String userId) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onUserNotFoundInCache(this, userId);
        }
    }

    protected void notifyUserNotFoundInCacheByEmail(String email) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onUserNotFoundInCacheByEmail(this, email);
        }
    }


    /**
     * Group-list events mirror the users trio: loaded, not in cache, and failed with the
     * exception.
     */
    protected void notifyGroupsLoaded(GroupsList groups) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onGroupsLoaded(this, groups);
        }
    }

    protected void notifyGroupsNotFoundInCache() {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onGroupsNotFoundInCache(this);
        }
    }

    protected void notifyGroupsFailedToLoad(Exception error) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onGroupsFailedToLoad(this, error);
        }
    }


    protected void notifyGroupLoaded(Group group) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onGroupLoaded(this, group);
        }
    }

    protected void notifyGroupNotFound(String groupId) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onGroupNotFound(this, groupId);
        }
    }

    /**
     * Unlike the list failure, a single-group failure carries both the group ID and the error, so
     * listeners can tell which group failed.
     */
    protected void notifyGroupFailedToLoad(String groupId, Exception error) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onGroupFailedToLoad(this, groupId, error);
        }
    }

    protected void notifyGroupNotFoundInCache(String groupId) {
        if (this.listeners == null || this.listeners.size() == 0) return;

        for (UsersSourceListener l : this.listeners) {
            l.onGroupNotFoundInCache(this, groupId);
        }
    }
}
