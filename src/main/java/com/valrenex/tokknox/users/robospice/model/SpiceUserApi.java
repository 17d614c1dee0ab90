/*
 * Runs user-related remote calls (login, logout, organisation sign-in, password update and reset,
 * single-user and org-user lookups, profile update) through a SpiceManager, keying each call by a
 * request id. Ids of in-flight calls are kept in two lists, parcelable ids and string logout keys;
 * the lists are saved to the instance-state Bundle and restored in onCreate, and onStart uses them
 * to re-attach fresh listeners to calls still pending. The inner listeners drop their id from the
 * list when a call ends and report the outcome through the shared UserApiEventsSource. Login,
 * logout, updatePassword and resetPassword allow only one call of their kind at a time, while the
 * other methods just skip a call whose id is already tracked.
 */
package com.valrenex.tokknox.users.robospice.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.robospice.BaseSpiceApi;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.request.ApiResponseRequestListener;
import com.valrenex.tokknox.robospice.request.CachingRequestListener;
import com.valrenex.tokknox.users.interactor.UserRepository;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UserApi;
import com.valrenex.tokknox.users.model.UserApiEventsSource;
import com.valrenex.tokknox.users.model.UserProfile;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.request.GetUserRequestId;
import com.valrenex.tokknox.users.model.request.LoginRequestId;
import com.valrenex.tokknox.users.model.request.ResetPasswordRequestId;
import com.valrenex.tokknox.users.model.request.SignInOrgRequestId;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;
import com.valrenex.tokknox.users.model.request.UpdateProfileRequestId;
import com.valrenex.tokknox.users.robospice.UserApiSpiceManager;
import com.valrenex.tokknox.users.robospice.request.GetOrgUsersRequest;
import com.valrenex.tokknox.users.robospice.request.GetUserRequest;
import com.valrenex.tokknox.users.robospice.request.LogOutRequest;
import com.valrenex.tokknox.users.robospice.request.LoginRequest;
import com.valrenex.tokknox.users.robospice.request.ResetPasswordRequest;
import com.valrenex.tokknox.users.robospice.request.SignInOrgRequest;
import com.valrenex.tokknox.users.robospice.request.UpdatePasswordRequest;
import com.valrenex.tokknox.users.robospice.request.UpdateProfileRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.Observable;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.ContextSingleton;

/**
 * An implementation of user interface class that uses SpiceManager to execute remote requests
 */
@ContextSingleton
public class SpiceUserApi extends BaseSpiceApi implements UserApi, UserRepository {
    /**
     * Log tag used by the listeners' warnings when a key cannot be removed or a pending result
     * cannot be found.
     */
    private static final String TAG = "UserApi";
    /**
     * Bundle key for the logout cache keys; it must match between onSaveInstanceState and
     * onCreate.
     */
    private static final String STATE_KEY_STRING_CACHE_KEYS = "SpiceUserApi.stringKeys";
    /**
     * Bundle key for the parcelable request ids; it must match between onSaveInstanceState and
     * onCreate.
     */
    private static final String STATE_KEY_PARCELABLE_CACHE_KEYS = "SpiceUserApi.parcelableKeys";
    /**
     * Marks the string cache keys made by logout; onStart and logout find logout keys by this
     * prefix.
     */
    private static final String LOGOUT_CACHE_KEY_PREFIX = "Logout_";

    /**
     * Application context only, used to build the user lookup requests and to get the content
     * resolver for profile updates.
     */
    private final Context context;
    /**
     * Logout cache keys of calls not yet finished; null until the first logout or a restore. Only
     * logout adds to it, and logout refuses a second different key, so it holds at most one key
     * from this code.
     */
    private ArrayList<String> stringKeys;
    /**
     * Ids of unfinished requests of every parcelable kind; null until the first request or a
     * restore that found saved ids.
     */
    private ArrayList<Parcelable> parcelableKeys;

    /**
     * Field-injected, so it is set only after the constructor; it is handed to the login and
     * logout requests.
     */
    @Inject
    private DeviceTokenStore deviceTokenStore;

    /**
     * Creates a UserApi with SpiceManager to execute user related requests
     * @param context any context belong to the current process (its application context is stored into a member field)
     * @param spiceMgr the SpiceManager to bridge the work
     */
    @Inject public SpiceUserApi(@NonNull Context context, @NonNull UserApiSpiceManager spiceMgr) {
        // The events source given to the base class is the one every listener casts back to
        // UserApiEventsSource to send notifications.
        super(spiceMgr, new UserApiEventsSource());
        // Only the application context is kept, so the context passed in is not held by this
        // context-scoped instance.
        this.context = context.getApplicationContext();
    }

    /**
     * Exposes the base class's events source as a plain Observable for callers of UserApi.
     */
    @Override @NonNull public Observable getEventSource() {
        return getEventsSource();
    }

    @Override protected void onCreate(Context context, Bundle savedInstanceState) {
        // With no saved state the fields are left as they are; a Bundle without these keys gives
        // null lists, which the request methods recreate on demand.
        if (savedInstanceState != null) {
            parcelableKeys = savedInstanceState.getParcelableArrayList(STATE_KEY_PARCELABLE_CACHE_KEYS);
            stringKeys = savedInstanceState.getStringArrayList(STATE_KEY_STRING_CACHE_KEYS);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Empty lists are not written, so after a restore they come back as null rather than
        // empty.
        if (parcelableKeys != null && !parcelableKeys.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_PARCELABLE_CACHE_KEYS, parcelableKeys);
        }

        if (stringKeys != null && !stringKeys.isEmpty()) {
            outState.putStringArrayList(STATE_KEY_STRING_CACHE_KEYS, stringKeys);
        }
    }

    /**
     * Must run after onCreate has restored the keys, since it re-attaches a listener for each
     * saved id whose call is still known to the SpiceManager.
     */
    @Override protected void onStart(@NonNull Context context) {
        super.onStart(context);
        SpiceManager spiceMgr = getSpiceManager();

        // The id's class chooses the result type and listener; within CachingRequestId only ids
        // named queryOrgUsers get a listener here.
        if (parcelableKeys != null) {
            for (Parcelable cacheKey : parcelableKeys) {
                if (cacheKey instanceof LoginRequestId) {
                    // If the request is no longer pending, RoboSpice calls the listener's
                    // onRequestNotFound, which then reads the result from the cache.
                    spiceMgr.addListenerIfPending(Session.class, cacheKey,
                        new LoginRequestListener((LoginRequestId) cacheKey));
                } else if (cacheKey instanceof SignInOrgRequestId) {
                    spiceMgr.addListenerIfPending(Session.class, cacheKey,
                        new SignInOrgRequestListener((SignInOrgRequestId) cacheKey));
                } else if (cacheKey instanceof UpdatePasswordRequestId) {
                    spiceMgr.addListenerIfPending(ApiResponse.class, cacheKey,
                        new UpdatePasswordRequestListener((UpdatePasswordRequestId) cacheKey));
                } else if (cacheKey instanceof ResetPasswordRequestId) {
                    spiceMgr.addListenerIfPending(ApiResponse.class, cacheKey,
                        new ResetPasswordRequestListener((ResetPasswordRequestId) cacheKey));
                } else if (cacheKey instanceof CachingRequestId) {
                    CachingRequestId idWithCaching = (CachingRequestId) cacheKey;
                    if (StringUtils.equals("queryOrgUsers", idWithCaching.getApiName())) {
                        spiceMgr.addListenerIfPending(UsersList.class, cacheKey,
                            new GetAllUsersRequestListener(this, idWithCaching));
                    }
                }
            }
        }

        if (stringKeys != null) {
            for (String cacheKey : stringKeys) {
                // Logout keys are recognised only by their prefix, matching how
                // generateCacheKeyFromUserName builds them.
                if (StringUtils.startsWith(cacheKey, LOGOUT_CACHE_KEY_PREFIX)) {
                    spiceMgr.addListenerIfPending(ApiResponse.class, cacheKey,
                        new LogoutRequestListener(cacheKey));
                }
            }
        }
    }

    /**
     * Removal is by equals; ids of string form (logout keys) are not affected, and a null list
     * means there is nothing to forget.
     */
    @Override public void forgetRequestId(@NonNull RequestId requestId) {
        if (parcelableKeys != null) {
            parcelableKeys.remove(requestId);
        }
    }

    /**
     * Example: login("a","p") while nothing is pending adds a new id and starts the call; a repeat
     * login("a","p") before it ends returns the stored id without a new call, while login("b","p")
     * throws.
     */
    @Override @NonNull public LoginRequestId login(@NonNull String userName, @NonNull String password) {
        LoginRequestId reqId = new LoginRequestId(userName, password, false);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        } else {
            // The loop stops at the first LoginRequestId found: an equal one is returned and any
            // other throws, so at most one login id is ever tracked.
            for (Parcelable cacheKey : parcelableKeys) {
                if (cacheKey instanceof LoginRequestId) {
                    if (reqId.equals(cacheKey)) {
                        return (LoginRequestId) cacheKey;
                    } else {
                        throw new UnsupportedOperationException("Another login() in progress");
                    }
                }
            }
        }

        // The id is recorded before execute so that a listener running the removal on completion
        // finds it in the list.
        parcelableKeys.add(reqId);
        getSpiceManager().execute(new LoginRequest(deviceTokenStore, userName, password), reqId, -1L,
            new LoginRequestListener(reqId));
        return reqId;
    }

    @Override @NonNull public String logout(@NonNull String userName) {
        String cacheKey = generateCacheKeyFromUserName(LOGOUT_CACHE_KEY_PREFIX, userName);

        if (stringKeys == null) {
            stringKeys = new ArrayList<>();
        } else {
            for (String key : stringKeys) {
                if (StringUtils.startsWith(key, LOGOUT_CACHE_KEY_PREFIX)) {
                    if (StringUtils.equals(key, cacheKey)) {
                        return key;
                    } else {
                        throw new UnsupportedOperationException("Another logout() in progress");
                    }
                }
            }
        }

        stringKeys.add(cacheKey);
        // The string key is the SpiceManager cache key, so onStart can rebuild the listener from
        // the saved string alone.
        getSpiceManager().execute(new LogOutRequest(deviceTokenStore), cacheKey, -1L,
            new LogoutRequestListener(cacheKey));

        return cacheKey;
    }

    /**
     * Replaces every "@" in the user name with "_at_" and prefixes it, e.g. "Logout_" and "a@b"
     * give "Logout_a_at_b".
     */
    @NonNull private static String generateCacheKeyFromUserName(@NonNull String cacheKeyPrefix, @NonNull String userName) {
        return cacheKeyPrefix + userName.replace("@", "_at_");
    }

    /**
     * Unlike login, different sign-ins may run side by side; only an equal id already tracked is
     * returned without starting a new call.
     */
    @Override @NonNull public SignInOrgRequestId signInOrganization(@NonNull Session currentSession, @NonNull String orgId) {
        SignInOrgRequestId reqId = new SignInOrgRequestId(currentSession, orgId);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        if (!parcelableKeys.contains(reqId)) {
            parcelableKeys.add(reqId);
            getSpiceManager().execute(new SignInOrgRequest(currentSession, orgId), reqId, -1L,
                new SignInOrgRequestListener(reqId));
        }

        return reqId;
    }

    /**
     * Same one-at-a-time rule as login: an equal pending id is returned, any other pending update
     * throws; the session goes only into the id, while the request gets just the new password.
     */
    @Override @NonNull public UpdatePasswordRequestId updatePassword(@NonNull Session currentSession, @NonNull String newPassword) {
        UpdatePasswordRequestId reqId = new UpdatePasswordRequestId(currentSession, newPassword);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        } else {
            for (Parcelable cacheKey : parcelableKeys) {
                if (cacheKey instanceof UpdatePasswordRequestId) {
                    if (reqId.equals(cacheKey)) {
                        return (UpdatePasswordRequestId) cacheKey;
                    } else {
                        throw new UnsupportedOperationException("Another updatePassword() in progress");
                    }
                }
            }
        }

        parcelableKeys.add(reqId);
        getSpiceManager().execute(new UpdatePasswordRequest(newPassword), reqId, -1L,
            new UpdatePasswordRequestListener(reqId));
        return reqId;
    }

    /**
     * Same one-at-a-time rule as login, keyed on user name, new password and reset code together.
     */
    @Override @NonNull public ResetPasswordRequestId resetPassword(@NonNull String userName, @NonNull String newPassword,
                                                                   @NonNull String resetCode) {
        ResetPasswordRequestId reqId = new ResetPasswordRequestId(userName, newPassword, resetCode);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        } else {
            for (Parcelable cacheKey : parcelableKeys) {
                if (cacheKey instanceof ResetPasswordRequestId) {
                    if (reqId.equals(cacheKey)) {
                        return (ResetPasswordRequestId) cacheKey;
                    } else {
                        throw new UnsupportedOperationException("Another resetPassword() in progress");
                    }
                }
            }
        }

        parcelableKeys.add(reqId);
        getSpiceManager().execute(new ResetPasswordRequest(userName, newPassword, resetCode), reqId, -1L,
            new ResetPasswordRequestListener(reqId));
        return reqId;
    }

    /**
     * With fromCache the result is read from the cache under this id with no network call;
     * otherwise the request runs and is stored under the same id.
     */
    @Override @NonNull public GetUserRequestId getUserById(@NonNull Session currentSession, @NonNull String userId, boolean fromCache) {
        GetUserRequestId requestId = GetUserRequestId.newByUserId(currentSession, userId, fromCache);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);

            SpiceManager spiceMgr = getSpiceManager();
            GetUserRequestListener listener = new GetUserRequestListener(this, requestId);
            if (fromCache) {
                spiceMgr.getFromCache(User.class, requestId, 0L, listener);
            } else {
                spiceMgr.execute(GetUserRequest.byUserId(context, userId), requestId, -1L, listener);
            }
        }

        return requestId;
    }

    /**
     * Same flow as getUserById, with the lookup done by email instead of user id.
     */
    @Override @NonNull public GetUserRequestId getUserByEmail(@NonNull Session currentSession, @NonNull String email, boolean fromCache) {
        GetUserRequestId requestId = GetUserRequestId.newByEmail(currentSession, email, fromCache);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);

            SpiceManager spiceMgr = getSpiceManager();
            GetUserRequestListener listener = new GetUserRequestListener(this, requestId);
            if (fromCache) {
                spiceMgr.getFromCache(User.class, requestId, 0L, listener);
            } else {
                spiceMgr.execute(GetUserRequest.byEmail(context, email), requestId, -1L, listener);
            }
        }

        return requestId;
    }

    /**
     * The api name "queryOrgUsers" must match the string onStart checks, or a restored call gets
     * no listener.
     */
    @NonNull @Override public CachingRequestId getAll(@NonNull Session currentSession, boolean fromCache) {
        CachingRequestId requestId = new CachingRequestId("queryOrgUsers", currentSession, fromCache);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);

            SpiceManager spiceMgr = getSpiceManager();
            GetAllUsersRequestListener listener = new GetAllUsersRequestListener(this, requestId);
            if (fromCache) {
                spiceMgr.getFromCache(UsersList.class, requestId, 0L, listener);
            } else {
                // The network request is built from Session.getCurrent(); currentSession goes only
                // into the request id.
                spiceMgr.execute(new GetOrgUsersRequest(context, Session.getCurrent()), requestId, -1L, listener);
            }
        }

        return requestId;
    }

    /**
     * GetUserRequestId is returned here as a CachingRequestId, so this shares getUserById's
     * tracking and deduplication.
     */
    @NonNull @Override public CachingRequestId getById(@NonNull Session currentSession, @NonNull String userId, boolean fromCache) {
        return getUserById(currentSession, userId, fromCache);
    }


    /**
     * Duplicate calls with an equal id are ignored while one is tracked; the optional avatar uri
     * and the application content resolver are handed to the request.
     */
    @NonNull @Override public UpdateProfileRequestId updateProfile(@NonNull Session currentSession,
                                                                   @NonNull UserProfile userProfile, @Nullable Uri avatarUri) {
        UpdateProfileRequestId requestId = new UpdateProfileRequestId(currentSession, userProfile, avatarUri);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }

        if (!parcelableKeys.contains(requestId)) {
            parcelableKeys.add(requestId);
            getSpiceManager().execute(new UpdateProfileRequest(currentSession, userProfile, avatarUri,
                context.getContentResolver()), requestId, -1L,
                new ApiResponseRequestListener(this, requestId));
        }

        return requestId;
    }

    //
    // Private classes
    //

    private class LogoutRequestListener implements PendingRequestListener<ApiResponse> {
        /**
         * The same string that was passed to execute, so it also names the cached result.
         */
        private String cacheKey;

        public LogoutRequestListener(@NonNull String cacheKey) {
            this.cacheKey = cacheKey;
        }

        /**
         * The call already finished while nobody listened, so its result is read from the cache
         * under the same key and delivered back to this listener; no cached result arrives as
         * null.
         */
        @Override public void onRequestNotFound() {
            getSpiceManager().getFromCache(ApiResponse.class, cacheKey, 0L, this);
        }

        /**
         * A null response comes from the cache read after onRequestNotFound finding nothing, and
         * is turned into a failure.
         */
        @Override public void onRequestSuccess(ApiResponse apiResponse) {
            if (apiResponse != null) {
                if (apiResponse.isSucceeded()) {
                    // A missing key only logs a warning; the logged-out event is still sent.
                    if (!stringKeys.remove(cacheKey)) {
                        TokKnoxLog.w(TAG, "Failed to remove cache key %s", cacheKey);
                    }

                    ((UserApiEventsSource) getEventsSource()).notifyUserLoggedOut(cacheKey);
                } else {
                    // A response that came back but did not succeed is wrapped with the server's
                    // error code and message so observers see one failure path.
                    onRequestFailure(new SpiceException(new TokKnoxApiException("logout", apiResponse.errorCode, apiResponse.errorMessage)));
                }
            } else {
                TokKnoxLog.w(TAG, "Failed to look up pending result of cache key %s", cacheKey);
                // The error event then carries a null exception, which observers must allow for.
                onRequestFailure(null);
            }
        }

        @Override public void onRequestFailure(SpiceException spiceException) {
            // Removing the key ends the in-progress state, so a later logout for any user can
            // start.
            if (!stringKeys.remove(cacheKey)) {
                TokKnoxLog.w(TAG, "Failed to remove cache key %s", cacheKey);
            }

            ((UserApiEventsSource) getEventsSource()).notifyUserLogOutError(cacheKey, spiceException);
        }
    } // end of class LogoutRequestListener

    /**
     * Reports the login result under the LoginRequestId it was created with, whether built in
     * login or restored in onStart.
     */
    private class LoginRequestListener implements PendingRequestListener<Session> {
        private LoginRequestId cacheKey;

        public LoginRequestListener(@NonNull LoginRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }

        @Override public void onRequestNotFound() {
            // Reads the finished login's Session from the cache; a missing entry arrives as null
            // and becomes a failure.
            getSpiceManager().getFromCache(Session.class, cacheKey, 0L, this);
        }

        @Override public void onRequestSuccess(Session session) {
            if (session != null) {
                // The id is removed before notifying, so an observer that starts another login
                // from the event does not hit the in-progress check.
                parcelableKeys.remove(cacheKey);
                ((UserApiEventsSource) getEventsSource()).notifyUserLoggedIn(cacheKey, session);
            } else {
                onRequestFailure(null);
            }
        }

        @Override public void onRequestFailure(SpiceException spiceException) {
            // Removal happens on every failure, including a null session, so the next login is not
            // blocked.
            parcelableKeys.remove(cacheKey);
            ((UserApiEventsSource) getEventsSource()).notifyUserLoginError(cacheKey, spiceException);
        }
    } // end of class LoginRequestListener

    /**
     * Reports the organisation sign-in result under its SignInOrgRequestId.
     */
    private class SignInOrgRequestListener implements PendingRequestListener<Session> {
        private SignInOrgRequestId cacheKey;

        public SignInOrgRequestListener(@NonNull SignInOrgRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }

        @Override public void onRequestNotFound() {
            // Reads the finished sign-in's Session from the cache; nothing cached means a null
            // session and a failure.
            getSpiceManager().getFromCache(Session.class, cacheKey, 0L, this);
        }

        @Override public void onRequestSuccess(Session session) {
            if (session != null) {
                // Removed before notifying, so an equal sign-in started from the event runs again
                // instead of being skipped as a duplicate.
                parcelableKeys.remove(cacheKey);
                ((UserApiEventsSource) getEventsSource()).notifyOrganizationSignedIn(cacheKey, session);
            } else {
                onRequestFailure(null);
            }
        }

        @Override public void onRequestFailure(SpiceException spiceException) {
            parcelableKeys.remove(cacheKey);
            ((UserApiEventsSource) getEventsSource()).notifySignInOrganizationError(cacheKey, spiceException);
        }
    } // end of class SignInOrgRequestListener

    /**
     * Reports the password update result under its UpdatePasswordRequestId.
     */
    private class UpdatePasswordRequestListener implements PendingRequestListener<ApiResponse> {
        private UpdatePasswordRequestId cacheKey;

        public UpdatePasswordRequestListener(@NonNull UpdatePasswordRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }

        @Override public void onRequestNotFound() {
            // Reads the finished update's response from the cache when it is no longer pending.
            getSpiceManager().getFromCache(ApiResponse.class, cacheKey, 0L, this);
        }

        @Override public void onRequestSuccess(ApiResponse response) {
            // As with the reset listener, a non-successful response is turned into a failure
            // carrying the server's error code and message.
            if (response != null && response.isSucceeded()) {
                parcelableKeys.remove(cacheKey);
                ((UserApiEventsSource) getEventsSource()).notifyPasswordUpdated(cacheKey);
            } else if (response != null) {
                onRequestFailure(new SpiceException(new TokKnoxApiException("updatePassword", response.errorCode, response.errorMessage)));
            } else {
                // A null response, such as an empty cache read, fails with a null exception.
                onRequestFailure(null);
            }
        }

        @Override public void onRequestFailure(SpiceException spiceException) {
            // Removal frees the one-at-a-time check in updatePassword.
            parcelableKeys.remove(cacheKey);
            ((UserApiEventsSource) getEventsSource()).notifyUpdatePasswordError(cacheKey, spiceException);
        }
    } // end of class UpdatePasswordRequestListener

    /**
     * Reports the reset result under its ResetPasswordRequestId, logging when its id was already
     * gone.
     */
    private class ResetPasswordRequestListener implements PendingRequestListener<ApiResponse> {
        private ResetPasswordRequestId cacheKey;

        public ResetPasswordRequestListener(@NonNull ResetPasswordRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }

        @Override public void onRequestNotFound() {
            // Reads the finished reset's response from the cache when it is no longer pending.
            getSpiceManager().getFromCache(ApiResponse.class, cacheKey, 0L, this);
        }

        @Override public void onRequestSuccess(ApiResponse apiResponse) {
            if (apiResponse != null) {
                if (apiResponse.isSucceeded()) {
                    // A missing id only logs a warning; the reset event is still sent.
                    if (!parcelableKeys.remove(cacheKey)) {
                        TokKnoxLog.w(TAG, "Failed to remove cache key %s", cacheKey);
                    }

                    ((UserApiEventsSource) getEventsSource()).notifyPasswordReset(cacheKey);
                } else {
                    onRequestFailure(new SpiceException(new TokKnoxApiException("resetUserPassword", apiResponse.errorCode, apiResponse.errorMessage)));
                }
            } else {
                TokKnoxLog.w(TAG, "Failed to look up pending result of cache key %s", cacheKey);
                onRequestFailure(null);
            }
        }

        @Override public void onRequestFailure(SpiceException spiceException) {
            // Removal frees the one-at-a-time check in resetPassword, even if the id was already
            // gone.
            if (!parcelableKeys.remove(cacheKey)) {
                TokKnoxLog.w(TAG, "Failed to remove cache key %s", cacheKey);
            }

            ((UserApiEventsSource) getEventsSource()).notifyResetPasswordError(cacheKey, spiceException);
        }
    } // end of class ResetPasswordRequestListener

    /**
     * Static, so the api instance is passed in explicitly; it only fixes the result type to User
     * for the shared caching listener.
     */
    private static class GetUserRequestListener extends CachingRequestListener<User> {
        public GetUserRequestListener(@NonNull SpiceUserApi userApi, @NonNull GetUserRequestId requestId) {
            super(User.class, userApi, requestId);
        }
    } // end of class GetUserRequestListener

    /**
     * Static like GetUserRequestListener; it fixes the result type to UsersList for the org users
     * query, both from getAll and from onStart.
     */
    private static class GetAllUsersRequestListener extends CachingRequestListener<UsersList> {
        public GetAllUsersRequestListener(@NonNull SpiceUserApi userApi, @NonNull CachingRequestId requestId) {
            super(UsersList.class, userApi, requestId);
        }
    } // end of class GetAllUsersRequestListener
} // end of class SpiceUserApi
