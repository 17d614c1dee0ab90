/*
 * Per-context RoboSpice manager whose requests run in MessagingApiService and use its
 * session-scoped cache.
 */
package com.valrenex.tokknox.messaging.robospice;

import com.octo.android.robospice.SpiceManager;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class MessagingSpiceManager extends SpiceManager {
    public MessagingSpiceManager() {
        super(MessagingApiService.class);
    }
}
