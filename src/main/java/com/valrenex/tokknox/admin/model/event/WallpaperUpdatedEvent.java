/*
 * Success event for an updateWallpaper call, holding only the immutable request ID that observers
 * compare with the one the call returned.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.UpdateWallpaperRequestId;

/**
 * Event notifying that wallpaper has been updated.
 */
public class WallpaperUpdatedEvent {
    private final UpdateWallpaperRequestId requestId;

    public WallpaperUpdatedEvent(@NonNull UpdateWallpaperRequestId requestId) {
        this.requestId = requestId;
    }

    @NonNull
    public UpdateWallpaperRequestId getRequestId() {
        return requestId;
    }
}
