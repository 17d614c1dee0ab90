/*
 * Holds an optional exception describing an error; the protected constructor means only subclasses
 * or same-package code create instances.
 */
package com.valrenex.tokknox.model.event;

import android.support.annotation.Nullable;

public class ErrorEvent {

    @Nullable
    private Exception error;

    protected ErrorEvent(@Nullable Exception error) {
        this.error = error;
    }

    @Nullable
    public Exception getError() {
        return error;
    }

}
