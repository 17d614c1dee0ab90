package com.valrenex.firsttouch.contacts.roboguice;

import com.google.inject.Binder;
import com.valrenex.firsttouch.contacts.user.create.NewMemberFormPresenter;
import com.valrenex.firsttouch.contacts.user.create.NewMemberFormPresenterImpl;

/** The module that bootstraps our dependency injection support (via RoboGuice). */
public class Bootstrapper implements com.google.inject.Module {

    /**
     * Every injection of NewMemberFormPresenter receives a NewMemberFormPresenterImpl; add further
     * bindings here.
     */
    @Override
    public void configure(Binder binder) {
        binder.bind(NewMemberFormPresenter.class).to(NewMemberFormPresenterImpl.class);
    }
}
