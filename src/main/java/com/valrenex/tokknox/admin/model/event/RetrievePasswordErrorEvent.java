/*
 * Failure event for password retrieval that, unlike the other admin events, identifies its request
 * by a plain string rather than a typed request ID; the cause may be null.
 */
package com.valrenex.tokknox.admin.model.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.model.event.ErrorEvent;

/**
 * Event notifying password retrieval is failed because of an error.
 */
public class RetrievePasswordErrorEvent extends ErrorEvent {
    private final String requestId;

    public RetrievePasswordErrorEvent(@NonNull String requestId, @Nullable Exception error) {
        super(error);
        this.requestId = requestId;
    }

    @NonNull
    public String getRequestId() { return requestId; }
}
