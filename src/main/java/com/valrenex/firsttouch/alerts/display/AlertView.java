/*
 * The display contract a presenter drives. There is one setter per alert part, where optional
 * parts accept null, plus progress, error and media playback. playbackMedia returns false when the
 * media cannot be played, which the presenter reports as an error.
 */
package com.valrenex.firsttouch.alerts.display;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface AlertView {

    void setSubject(@NonNull String subject);

    void setMessage(@Nullable String message);

    void setCalendarEvent(@Nullable String title, @Nullable String time);

    void setAudioAttachment(@Nullable String description, @Nullable String hint);

    void setTime(@NonNull String time);

    void displayProgress(@NonNull String message);

    void displayError(@NonNull String message);

    boolean playbackMedia(@NonNull Uri uri, @NonNull String fileType);
}
