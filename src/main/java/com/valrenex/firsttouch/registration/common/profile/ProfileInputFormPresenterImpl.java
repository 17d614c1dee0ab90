/*
 * Drives the profile picture form. It sets a greeting built from the current RegistrationSession,
 * and switches the delete button and skip menu as an avatar is chosen or removed. On completion it
 * resizes the chosen avatar through ImageResizer. The pending request id is kept in requestId and
 * saved to and restored from the instance state Bundle, so a result that arrives after recreation
 * still matches it, and results for any other id are ignored. The resize callbacks use the form
 * stored by setForm, so setForm must run before a resize finishes.
 */
package com.valrenex.firsttouch.registration.common.profile;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.media.ImageResizer;
import com.valrenex.tokknox.media.ImageResizerRequestId;

public class ProfileInputFormPresenterImpl
        implements ProfileInputFormPresenter, ActivityLifeCycleListener, ImageResizer.Listener {

    /**
     * Bundle key for the id of a resize still in flight.
     */
    private static final String STATE_KEY_REQUEST_ID = "ProfileInputPresenterImpl.StateKey.reqId";

    private final Context context;
    private final ImageResizer imageResizer;
    private final String progressMessage;
    private final String resizeErrorMessage;
    /**
     * Target size in pixels passed to every resize, taken from the avatar_small_width dimension.
     */
    private final int desiredAvatarSize;

    private ProfileInputForm form;
    /**
     * Id of the resize in flight, or null when none is pending; only a callback carrying an equal
     * id is acted on.
     */
    private Parcelable requestId;

    @Inject
    public ProfileInputFormPresenterImpl(@NonNull Context context, @NonNull ImageResizer imageResizer) {
        // Holds the application context rather than the given one, so this object does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
        this.imageResizer = imageResizer;
        // Registers this presenter so the resizer's success and failure results arrive in the
        // callbacks below.
        this.imageResizer.setListener(this);

        Resources resources = context.getResources();
        progressMessage = resources.getString(R.string.progress_msg_resizing_avatar);
        resizeErrorMessage = resources.getString(R.string.error_msg_resize_avatar);
        desiredAvatarSize = resources.getDimensionPixelSize(R.dimen.avatar_small_width);
    }

    @Override
    public void onCreate(@Nullable Bundle state) {
        if (state != null) {
            requestId = state.getParcelable(STATE_KEY_REQUEST_ID);
        }
        // Forwarded with the same Bundle so the resizer can restore its own state next to
        // requestId.
        imageResizer.onCreate(state);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        if (requestId != null) {
            state.putParcelable(STATE_KEY_REQUEST_ID, requestId);
        }
        imageResizer.onSaveInstanceState(state);
    }

    @Override
    public void onStart() {
        imageResizer.onStart();
    }

    @Override
    public void onStop() {
        imageResizer.onStop();
    }

    @Override
    public void setForm(@NonNull ProfileInputForm form) {
        this.form = form;

        RegistrationSession regSession = RegistrationSession.getCurrent();
        form.setGreeting(String.format(context.getString(R.string.user_greeting_format), regSession.getFirstName()));
    }

    @Override
    public void onAvatarSelected(@NonNull ProfileInputForm form, @NonNull Uri uri) {
        form.displayAvatar(uri);
        form.setDeleteAvatarAllowed(true);
        form.setSkipAllowed(false);
    }

    @Override
    public void onDeleteAvatar(@NonNull ProfileInputForm form) {
        form.displayAvatar(null);
        form.setDeleteAvatarAllowed(false);
        form.setSkipAllowed(true);
    }

    @Override
    public void onInputCompleted(@NonNull ProfileInputForm form) {
        form.showProgress(true, progressMessage);
        // The returned id replaces any earlier one, so only the latest request's result will
        // dismiss the form or show an error.
        requestId = imageResizer.resize(form.getAvatarUri(), desiredAvatarSize, false);
    }

    @Override
    public void onInputSkipped(@NonNull ProfileInputForm form) {
        form.dismiss(true);
    }

    @Override
    public void onImageResizeSucceeded(@NonNull ImageResizer resizer, @NonNull ImageResizerRequestId requestId, @NonNull Uri result) {
        // equals is called on the callback's non-null id, so when nothing is pending
        // (this.requestId null) the match simply fails and the result is dropped.
        if (requestId.equals(this.requestId)) {
            this.requestId = null;

            RegistrationSession regSession = RegistrationSession.getCurrent();
            regSession.setAvatar(result);
            // Stores the session with the new avatar back as the current one before the form is
            // dismissed.
            RegistrationSession.setCurrent(context, regSession);

            form.showProgress(false, null);
            // false tells the form the step was completed rather than skipped.
            form.dismiss(false);
        }
    }

    @Override
    public void onImageResizeFailed(@NonNull ImageResizer resizer, @NonNull ImageResizerRequestId requestId, @Nullable Throwable error) {
        if (requestId.equals(this.requestId)) {
            // Clearing the id before reporting lets a new Done tap start a fresh request.
            this.requestId = null;

            form.showProgress(false, null);
            form.showError(resizeErrorMessage, error);
        }
    }
}
