/*
 * Guice module for the UI layer: injecting AdminLoginFormPresenter yields an
 * AdminLoginFormPresenterImpl instance.
 */
package com.valrenex.tokknox.roboguice;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.valrenex.tokknox.login.admin.AdminLoginFormPresenter;
import com.valrenex.tokknox.login.admin.AdminLoginFormPresenterImpl;

public class CoreUIBootstrapper implements Module {
    @Override
    public void configure (final Binder binder) {
        binder.bind(AdminLoginFormPresenter.class).to(AdminLoginFormPresenterImpl.class);
    }
}
