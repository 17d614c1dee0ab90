/*
 * Declares one no-argument callback for a completed account update.
 */
package com.valrenex.tokknox.settings;

public interface OnAccountUpdatedListener {
    void onAccountUpdated();
}
