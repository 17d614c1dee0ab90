/*
 * Hosts the change-password fragment and finishes with RESULT_OK when the fragment reports
 * success. The fragment is added only on a fresh start. Its listener is attached in onStart and
 * cleared in onStop, so the activity receives callbacks only while it is started.
 */
package com.valrenex.tokknox.settings.password;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.coreui.R;

/**
 * Activity hosting the {@link ChangePasswordFragment} with which the signed-in user changes their
 * own password; the settings' pref_key_change_password opens it. It closes with RESULT_OK once the
 * password has been changed.
 */
public class ChangePasswordActivity extends TokKnoxInjectedActivity implements ChangePasswordFragment.Listener {

    /**
     * This tag is how onStart and onStop find the fragment again, including one the fragment
     * manager restored.
     */
    private static final String FRAGMENT_TAG_CHANGE_PASSWORD = "ChangePwdFrag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);
        setTitle(R.string.activity_change_password_title);

        // After recreation the fragment manager restores the fragment; onStart sets its listener.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, new ChangePasswordFragment(), FRAGMENT_TAG_CHANGE_PASSWORD)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is set again on every start, because onStop clears it.
        final ChangePasswordFragment frag = (ChangePasswordFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_CHANGE_PASSWORD);
        if (frag != null) {
            frag.setListener(this);
        }
    }

    /**
     * Detaches the listener so a stopped activity is not called to finish.
     */
    @Override
    protected void onStop() {
        final ChangePasswordFragment frag = (ChangePasswordFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_CHANGE_PASSWORD);
        if (frag != null) {
            frag.setListener(null);
        }
        super.onStop();
    }

    @Override
    public void onPasswordChanged(@NonNull ChangePasswordFragment fragment) {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
