package com.valrenex.firsttouch.registration.roboguice;

import com.google.inject.Binder;
import com.valrenex.firsttouch.registration.common.basicinfo.RegistrationFormPresenter;
import com.valrenex.firsttouch.registration.common.basicinfo.RegistrationFormPresenterImpl;
import com.valrenex.firsttouch.registration.common.profile.ProfileInputFormPresenter;
import com.valrenex.firsttouch.registration.common.profile.ProfileInputFormPresenterImpl;
import com.valrenex.firsttouch.registration.interactor.Registrant;
import com.valrenex.firsttouch.registration.robospice.interactor.SpiceRegistrant;
import com.valrenex.firsttouch.registration.staff.clubsetup.ClubSetupFormPresenter;
import com.valrenex.firsttouch.registration.staff.clubsetup.ClubSetupFormPresenterImpl;

/** The module that bootstraps the registration's dependency injection support (via RoboGuice). */
public class Bootstrapper implements com.google.inject.Module {

    /**
     * Binds the registration interactor and the presenters of the registration forms to their
     * implementations; add further bindings here.
     */
    @Override
    public void configure(Binder binder) {
        binder.bind(Registrant.class).to(SpiceRegistrant.class);
        binder.bind(RegistrationFormPresenter.class).to(RegistrationFormPresenterImpl.class);
        binder.bind(ProfileInputFormPresenter.class).to(ProfileInputFormPresenterImpl.class);
        binder.bind(ClubSetupFormPresenter.class).to(ClubSetupFormPresenterImpl.class);
    }
}
