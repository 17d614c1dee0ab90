/*
 * A context-scoped SpiceManager whose requests run in UserApiService and use that service's
 * caches.
 */
package com.valrenex.tokknox.users.robospice;

import com.octo.android.robospice.SpiceManager;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class UserApiSpiceManager extends SpiceManager {

    public UserApiSpiceManager() {
        super(UserApiService.class);
    }
}
