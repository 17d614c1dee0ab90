/*
 * Describes a named store of folders and items that delivers its content through callbacks. A
 * caller registers a listener, then calls mount or refresh. Results come back as onDriveRefreshed
 * with a DriveContent, or onDriveFailedToRefresh with the exception.
 */
package com.valrenex.tokknox.drive.model;

import android.support.annotation.NonNull;

/**
 * A named store of folders and items. Its content arrives through {@link DriveListener}s after
 * {@link #mount()} or {@link #refresh()}.
 */
public interface Drive {

    interface DriveListener {

        void onDriveRefreshed(@NonNull Drive drive, @NonNull DriveContent content);

        /**
         * The exception is not marked non-null, so handlers should allow a null value.
         */
        void onDriveFailedToRefresh(@NonNull Drive drive, Exception e);
    }

    /**
     * Listener with empty callbacks, so subclasses override only what they need.
     */
    class SimpleDriveListener implements DriveListener {

        @Override
        public void onDriveRefreshed(@NonNull Drive drive, @NonNull DriveContent content) {
        }

        @Override
        public void onDriveFailedToRefresh(@NonNull Drive drive, Exception e) {
        }
    }

    String getName();

    boolean isReadOnly();

    void mount();

    void refresh();

    void addListener(@NonNull DriveListener listener);

    void removeListener(@NonNull DriveListener listener);
}
