/*
 * Signals a cache miss for the request identified by requestId, which can be any non-null object
 * and is returned unchanged.
 */
package com.valrenex.tokknox.users.model.event;

import android.support.annotation.NonNull;

public class CacheMissEvent {

    private Object requestId;

    public CacheMissEvent(@NonNull final Object requestId) {
        this.requestId = requestId;
    }

    public Object getRequestId() {
        return requestId;
    }
}
