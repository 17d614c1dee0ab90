/*
 * Defines the view side of the profile picture step: a presenter pushes the greeting, the avatar,
 * the delete and skip state, progress and errors into it, and reads back the chosen avatar URI.
 */
package com.valrenex.firsttouch.registration.common.profile;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ProfileInputForm {
    void setGreeting(@NonNull String message);

    @Nullable
    Uri getAvatarUri();

    void displayAvatar(@Nullable Uri uri);

    void setDeleteAvatarAllowed(boolean value);

    void setSkipAllowed(boolean value);

    void showProgress(boolean on, @Nullable String message);

    void showError(@NonNull String errorMessage, @Nullable Throwable error);

    void dismiss(boolean isSkipped);
}
