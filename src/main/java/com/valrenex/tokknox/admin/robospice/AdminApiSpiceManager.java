/*
 * Spice manager bound to AdminApiService, one instance per context through RoboGuice's
 * ContextSingleton.
 */
package com.valrenex.tokknox.admin.robospice;

import com.octo.android.robospice.SpiceManager;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class AdminApiSpiceManager extends SpiceManager {

    public AdminApiSpiceManager() {
        super(AdminApiService.class);
    }

}
