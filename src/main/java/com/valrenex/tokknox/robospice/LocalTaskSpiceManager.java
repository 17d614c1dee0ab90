/*
 * SpiceManager tied to LocalTaskService; @ContextSingleton gives one shared instance per RoboGuice
 * context.
 */
package com.valrenex.tokknox.robospice;

import com.octo.android.robospice.SpiceManager;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class LocalTaskSpiceManager extends SpiceManager {
    public LocalTaskSpiceManager() {
        super(LocalTaskService.class);
    }
}
