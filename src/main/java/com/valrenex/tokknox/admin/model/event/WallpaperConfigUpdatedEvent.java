/*
 * Success event for updateWallpaperConfig; it holds only the final request ID, so the new
 * configuration itself is not included and observers only learn that their request completed.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.request.UpdateWallpaperConfigRequestId;

/**
 * Event notifying that wallpaper configuration has been updated.
 */
public class WallpaperConfigUpdatedEvent {
    private final UpdateWallpaperConfigRequestId requestId;

    public WallpaperConfigUpdatedEvent(@NonNull UpdateWallpaperConfigRequestId requestId) {
        this.requestId = requestId;
    }

    @NonNull
    public UpdateWallpaperConfigRequestId getRequestId() { return requestId; }
}
