/*
 * Starts admin operations (adding organizations and users, activating organizations, changing a
 * password, uploading an organization logo or wallpaper, changing wallpaper settings) as RoboSpice
 * requests and reports each outcome through an AdminApiEventsSource. Each operation builds a
 * parcelable request id, records it in a shared list of pending ids, and executes the request
 * under that id with a listener that removes the id and sends the matching event when the request
 * ends. The pending list is written to the saved instance state and read back in onCreate. On the
 * next onStart a listener is reattached for each restored id, so results that arrive across a
 * recreation still reach observers. onCreate must run before updateWallpaper, because it sets the
 * application context and the maximum wallpaper edge length that the upload uses.
 */
package com.valrenex.tokknox.admin.robospice.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.admin.model.AdminApi;
import com.valrenex.tokknox.admin.model.AdminApiEventsSource;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.admin.model.request.ActivateOrganizationRequestId;
import com.valrenex.tokknox.admin.model.request.AddOrganizationRequestId;
import com.valrenex.tokknox.admin.model.request.AddUserRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateOrgLogoRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateWallpaperConfigRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateWallpaperRequestId;
import com.valrenex.tokknox.admin.robospice.AdminApiSpiceManager;
import com.valrenex.tokknox.admin.robospice.request.ActivateOrgRequest;
import com.valrenex.tokknox.admin.robospice.request.AddChildOrgRequest;
import com.valrenex.tokknox.admin.robospice.request.AddOrgUserRequest;
import com.valrenex.tokknox.admin.robospice.request.AddParentOrgRequest;
import com.valrenex.tokknox.admin.robospice.request.AdminUpdatePasswordRequest;
import com.valrenex.tokknox.admin.robospice.request.UpdateOrgLogoRequest;
import com.valrenex.tokknox.admin.robospice.request.UpdateWallpaperConfigRequest;
import com.valrenex.tokknox.admin.robospice.request.UpdateWallpaperRequest;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.BaseSpiceApi;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;

import roboguice.inject.ContextSingleton;

/**
 * One instance per RoboGuice context; it holds the pending ids and listeners for that context.
 */
@ContextSingleton
public class SpiceAdminApi extends BaseSpiceApi implements AdminApi {

    /**
     * Log tag used by the wallpaper listeners when a key cannot be removed or a result cannot be
     * found.
     */
    private static final String TAG = "AdminApi";

    /**
     * Bundle key under which the pending request ids are saved and restored.
     */
    private static final String STATE_KEY_PARCELABLE_CACHE_KEYS = "StateKey.parcelableKeys";

    /**
     * Application context set in onCreate; updateWallpaper takes its content resolver and
     * temporary files directory from it.
     */
    private Context context;
    /**
     * Longest allowed wallpaper edge in pixels, chosen from screen density in onCreate; it stays 0
     * until then.
     */
    private int maxWallpaperEdgeLength;

    /**
     * Ids of requests started here whose listener has not yet reported an outcome; null until the
     * first request or a restore with saved ids. Duplicate checks, state saving and listener
     * reattachment all read this list.
     */
    private ArrayList<Parcelable> parcelableKeys;

    /**
     * The base class receives a new AdminApiEventsSource, which is why every listener can cast
     * getEventsSource() back to that type.
     */
    @Inject
    public SpiceAdminApi(@NonNull AdminApiSpiceManager spiceMgr) {
        super(spiceMgr, new AdminApiEventsSource());
    }

    /**
     * Drops an id so onStart no longer reattaches a listener for it and the single-pending checks
     * no longer see it; the request itself is not cancelled here.
     */
    @Override
    public void forgetRequestId(@NonNull RequestId requestId) {
        if (parcelableKeys != null) {
            parcelableKeys.remove(requestId);
        }
    }

    /**
     * Keeps the application context rather than the given one, so a context whose lifetime may be
     * shorter is not held.
     */
    @Override
    protected void onCreate(Context context, Bundle savedInstanceState) {
        this.context = context.getApplicationContext();

        // Pick the largest wallpaper edge length from the screen density
        float scalingFactor = context.getResources().getDisplayMetrics().density;
        // Density buckets map to edge lengths; for example a density of 1.5 gives 960, 3.0 gives
        // 1920, and 0.75 gives 640.
        if (scalingFactor <= 1.0f) {
            maxWallpaperEdgeLength = 640;
        }
        else if (scalingFactor <=1.5f) {
            maxWallpaperEdgeLength = 960;
        }
        else if (scalingFactor <= 2.0f) {
            maxWallpaperEdgeLength = 1280;
        }
        else {
            maxWallpaperEdgeLength = 1920;
        }
        // Restores the ids that were pending when state was saved; without saved state the list
        // stays null until a request is made.
        if (savedInstanceState != null) {
            parcelableKeys = savedInstanceState.getParcelableArrayList(STATE_KEY_PARCELABLE_CACHE_KEYS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null or empty list is not written, so after a restore onCreate leaves parcelableKeys
        // null instead of holding an empty list.
        if (parcelableKeys != null && !parcelableKeys.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_PARCELABLE_CACHE_KEYS, parcelableKeys);
        }
    }

    /**
     * Runs after onCreate has restored ids, so each request still pending from before the
     * recreation gets a fresh listener.
     */
    @Override
    protected void onStart(@NonNull Context context) {
        super.onStart(context);

        SpiceManager spiceMgr = getSpiceManager();
        // Each id type is paired with the result class its request was executed with, because that
        // class and the id together locate the pending request or its cached result. Ids of any
        // other type are skipped.
        if (parcelableKeys != null) {
            for (Parcelable cacheKey : parcelableKeys) {
                // addListenerIfPending calls the listener's onRequestNotFound when the request has
                // already finished, and each listener then reads the result from cache.
                if (cacheKey instanceof AddOrganizationRequestId) {
                    spiceMgr.addListenerIfPending(Organization.class, cacheKey, new AddOrgRequestListener((AddOrganizationRequestId) cacheKey));
                }
                else if (cacheKey instanceof ActivateOrganizationRequestId) {
                    spiceMgr.addListenerIfPending(ApiResponse.class, cacheKey, new ActivateOrgRequestListener((ActivateOrganizationRequestId) cacheKey));
                }
                else if (cacheKey instanceof AddUserRequestId) {
                    spiceMgr.addListenerIfPending(User.class, cacheKey, new AddUserRequestListener((AddUserRequestId) cacheKey));
                }
                else if (cacheKey instanceof UpdatePasswordRequestId) {
                    spiceMgr.addListenerIfPending(ApiResponse.class, cacheKey, new UpdatePasswordRequestListener((UpdatePasswordRequestId) cacheKey));
                }
                else if (cacheKey instanceof UpdateWallpaperConfigRequestId) {
                    spiceMgr.addListenerIfPending(ApiResponse.class, cacheKey, new UpdateWallpaperConfigRequestListener((UpdateWallpaperConfigRequestId) cacheKey));
                }
                else if (cacheKey instanceof UpdateWallpaperRequestId) {
                    spiceMgr.addListenerIfPending(ApiResponse.class, cacheKey, new UpdateWallpaperRequestListener((UpdateWallpaperRequestId) cacheKey));
                }
                else if (cacheKey instanceof UpdateOrgLogoRequestId) {
                    spiceMgr.addListenerIfPending(Organization.class, cacheKey, new UpdateOrgLogoRequestListener((UpdateOrgLogoRequestId) cacheKey));
                }
            }
        }
    }

    /**
     * Starts a password change, or returns the already pending one if it has an equal id.
     */
    @NonNull
    @Override
    public UpdatePasswordRequestId updatePassword(@NonNull AdminSession adminSession, @NonNull String newPassword) {
        // Throws before anything is recorded when no admin session is current; the request itself
        // is built from this session.
        AdminSession session = getAdminSessionOrThrow();
        // The id comes from the given session and new password, so a repeated call with the same
        // arguments produces an equal id.
        final UpdatePasswordRequestId cacheKey = new UpdatePasswordRequestId(adminSession, newPassword);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        else {
            // Only one password update may be pending; the same one is reused
            for (Parcelable key : parcelableKeys) {
                if (key instanceof UpdatePasswordRequestId) {
                    // A pending password change with a different id makes this call fail instead
                    // of queuing a second change.
                    if (!cacheKey.equals(key)) {
                        throw new UnsupportedOperationException("Another updatePassword() in progress");
                    }
                    return (UpdatePasswordRequestId) key;
                }
            }
        }
        // The id is recorded before execute, so a repeated call made before the request finishes
        // finds it and does not start a second request.
        parcelableKeys.add(cacheKey);
        getSpiceManager().execute(new AdminUpdatePasswordRequest(session, session.getUsername(), newPassword), cacheKey, -1L, new UpdatePasswordRequestListener(cacheKey));
        return cacheKey;
    }

    /**
     * A null parent name makes addOrg send a parent-organization request that carries state and
     * city.
     */
    @NonNull
    @Override
    public AddOrganizationRequestId addParentOrganization(@NonNull AdminSession adminSession, @NonNull String adminEmail, @NonNull String type, @NonNull String displayName, @Nullable String state, @Nullable String city) {
        return addOrg(adminSession, null, adminEmail, type, displayName, state, city);
    }

    /**
     * Passing the parent name selects the child-organization request; state and city are not sent
     * for child organizations.
     */
    @NonNull
    @Override
    public AddOrganizationRequestId addChildOrganization(@NonNull AdminSession adminSession, @NonNull String parentOrgName, @NonNull String adminEmail, @NonNull String type, @NonNull String displayName) {
        return addOrg(adminSession, parentOrgName, adminEmail, type, displayName, null, null);
    }

    /**
     * Unlike the password and logo operations, several different organization additions may be
     * pending at once; only an equal id is deduplicated.
     */
    private AddOrganizationRequestId addOrg(@NonNull AdminSession adminSession, @Nullable String parentName, @NonNull String adminEmail, @NonNull String type, @NonNull String displayName, @Nullable String state, @Nullable String city) {
        // State and city are not part of the id, so two parent-organization calls that differ only
        // in them map to the same id and only the first one runs.
        AddOrganizationRequestId cacheKey = new AddOrganizationRequestId(adminSession, adminEmail, type, displayName, parentName);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        // When an equal id is already pending, the same id is returned and no new request runs;
        // its existing listener will report the outcome.
        if (!parcelableKeys.contains(cacheKey)) {
            parcelableKeys.add(cacheKey);
            SpiceRequest<Organization> request;
            if (parentName == null) {
                request = new AddParentOrgRequest(adminSession, adminEmail, type, displayName, state, city);
            }
            else {
                request = new AddChildOrgRequest(adminSession, adminEmail, type, displayName, parentName);
            }
            // The listener for each id is created here and again in onStart after a recreation.
            getSpiceManager().execute(request, cacheKey, -1L, new AddOrgRequestListener(cacheKey));
        }
        return cacheKey;
    }

    /**
     * Equal arguments give an equal id, so a repeated call while the first is pending sends no
     * second activation.
     */
    @NonNull
    @Override
    public ActivateOrganizationRequestId activateOrganization(@NonNull AdminSession adminSession, @NonNull String orgId, boolean notifyByEmail) {
        ActivateOrganizationRequestId cacheKey = new ActivateOrganizationRequestId(adminSession, orgId, notifyByEmail);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        // Same deduplication as addOrg: only an id equal to a pending one is skipped.
        if (!parcelableKeys.contains(cacheKey)) {
            parcelableKeys.add(cacheKey);
            getSpiceManager().execute(new ActivateOrgRequest(adminSession, orgId, notifyByEmail), cacheKey, -1L, new ActivateOrgRequestListener(cacheKey));
        }
        return cacheKey;
    }

    /**
     * The id covers every argument, including the optional ones, so calls that differ in any field
     * run as separate requests.
     */
    @NonNull
    @Override
    public AddUserRequestId addUser(@NonNull AdminSession adminSession, @NonNull String orgId, @NonNull String role, @Nullable String firstName, @Nullable String lastName, @NonNull String email, @Nullable String mobilePhone, @Nullable String initialPassword) {
        AddUserRequestId cacheKey = new AddUserRequestId(adminSession, orgId, role, firstName, lastName, email, mobilePhone, initialPassword);
        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        if (!parcelableKeys.contains(cacheKey)) {
            parcelableKeys.add(cacheKey);
            // Optional fields go through the builder; the shown code passes them whether or not
            // they are null.
            getSpiceManager().execute(new AddOrgUserRequest.Builder(adminSession, orgId, email, role)
                    .firstName(firstName).lastName(lastName)
                    .mobilePhone(mobilePhone).password(initialPassword)
                    .build(), cacheKey, -1L, new AddUserRequestListener(cacheKey));
        }
        return cacheKey;
    }

    /**
     * Uploads a new organization logo read through the caller's content resolver; only one logo
     * upload may be pending.
     */
    @NonNull
    @Override
    public UpdateOrgLogoRequestId updateOrgLogo(@NonNull String orgId, @NonNull ContentResolver contentResolver, @NonNull Uri sourceImageUri) {
        // Fails before the id is recorded if no admin session is current.
        AdminSession session = getAdminSessionOrThrow();
        final UpdateOrgLogoRequestId cacheKey = new UpdateOrgLogoRequestId(orgId, sourceImageUri);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        else {
            // Any pending logo id blocks a different upload with an exception; an equal id returns
            // the existing instance.
            for (Parcelable key : parcelableKeys) {
                if (key instanceof UpdateOrgLogoRequestId) {
                    if (!cacheKey.equals(key)) {
                        throw new UnsupportedOperationException("Another updateOrgLogo() in progress");
                    }
                    return (UpdateOrgLogoRequestId) key;
                }
            }
        }
        parcelableKeys.add(cacheKey);
        // The caller's content resolver is handed to the request, while updateWallpaper uses the
        // application context's resolver instead.
        getSpiceManager().execute(new UpdateOrgLogoRequest(session, orgId, contentResolver, sourceImageUri), cacheKey, -1L, new UpdateOrgLogoRequestListener(cacheKey));
        return cacheKey;
    }

    /**
     * Sends new wallpaper settings for an organization; at most one such change may be pending at
     * a time.
     */
    @NonNull
    @Override
    public UpdateWallpaperConfigRequestId updateWallpaperConfig(@NonNull String orgId, @NonNull Organization.WallpaperConfig config) {
        AdminSession session = getAdminSessionOrThrow();
        final UpdateWallpaperConfigRequestId cacheKey = new UpdateWallpaperConfigRequestId(orgId, config);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        else {
            // Same single-pending rule as updateOrgLogo: a different pending settings id throws,
            // an equal one is returned.
            for (Parcelable key : parcelableKeys) {
                if (key instanceof UpdateWallpaperConfigRequestId) {
                    if (!cacheKey.equals(key)) {
                        throw new UnsupportedOperationException("Another updateWallpaperConfig() in progress");
                    }
                    return (UpdateWallpaperConfigRequestId) key;
                }
            }
        }
        parcelableKeys.add(cacheKey);
        getSpiceManager().execute(new UpdateWallpaperConfigRequest(session, orgId, config), cacheKey, -1L, new UpdateWallpaperConfigRequestListener(cacheKey));
        return cacheKey;
    }

    /**
     * Uploads a wallpaper image; onCreate must already have set the context and
     * maxWallpaperEdgeLength used below.
     */
    @NonNull
    @Override
    public UpdateWallpaperRequestId updateWallpaper(@NonNull String orgId, @NonNull Uri sourceImageUri) {
        AdminSession session = getAdminSessionOrThrow();
        final UpdateWallpaperRequestId cacheKey = new UpdateWallpaperRequestId(orgId, sourceImageUri);

        if (parcelableKeys == null) {
            parcelableKeys = new ArrayList<>();
        }
        else {
            // Only an equal pending id is reused; a different wallpaper upload does not throw, so
            // several uploads can be pending together.
            for (Parcelable key : parcelableKeys) {
                if (key instanceof UpdateWallpaperRequestId && cacheKey.equals(key)) {
                    return (UpdateWallpaperRequestId) key;
                }
            }
        }
        parcelableKeys.add(cacheKey);
        // The request is given the application context's content resolver, a temporary files
        // directory, and the density-based edge limit for the image it uploads.
        getSpiceManager().execute(new UpdateWallpaperRequest(session, orgId, context.getContentResolver(), sourceImageUri, CacheDirectoryUtils.getTemporaryFilesDirectory(context), maxWallpaperEdgeLength), cacheKey, -1L, new UpdateWallpaperRequestListener(cacheKey));
        return cacheKey;
    }

    /**
     * Reads the current admin session and throws UnsupportedOperationException when there is none,
     * so callers never work with a null session.
     */
    @NonNull
    private static AdminSession getAdminSessionOrThrow() {
        AdminSession session = AdminSession.getCurrent();
        if (session == null) {
            throw new UnsupportedOperationException("Admin session is missing");
        }
        return session;
    }

    /**
     * Reports the result of a parent or child organization addition; both use this listener since
     * both return an Organization.
     */
    private class AddOrgRequestListener implements PendingRequestListener<Organization> {
        private AddOrganizationRequestId cacheKey;
        public AddOrgRequestListener(@NonNull AddOrganizationRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }
        /**
         * The request is no longer pending, so its stored result is read from cache under the same
         * id and delivered back to this listener's success or failure method.
         */
        @Override
        public void onRequestNotFound() {
            getSpiceManager().getFromCache(Organization.class, cacheKey, 0L, this);
        }
        @Override
        public void onRequestSuccess(Organization result) {
            // The id is removed before observers are notified, so a handler that starts a new
            // request of the same kind does not find this one still pending.
            if (result != null) {
                parcelableKeys.remove(cacheKey);
                ((AdminApiEventsSource) getEventsSource()).notifyOrganizationAdded(cacheKey, result);
            }
            else {
                // A null result is reported as an error with a null exception.
                onRequestFailure(null);
            }
        }
        /**
         * Removing the id here also covers the null-result path, so a failed request never stays
         * listed as pending.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            parcelableKeys.remove(cacheKey);
            ((AdminApiEventsSource) getEventsSource()).notifyAddOrganizationError(cacheKey, spiceException);
        }
    }

    /**
     * Reports activation results; the response must both exist and report success.
     */
    private class ActivateOrgRequestListener implements PendingRequestListener<ApiResponse> {
        private ActivateOrganizationRequestId cacheKey;
        public ActivateOrgRequestListener(@NonNull ActivateOrganizationRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }
        @Override
        public void onRequestNotFound() {
            getSpiceManager().getFromCache(ApiResponse.class, cacheKey, 0L, this);
        }
        @Override
        public void onRequestSuccess(ApiResponse result) {
            // An unsuccessful response is reported with a null exception, so observers get no
            // server error code from this path.
            if (result != null && result.isSucceeded()) {
                parcelableKeys.remove(cacheKey);
                ((AdminApiEventsSource) getEventsSource()).notifyOrganizationActivated(cacheKey);
            }
            else {
                onRequestFailure(null);
            }
        }
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            parcelableKeys.remove(cacheKey);
            ((AdminApiEventsSource) getEventsSource()).notifyActivateOrganizationError(cacheKey, spiceException);
        }
    }

    /**
     * Reports the outcome of a user addition, sending the created User on success.
     */
    private class AddUserRequestListener implements PendingRequestListener<User> {
        private AddUserRequestId cacheKey;
        public AddUserRequestListener(@NonNull AddUserRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }
        @Override
        public void onRequestNotFound() {
            getSpiceManager().getFromCache(User.class, cacheKey, 0L, this);
        }
        @Override
        public void onRequestSuccess(User result) {
            if (result != null) {
                parcelableKeys.remove(cacheKey);
                ((AdminApiEventsSource) getEventsSource()).notifyUserAdded(cacheKey, result);
            }
            else {
                onRequestFailure(null);
            }
        }
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            parcelableKeys.remove(cacheKey);
            ((AdminApiEventsSource) getEventsSource()).notifyAddUserError(cacheKey, spiceException);
        }
    }

    /**
     * Completing either way removes the id, which frees updatePassword to start a different
     * change.
     */
    private class UpdatePasswordRequestListener implements PendingRequestListener<ApiResponse> {
        private UpdatePasswordRequestId cacheKey;
        public UpdatePasswordRequestListener(@NonNull UpdatePasswordRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }
        @Override
        public void onRequestNotFound() {
            getSpiceManager().getFromCache(ApiResponse.class, cacheKey, 0L, this);
        }
        @Override
        public void onRequestSuccess(ApiResponse result) {
            if (result != null && result.isSucceeded()) {
                parcelableKeys.remove(cacheKey);
                ((AdminApiEventsSource) getEventsSource()).notifyPasswordUpdated(cacheKey);
            }
            else {
                onRequestFailure(null);
            }
        }
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            parcelableKeys.remove(cacheKey);
            ((AdminApiEventsSource) getEventsSource()).notifyUpdatePasswordError(cacheKey, spiceException);
        }
    }

    /**
     * Reports logo upload outcomes; the returned Organization only decides success and is not
     * forwarded to observers.
     */
    private class UpdateOrgLogoRequestListener implements PendingRequestListener<Organization> {
        private UpdateOrgLogoRequestId cacheKey;
        public UpdateOrgLogoRequestListener(@NonNull UpdateOrgLogoRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }
        @Override
        public void onRequestNotFound() {
            getSpiceManager().getFromCache(Organization.class, cacheKey, 0L, this);
        }
        @Override
        public void onRequestSuccess(Organization result) {
            if (result != null) {
                parcelableKeys.remove(cacheKey);
                ((AdminApiEventsSource) getEventsSource()).notifyOrgLogoUpdated(cacheKey);
            }
            else {
                onRequestFailure(null);
            }
        }
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            parcelableKeys.remove(cacheKey);
            ((AdminApiEventsSource) getEventsSource()).notifyUpdateOrgLogoError(cacheKey, spiceException);
        }
    }

    /**
     * Reports wallpaper settings outcomes and, unlike the earlier listeners, passes the server's
     * error details on.
     */
    private class UpdateWallpaperConfigRequestListener implements PendingRequestListener<ApiResponse> {
        private UpdateWallpaperConfigRequestId cacheKey;
        public UpdateWallpaperConfigRequestListener(@NonNull UpdateWallpaperConfigRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }
        @Override
        public void onRequestNotFound() {
            getSpiceManager().getFromCache(ApiResponse.class, cacheKey, 0L, this);
        }
        @Override
        public void onRequestSuccess(ApiResponse result) {
            // A null result here means the response could be found neither in flight nor in cache.
            if (result != null) {
                if (result.isSucceeded()) {
                    // remove returns false when the id is already gone, for example after
                    // forgetRequestId; this is only logged and the event is still sent.
                    if (!parcelableKeys.remove(cacheKey)) {
                        TokKnoxLog.w(TAG, "Failed to remove cache key %s", cacheKey);
                    }
                    ((AdminApiEventsSource) getEventsSource()).notifyWallpaperConfigUpdated(cacheKey);
                }
                else {
                    // An unsuccessful response is wrapped with the operation name, error code and
                    // message, so observers receive the server's reason instead of a null
                    // exception.
                    onRequestFailure(new SpiceException(new TokKnoxApiException("adminUpdateOrg", result.errorCode, result.errorMessage)));
                }
            }
            else {
                // Logged before reporting failure with a null exception, since no server error is
                // available.
                TokKnoxLog.w(TAG, "Failed to look up pending result of cache key %s", cacheKey);
                onRequestFailure(null);
            }
        }
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!parcelableKeys.remove(cacheKey)) {
                TokKnoxLog.w(TAG, "Failed to remove cache key %s", cacheKey);
            }
            ((AdminApiEventsSource) getEventsSource()).notifyUpdateWallpaperConfigError(cacheKey, spiceException);
        }
    }

    /**
     * Reports wallpaper upload outcomes in the same way as the settings listener, using its own
     * operation name for errors.
     */
    private class UpdateWallpaperRequestListener implements PendingRequestListener<ApiResponse> {
        private final UpdateWallpaperRequestId cacheKey;
        public UpdateWallpaperRequestListener(@NonNull UpdateWallpaperRequestId cacheKey) {
            this.cacheKey = cacheKey;
        }
        @Override
        public void onRequestNotFound() {
            getSpiceManager().getFromCache(ApiResponse.class, cacheKey, 0L, this);
        }
        @Override
        public void onRequestSuccess(ApiResponse result) {
            if (result != null) {
                if (result.isSucceeded()) {
                    if (!parcelableKeys.remove(cacheKey)) {
                        TokKnoxLog.w(TAG, "Failed to remove cache key %s", cacheKey);
                    }
                    ((AdminApiEventsSource) getEventsSource()).notifyWallpaperUpdated(cacheKey);
                }
                else {
                    // The operation name in the wrapped exception differs from the settings
                    // listener, which lets error handlers tell the two failures apart.
                    onRequestFailure(new SpiceException(new TokKnoxApiException("adminSetOrgWallpaper", result.errorCode, result.errorMessage)));
                }
            }
            else {
                TokKnoxLog.w(TAG, "Failed to look up pending result of cache key %s", cacheKey);
                onRequestFailure(null);
            }
        }
        /**
         * Logs when the id has already been removed but still notifies observers of the error.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (!parcelableKeys.remove(cacheKey)) {
                TokKnoxLog.w(TAG, "Failed to remove cache key %s", cacheKey);
            }
            ((AdminApiEventsSource) getEventsSource()).notifyUpdateWallpaperError(cacheKey, spiceException);
        }
    }
}
