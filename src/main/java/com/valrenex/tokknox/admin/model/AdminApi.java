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
     * @param adminEmail email of admin account.
     * @param type the type of organization.
     * @param displayName the display name of organization.
     * @param state the state of the organization.
     * @param city the city of the organization.
     * @return the request ID.
     */
    @NonNull
    AddOrganizationRequestId addParentOrganization(@NonNull AdminSession session
            , @NonNull String adminEmail, @NonNull String type, @NonNull String displayName
            , @Nullable String state, @Nullable String city);

    /**
     * Add a child organization.
     *
     * @param session the admin session.
     * @param parentOrgName the name of parent organization.
     * @param adminEmail email of the admin user.
     * @param type the type of organization.
     * @param displayName the display name of organization.
     * @return the request ID.
     */
    @NonNull
    AddOrganizationRequestId addChildOrganization(@NonNull AdminSession session
            , @NonNull String parentOrgName, @NonNull String adminEmail, @NonNull String type
            , @NonNull String displayName);

    /**
     * Activate or deactivate an organization.
     *
     * @param session the admin session.
     * @param orgId the id of organization.
     * @param notifyByEmail true if a notification email should be sent.
     * @return the request ID.
     */
    @NonNull
    ActivateOrganizationRequestId activateOrganization(@NonNull AdminSession session
            , @NonNull String orgId, boolean notifyByEmail);

    /**
     * Add a user to an organization.
     *
     * @param session the admin session.
     * @param orgId the id of organization.
     * @param role the role of new user.
     * @param firstName the first name of new user.
     * @param lastName the last name of new user.
     * @param email the email of new user.
     * @param mobilePhone the mobile phone number.
     * @param initialPassword the initial password of new user.
     * @return the request ID.
     */
    @NonNull
    AddUserRequestId addUser(@NonNull AdminSession session, @NonNull String orgId
            , @NonNull String role, @Nullable String firstName, @Nullable String lastName
            , @NonNull String email, @Nullable String mobilePhone, @Nullable String initialPassword);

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
     * @param orgId the id of organization.
     * @param contentResolver the content resolver.
     * @param imageUri the URI of logo image.
     * @return the request ID.
     */
    @NonNull
    UpdateOrgLogoRequestId updateOrgLogo(@NonNull String orgId
        , @NonNull ContentResolver contentResolver, @NonNull Uri imageUri);

    /**
     * Change the wallpaper configuration of an organization.
     *
     * @param orgId the id of organization.
     * @param config the configuration.
     * @return the request ID.
     */
    @NonNull
    UpdateWallpaperConfigRequestId updateWallpaperConfig(@NonNull String orgId
        , @NonNull Organization.WallpaperConfig config);

    /**
     * Change the wallpaper of an organization.
     *
     * @param orgId the id of organization.
     * @param uri the resource URI of wallpaper image.
     * @return the request ID.
     */
    @NonNull
    UpdateWallpaperRequestId updateWallpaper(@NonNull String orgId
            , @NonNull Uri uri);

    /**
     * Returns the source on which results of the calls above are published; each result event
     * carries the request ID returned by the call, so observers match outcomes to their own
     * requests.
     */
    @NonNull
    ApiEventsSource getEventsSource();
}
