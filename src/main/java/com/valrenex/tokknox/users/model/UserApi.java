/*
 * Declares the user account operations: login, logout, organization sign-in, password update and
 * reset, profile update, and user lookup by id or email. Each call returns a request id instead of
 * a result; events such as those built in UserApiEventsSource carry the same id, so callers match
 * outcomes to requests through the source returned by getEventsSource.
 */
package com.valrenex.tokknox.users.model;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.users.model.request.GetUserRequestId;
import com.valrenex.tokknox.users.model.request.LoginRequestId;
import com.valrenex.tokknox.users.model.request.ResetPasswordRequestId;
import com.valrenex.tokknox.users.model.request.SignInOrgRequestId;
import com.valrenex.tokknox.users.model.request.UpdatePasswordRequestId;
import com.valrenex.tokknox.users.model.request.UpdateProfileRequestId;

public interface UserApi {

    @NonNull
    ApiEventsSource getEventsSource();

    @NonNull
    LoginRequestId login(@NonNull String username, @NonNull String password);

    /**
     * Returns a plain String id, matching the String id that UserApiEventsSource's logout events
     * take.
     */
    @NonNull
    String logout(@NonNull String sessionToken);

    @NonNull
    SignInOrgRequestId signInOrganization(@NonNull Session session, @NonNull String orgId);

    @NonNull
    UpdatePasswordRequestId updatePassword(
            @NonNull Session session, @NonNull String newPassword);

    /**
     * Takes no session, unlike the other account operations; it works from an invitation code and
     * an email.
     */
    @NonNull
    ResetPasswordRequestId resetPassword(
            @NonNull String invitationCode, @NonNull String email, @NonNull String newPassword);

    /**
     * The photo file is nullable, so a profile can be updated without a new photo.
     */
    @NonNull
    UpdateProfileRequestId updateProfile(
            @NonNull Session session, @NonNull UserProfile userProfile,
            @Nullable Uri photoFile);

    /**
     * Both lookups share GetUserRequestId and take a checkServer flag from the caller.
     */
    @NonNull
    GetUserRequestId getUserById(
            @NonNull Session session, @NonNull String userId, boolean checkServer);

    @NonNull
    GetUserRequestId getUserByEmail(
            @NonNull Session session, @NonNull String email, boolean checkServer);

}
