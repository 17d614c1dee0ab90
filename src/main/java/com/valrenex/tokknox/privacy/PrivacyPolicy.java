/*
 * Lists fields as string pairs and reads or sets whether a named field of a given data object is
 * visible.
 */
package com.valrenex.tokknox.privacy;

import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.List;

public interface PrivacyPolicy<T> {
    List<Pair<String, String>> getFields();
    boolean isVisible(@NonNull final T dataObject, @NonNull final String field);
    void setVisible(@NonNull final T dataObject, @NonNull final String field, final boolean visible);
}
