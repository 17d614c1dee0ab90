package com.valrenex.tokknox.admin.model.request;

import android.support.annotation.NonNull;

/**
 * Builds request ids
 */
public final class StringRequestId {

    private StringRequestId() {}

    /**
     * Appends the email with "@" replaced by "_at_"; no separator is inserted after the name.
     */
    public static String fromEmail(@NonNull String requestName, @NonNull String userEmail) {
        return requestName + userEmail.replace("@","_at_");
    }
}
