/*
 * Guice module that binds the roster, sign-in and admin-rights interactor interfaces to their
 * RoboSpice-backed classes, so any component injecting one of these interfaces receives the Spice
 * implementation.
 */
package com.valrenex.tokknox.roboguice;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.valrenex.tokknox.admin.interactor.AdminRightsQuerier;
import com.valrenex.tokknox.admin.interactor.SignInAssistant;
import com.valrenex.tokknox.admin.robospice.interactor.SpiceAdminRightsQuerier;
import com.valrenex.tokknox.admin.robospice.interactor.SpiceSignInAssistant;
import com.valrenex.tokknox.users.interactor.RosterRetriever;
import com.valrenex.tokknox.users.robospice.interactor.SpiceRosterRetriever;

public class Bootstrapper implements Module {
    @Override
    public void configure(final Binder binder) {
        binder.bind(RosterRetriever.class).to(SpiceRosterRetriever.class);
        binder.bind(SignInAssistant.class).to(SpiceSignInAssistant.class);
        binder.bind(AdminRightsQuerier.class).to(SpiceAdminRightsQuerier.class);
    }
}
