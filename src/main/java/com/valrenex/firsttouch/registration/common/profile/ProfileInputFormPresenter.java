/*
 * Receives user actions from a ProfileInputForm; each action passes the form to update, and
 * setForm binds the form the presenter keeps for later callbacks.
 */
package com.valrenex.firsttouch.registration.common.profile;

import android.net.Uri;
import android.support.annotation.NonNull;

public interface ProfileInputFormPresenter {

    void setForm(@NonNull ProfileInputForm form);

    void onAvatarSelected(@NonNull ProfileInputForm form, @NonNull Uri uri);

    void onDeleteAvatar(@NonNull ProfileInputForm form);

    void onInputCompleted(@NonNull ProfileInputForm form);

    void onInputSkipped(@NonNull ProfileInputForm form);
}
