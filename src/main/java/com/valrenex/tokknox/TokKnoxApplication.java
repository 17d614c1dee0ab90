/*
 * Sets up app-wide state when the process starts and looks up shared services by name. onCreate
 * restores the user, admin and registration sessions before any screen runs. getService builds a
 * known service through the RoboGuice injector.
 */
package com.valrenex.tokknox;

import android.app.Application;

import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.users.model.Session;

import roboguice.RoboGuice;

/**
 * The application: restores the saved sessions at start and hands out the app-wide services by
 * name. RoboGuice takes the app's Guice module from the manifest's roboguice.modules.
 */
public class TokKnoxApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Restored in onCreate so that any activity reading the current session finds it already
        // loaded.
        Session.restore(this);
        AdminSession.restore(this);
        RegistrationSession.restore(this);
    }

    /**
     * Returns the service registered under the name, or null when there is none.
     */
    public Object getService(String name) {
        if (AnalyticsService.SERVICE_NAME.equals(name)) {
            // Only the analytics name is known here; the instance comes from the injector, so how
            // many exist depends on its binding.
            return RoboGuice.getInjector(this).getInstance(AnalyticsService.class);
        }
        return null;
    }
}
