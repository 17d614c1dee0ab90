/*
 * Tests password changes against the server store. One test resets a forgotten password with the
 * code the server emailed; the other changes the password in the app, which is refused until both
 * new-password fields match. Each activity is built directly from the intent the previous screen
 * started, and results are passed back by hand with receiveResult, so the sign-in, request and
 * reset screens are linked only through those intents. After each step the stored password is
 * checked.
 */
package com.valrenex.gps.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.settings.ReqPwdResetCodeActivity;
import com.valrenex.tokknox.settings.password.ChangePasswordActivity;
import com.valrenex.tokknox.settings.passwordreset.ResetPwdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Same as RegistrationSteps.type: the id must name an EditText that is currently shown.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Same shape as RegistrationSteps.done: a wait that passes at once, then the done menu item.
     */
    private static void done(Activity activity) throws Exception {
        TestHost.waitFor(() -> true);
        shadowOf(activity).clickMenuItem(R.id.action_done);
    }

    /**
     * Signs in with the button and waits for the sign-in screen to finish; the change-password
     * test relies on being signed in this way.
     */
    private static SignInActivity signIn(String email, String password) throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, password);
        signIn.findViewById(R.id.signInButton).performClick();
        TestHost.waitFor(() -> signIn.isFinishing());
        return signIn;
    }

    @Test
    public void forgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.email, "player@example.com");
        signIn.findViewById(R.id.forgotPasswordButton).performClick();
        // The forgot-password click starts the code request for a result; this intent builds the
        // request screen and is used again to return the result to sign-in.
        final Intent askCode = shadowOf(signIn).getNextStartedActivityForResult().intent;
        final ReqPwdResetCodeActivity request = Robolectric.buildActivity(ReqPwdResetCodeActivity.class, askCode).setup().get();
        // Nothing is typed on this screen; it submits as it was opened from sign-in.
        done(request);
        // peek leaves the started intent queued, so the next line can still take it.
        TestHost.waitFor(() -> shadowOf(request).peekNextStartedActivityForResult() != null);

        final Intent reset = shadowOf(request).getNextStartedActivityForResult().intent;
        final ResetPwdActivity resetPwd = Robolectric.buildActivity(ResetPwdActivity.class, reset).setup().get();
        TestHost.waitFor(() -> resetPwd.findViewById(R.id.resetCodeInput) != null);
        // The code is the last one the store's outbox holds for that email, sent by the request
        // above.
        type(resetPwd, R.id.resetCodeInput, server.store().outbox.last("player@example.com").code);
        type(resetPwd, R.id.newPasswordInput, "fresh456");
        type(resetPwd, R.id.confirmNewPasswordInput, "fresh456");
        done(resetPwd);
        TestHost.waitFor(() -> resetPwd.isFinishing());

        // The email comes back to sign-in, where the new password works.
        shadowOf(request).receiveResult(reset, shadowOf(resetPwd).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());
        // The request's result intent goes back to sign-in under askCode, so only the password is
        // typed afterwards.
        shadowOf(signIn).receiveResult(askCode, Activity.RESULT_OK, shadowOf(request).getResultIntent());
        type(signIn, R.id.password, "fresh456");
        signIn.findViewById(R.id.signInButton).performClick();
        TestHost.waitFor(() -> signIn.isFinishing());
        // A successful sign-in starts SignInOrgActivity.
        assertEquals(SignInOrgActivity.class.getName(),
                shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordIsChangedOnceTheConfirmationMatches() throws Exception {
        signIn("coach@example.com", "coach123");
        // Started directly, as the settings' change-password preference starts it.
        final ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.newPasswordInput, "better789");
        // Differs only in its last digit, so the first done shows the mismatch error.
        type(change, R.id.confirmNewPasswordInput, "better788");
        done(change);
        assertEquals("The passwords do not match",
                ((TextInputLayout) change.findViewById(R.id.confirmNewPasswordLayout)).getError().toString());
        assertFalse(change.isFinishing());
        // The refused attempt left the old password on the server.
        assertEquals("coach123", server.store().userByEmail("coach@example.com").password);

        type(change, R.id.confirmNewPasswordInput, "better789");
        done(change);
        TestHost.waitFor(() -> change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("better789", server.store().userByEmail("coach@example.com").password);
    }
}
