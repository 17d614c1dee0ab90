/*
 * Hosts the reset password fragment for the email passed in the intent and finishes with RESULT_OK
 * once the fragment reports a successful reset. The fragment is added only on first creation;
 * after recreation the fragment manager restores it, so the activity looks it up by tag in onStart
 * to attach itself as listener and detaches in onStop, leaving no listener on the fragment while
 * stopped.
 */
package com.valrenex.tokknox.settings.passwordreset;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.coreui.R;

/**
 * Activity hosting the {@link ResetPasswordFragment} which enables user to reset their
 * own password.
 * <p/>
 * Intent keys:
 * <ul>
 * <li>{@link #INTENT_KEY_EMAIL}: required</li>
 * </ul>
 */
public class ResetPwdActivity extends TokKnoxInjectedActivity
        implements ResetPasswordFragment.Listener {

    /**
     * Intent extra holding the email, used as the fragment's username.
     */
    public static final String INTENT_KEY_EMAIL = "IntentKey.email";
    /**
     * Tag used to find the restored fragment after recreation.
     */
    private static final String FRAGMENT_TAG_RESET_PASSWORD = "ResetPwdFrag";
    private static final String STATE_KEY_REQUEST_ID = "StateKey.reqId";

    private String requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // The email is required; the activity throws before adding any fragment when it is absent.
        final String email = getIntent().getStringExtra(INTENT_KEY_EMAIL);
        if (email == null) {
            throw new UnsupportedOperationException(
                    "INTENT_KEY_EMAIL is missing from intent");
        }

        // With saved state the fragment manager has already restored the fragment, so it is not
        // created again here.
        if (savedInstanceState == null) {
            final ResetPasswordFragment frag = ResetPasswordFragment.newInstance(email);
            frag.setListener(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_RESET_PASSWORD)
                    .commit();
        } else {
            requestId = savedInstanceState.getString(STATE_KEY_REQUEST_ID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (requestId != null) {
            outState.putString(STATE_KEY_REQUEST_ID, requestId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // add current activity as listener to password reset fragment
        final ResetPasswordFragment frag = (ResetPasswordFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_RESET_PASSWORD);
        // The listener is not kept across recreation, so it is set again on every start.
        if (frag != null) {
            frag.setListener(this);
        }
    }

    @Override
    protected void onStop() {
        // remove current activity as listener to password reset fragment
        final ResetPasswordFragment frag = (ResetPasswordFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_RESET_PASSWORD);
        if (frag != null) {
            // Cleared before the superclass stop so the fragment holds no reference to a stopped
            // activity.
            frag.setListener(null);
        }
        super.onStop();
    }

    @Override
    public void onPasswordReset(@NonNull ResetPasswordFragment fragment) {
        // Reports success to the caller and closes the screen.
        setResult(RESULT_OK);
        finish();
    }
}
