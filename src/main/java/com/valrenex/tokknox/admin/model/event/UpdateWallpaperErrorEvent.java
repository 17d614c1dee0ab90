/*
 * Failure event for updateWallpaper; the request ID is final and required, while the exception
 * passed to ErrorEvent may be null when no cause is available.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.request.UpdateWallpaperRequestId;
import com.valrenex.tokknox.model.event.ErrorEvent;

/**
 * Event notifying that wallpaper update is failed because of an error.
 */
public class UpdateWallpaperErrorEvent extends ErrorEvent {
    private final UpdateWallpaperRequestId requestId;

    /**
     * Built by AdminApiEventsSource.notifyUpdateWallpaperError.
     */
    public UpdateWallpaperErrorEvent(@NonNull UpdateWallpaperRequestId requestId
            , @Nullable Exception e) {
        super(e);
        this.requestId = requestId;
    }

    @NonNull
    public UpdateWallpaperRequestId getRequestId() {
        return requestId;
    }
}
