/*
 * A contract for a source of users and groups that reports results to registered listeners instead
 * of returning them, since every load method returns void. Callers register a UsersSourceListener,
 * start one of the load, loadGroups, loadGroup or loadByEmail overloads, and get the outcome
 * through a callback. The forceLoad variants decide whether a cached value may answer the request.
 */
package com.valrenex.tokknox.users.model;

import android.support.annotation.NonNull;

public interface UsersSource {
    /**
     * Each request kind has its own outcome callbacks. Not-found callbacks for a single user,
     * email or group return the id or email that was asked for. The user list, the group list and
     * a single group also have a failure callback that carries the exception; a single user does
     * not.
     */
    interface UsersSourceListener {
        void onUsersLoaded(UsersSource usersSource, UsersList users);
        void onUsersNotFoundInCache(UsersSource usersSource);
        void onUsersFailedToLoad(@NonNull UsersSource usersSource, Exception e);
        void onUserLoaded(UsersSource usersSource, User user);
        void onUserNotFound(UsersSource usersSource, String userId);
        void onUserNotFoundInCache(UsersSource usersSource, String userId);
        void onUserNotFoundByEmail(@NonNull UsersSource usersSource, @NonNull String email);
        void onUserNotFoundInCacheByEmail(@NonNull UsersSource usersSource, @NonNull String email);
        void onGroupsLoaded(UsersSource usersSource, GroupsList groups);
        void onGroupsNotFoundInCache(UsersSource usersSource);
        void onGroupsFailedToLoad(@NonNull UsersSource usersSource, Exception e);
        void onGroupLoaded(UsersSource usersSource, Group group);
        void onGroupNotFound(UsersSource usersSource, String groupId);
        void onGroupFailedToLoad(@NonNull UsersSource usersSource, String groupId, Exception e);
        void onGroupNotFoundInCache(UsersSource usersSource, String groupId);
    }

    /**
     * Gives every callback an empty body, so a listener can extend this class and override only
     * the outcomes it handles. Each method added to UsersSourceListener needs a matching empty
     * method here.
     */
    class SimpleUsersSourceListener implements UsersSourceListener {
        public void onUsersLoaded(UsersSource usersSource, UsersList users) {

        }

        public void onUsersNotFoundInCache(UsersSource usersSource) {

        }

        public void onUsersFailedToLoad(@NonNull UsersSource usersSource, Exception e) { }

        public void onUserLoaded(UsersSource usersSource, User user) {

        }

        public void onUserNotFound(UsersSource usersSource, String userId) {

        }

        public void onUserNotFoundInCache(UsersSource usersSource, String userId) {

        }

        public void onUserNotFoundByEmail(@NonNull UsersSource usersSource, @NonNull String email) {

        }

        public void onUserNotFoundInCacheByEmail(@NonNull UsersSource usersSource, @NonNull String email) {

        }

        public void onGroupsLoaded(UsersSource usersSource, GroupsList groups) {

        }

        public void onGroupsNotFoundInCache(UsersSource usersSource) {

        }

        public void onGroupsFailedToLoad(@NonNull UsersSource usersSource, Exception e) { }

        public void onGroupLoaded(UsersSource usersSource, Group group) {

        }

        public void onGroupNotFound(UsersSource usersSource, String groupId) {

        }

        public void onGroupFailedToLoad(@NonNull UsersSource usersSource, String groupId, Exception e) { }

        public void onGroupNotFoundInCache(UsersSource usersSource, String groupId) {

        }
    }

    /**
     * forceLoad has the same meaning it has in loadByEmail: true ignores the cache.
     */
    void load(boolean forceLoad);

    void load();

    void addListener(UsersSourceListener listener);

    void removeListener(UsersSourceListener listener);

    void removeUserCache(@NonNull String userId);

    void load(String userId);

    void load(String userId, boolean forceLoad);

    /**
     * Group loading mirrors user loading: loadGroups loads the list and loadGroup loads one id,
     * each with an optional forceLoad flag.
     */
    void loadGroups(boolean forceLoad);

    void loadGroups();

    void loadGroup(String groupId);

    void loadGroup(String groupId, boolean forceLoad);

    /**
     * Load user by email
     *
     * @param email String email to find the user, must be not null
     * @param forceLoad forces the load from the source ignoring the cache
     */
    void loadByEmail(@NonNull String email, boolean forceLoad);
}
