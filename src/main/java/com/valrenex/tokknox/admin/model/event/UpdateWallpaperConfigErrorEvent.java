/*
 * Failure event for updateWallpaperConfig, pairing the request ID with a possibly null cause
 * stored by ErrorEvent.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.request.UpdateWallpaperConfigRequestId;
import com.valrenex.tokknox.model.event.ErrorEvent;

/**
 * Event notifying that updating wallpaper configuration is failed because of an error.
 */
public class UpdateWallpaperConfigErrorEvent extends ErrorEvent {
    /**
     * Set once in the constructor and not changed afterwards, so observers can compare it against
     * the ID returned by the API call.
     */
    private UpdateWallpaperConfigRequestId requestId;

    public UpdateWallpaperConfigErrorEvent(@NonNull UpdateWallpaperConfigRequestId requestId
            , @Nullable Exception error) {
        super(error);
        this.requestId = requestId;
    }

    public UpdateWallpaperConfigRequestId getRequestId() { return requestId; }
}
