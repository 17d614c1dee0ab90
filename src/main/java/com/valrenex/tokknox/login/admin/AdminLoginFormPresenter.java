/*
 * The presenter contract adds three things to activity lifecycle forwarding: taking the form it
 * drives, and handling submission.
 */
package com.valrenex.tokknox.login.admin;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.ActivityLifeCycleListener;

public interface AdminLoginFormPresenter extends ActivityLifeCycleListener {

    void setForm(@NonNull AdminLoginForm form);

    void onSubmitButtonClicked();

}
