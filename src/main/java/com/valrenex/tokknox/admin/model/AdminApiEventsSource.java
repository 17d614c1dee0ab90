/*
 * Broadcasts the outcome of each admin server request to registered observers by wrapping it in an
 * event object that carries the request ID. Each request type returned by AdminApi has a success
 * method and an error method here, so observers can match an event to the call that started it by
 * comparing request IDs. Every method calls the inherited setChanged before notifyObservers. In
 * the Observable pattern, notifyObservers delivers nothing unless the changed flag is set, and
 * each delivery clears the flag again, so the two calls must stay together and in this order.
 */
package com.valrenex.tokknox.admin.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.event.ActivateOrganizationErrorEvent;
import com.valrenex.tokknox.admin.model.event.AddOrganizationErrorEvent;
import com.valrenex.tokknox.admin.model.event.AddUserErrorEvent;
import com.valrenex.tokknox.admin.model.event.OrgLogoUpdatedEvent;
import com.valrenex.tokknox.admin.model.event.OrganizationActivatedEvent;
import com.valrenex.tokknox.admin.model.event.OrganizationAddedEvent;
import com.valrenex.tokknox.admin.model.event.UpdateOrgLogoErrorEvent;
import com.valrenex.tokknox.admin.model.event.UpdateWallpaperConfigErrorEvent;
import com.valrenex.tokknox.admin.model.event.UpdateWallpaperErrorEvent;
import com.valrenex.tokknox.admin.model.event.UserAddedEvent;
import com.valrenex.tokknox.admin.model.event.WallpaperConfigUpdatedEvent;
import com.valrenex.tokknox.admin.model.event.WallpaperUpdatedEvent;
import com.valrenex.tokknox.admin.model.request.ActivateOrganizationRequestId;
import com.valrenex.tokknox.admin.model.request.AddOrganizationRequestId;
import com.valrenex.tokknox.admin.model.request.AddUserRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateOrgLogoRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateWallpaperConfigRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateWallpaperRequestId;
import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.event.PasswordUpdatedEvent;
import com.valrenex.tokknox.users.model.event.UpdatePasswordErrorEvent;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;

/**
 * API Events Source in admin site on Knox server.
 */
public class AdminApiEventsSource extends ApiEventsSource {

    /**
     * Success event for both parent and child organization creation, since both AdminApi calls
     * return an AddOrganizationRequestId; it also carries the created organization for observers
     * that need its fields.
     */
    public void notifyOrganizationAdded(@NonNull AddOrganizationRequestId requestId
            , @NonNull Organization org) {
        setChanged();
        notifyObservers(new OrganizationAddedEvent(requestId, org));
    }

    /**
     * The exception may be null, so observers must handle an error event that has no cause
     * attached.
     */
    public void notifyAddOrganizationError(@NonNull AddOrganizationRequestId requestId
            , @Nullable Exception e) {
        setChanged();
        notifyObservers(new AddOrganizationErrorEvent(requestId, e));
    }

    /**
     * The same event is sent whether the organization was activated or deactivated; nothing but
     * the request ID is passed on.
     */
    public void notifyOrganizationActivated(@NonNull ActivateOrganizationRequestId requestId) {
        setChanged();
        notifyObservers(new OrganizationActivatedEvent(requestId));
    }

    public void notifyActivateOrganizationError(@NonNull ActivateOrganizationRequestId requestId
            , @Nullable Exception e) {
        setChanged();
        notifyObservers(new ActivateOrganizationErrorEvent(requestId, e));
    }

    public void notifyUserAdded(@NonNull AddUserRequestId requestId, @NonNull User user) {
        setChanged();
        notifyObservers(new UserAddedEvent(requestId, user));
    }

    public void notifyAddUserError(@NonNull AddUserRequestId requestId, @Nullable Exception e) {
        setChanged();
        notifyObservers(new AddUserErrorEvent(requestId, e));
    }

    /**
     * The password events and request ID come from the users model package rather than the admin
     * event package.
     */
    public void notifyPasswordUpdated(@NonNull UpdatePasswordRequestId requestId) {
        setChanged();
        notifyObservers(new PasswordUpdatedEvent(requestId));
    }

    public void notifyUpdatePasswordError(@NonNull UpdatePasswordRequestId requestId
            , @Nullable Exception e) {
        setChanged();
        notifyObservers(new UpdatePasswordErrorEvent(requestId, e));
    }

    /**
     * The logo, wallpaper configuration and wallpaper success events carry only the request ID and
     * no new data.
     */
    public void notifyOrgLogoUpdated(@NonNull UpdateOrgLogoRequestId requestId) {
        setChanged();
        notifyObservers(new OrgLogoUpdatedEvent(requestId));
    }

    public void notifyUpdateOrgLogoError(@NonNull UpdateOrgLogoRequestId requestId
            , @Nullable Exception e) {
        setChanged();
        notifyObservers(new UpdateOrgLogoErrorEvent(requestId, e));
    }

    public void notifyWallpaperConfigUpdated(@NonNull UpdateWallpaperConfigRequestId requestId) {
        setChanged();
        notifyObservers(new WallpaperConfigUpdatedEvent(requestId));
    }

    public void notifyUpdateWallpaperConfigError(@NonNull UpdateWallpaperConfigRequestId requestId
            , @Nullable Exception e) {
        setChanged();
        notifyObservers(new UpdateWallpaperConfigErrorEvent(requestId, e));
    }

    public void notifyWallpaperUpdated(@NonNull UpdateWallpaperRequestId requestId) {
        setChanged();
        notifyObservers(new WallpaperUpdatedEvent(requestId));
    }

    /**
     * Error form for wallpaper image updates; as with the other error methods, the request ID is
     * required while the exception may be null.
     */
    public void notifyUpdateWallpaperError(@NonNull UpdateWallpaperRequestId requestId
            , @Nullable Exception e) {
        setChanged();
        notifyObservers(new UpdateWallpaperErrorEvent(requestId, e));
    }
}
