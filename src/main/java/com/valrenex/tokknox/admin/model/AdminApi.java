package com.valrenex.tokknox.admin.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.request.ActivateOrganizationRequestId;
import com.valrenex.tokknox.admin.model.request.AddOrganizationRequestId;
import com.valrenex.tokknox.admin.model.request.AddUserRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateOrgLogoRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateWallpaperConfigRequestId;
import com.valrenex.tokknox.admin.model.request.UpdateWallpaperRequestId;
import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;

/**
 * Public APIs of admin site on Knox server.
 */
public interface AdminApi {
    /*
     * API calls
     */

    /**
     * Add a parent organization.
     *
     * @param session the admin session.
     * @param name the name of organization.
     * @param domain the top-level domain of organization.
     * @param adminEmail email of admin account.
     * @param address the address of the organization.
     * @param phone the phone number.
     * @return the request ID.
     */
    @NonNull
    AddOrganizationRequestId addParentOrganization(@NonNull AdminSession session
            , @NonNull String name, @NonNull String domain, @NonNull String adminEmail
            , @Nullable String address, @Nullable String phone);

    /**
     * Add a child organization.
     *
     * @param session the admin session.
     * @param parentId the id of parent organization.
     * @param suffix the suffix of organization domain.
     * @param name the name of organization.
     * @param adminEmail email of the admin user.
     * @return the request ID.
     */
    @NonNull
    AddOrganizationRequestId addChildOrganization(@NonNull AdminSession session
            , @NonNull String parentId, @NonNull String suffix, @NonNull String name
            , @NonNull String adminEmail);

    /**
     * Activate or deactivate an organization.
     *
     * @param session the admin session.
     * @param id the id of organization.
     * @param active true if the organization should be active.
     * @return the request ID.
     */
    @NonNull
    ActivateOrganizationRequestId activateOrganization(@NonNull AdminSession session
            , @NonNull String id, boolean active);

    /**
     * Add a user to an organization.
     *
     * @param session the admin session.
     * @param domain the domain of organization.
     * @param username the name of new user.
     * @param password the password of new user.
     * @param firstName the first name of new user.
     * @param lastName the last name of new user.
     * @param email the email of new user.
     * @param phone the phone number.
     * @return the request ID.
     */
    @NonNull
    AddUserRequestId addUser(@NonNull AdminSession session, @NonNull String domain
            , @NonNull String username, @Nullable String password, @Nullable String firstName
            , @NonNull String lastName, @Nullable String email, @Nullable String phone);

    /**
     * Update password.
     *
     * @param session the admin session.
     * @param newPassword the new password.
     * @return the request ID.
     */
    @NonNull
    UpdatePasswordRequestId updatePassword(@NonNull AdminSession session
            , @NonNull String newPassword);

    /**
     * Upload logo of organization.
     *
     * @param organization the domain of organization.
     * @param contentResolver the content resolver.
     * @param content the URI of logo image.
     * @return the request ID.
     */
    @NonNull
    UpdateOrgLogoRequestId updateOrgLogo(@NonNull String organization
        , @NonNull ContentResolver contentResolver, @NonNull Uri content);

    /**
     * Change the wallpaper configuration of an organization.
     *
     * @param organization the domain of organization.
     * @param config the configuration.
     * @return the request ID.
     */
    @NonNull
    UpdateWallpaperConfigRequestId updateWallpaperConfig(@NonNull String organization
        , @NonNull Organization.WallpaperConfig config);

    /**
     * Change the wallpaper of an organization.
     *
     * @param organization the domain of organization.
     * @param uri the resource URI of wallpaper image.
     * @return the request ID.
     */
    @NonNull
    UpdateWallpaperRequestId updateWallpaper(@NonNull String organization
            , @NonNull Uri uri);

    /**
     * Returns the source on which results of the calls above are published; each result event
     * carries the request ID returned by the call, so observers match outcomes to their own
     * requests.
     */
    @NonNull
    ApiEventsSource getEventsSource();
}
