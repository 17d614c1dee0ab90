/*
 * Drives staff registration from start to finish under Robolectric, for tests that need a
 * registered user. start clicks register on a sign-in screen, builds the registration activity
 * from the intent that sign-in started, and fills the name and contact steps. register then
 * continues on the same activity through the SMS permission, the verification link, the picture,
 * the club and team, one player and the password, and finally feeds the activity's result back to
 * sign-in. Each step is typed, done clicks the done menu item, and waitFor polls for a view of the
 * next step, so every view lookup depends on the step before it having appeared.
 */
package com.valrenex.gps.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrenex.firsttouch.registration.staff.RegisterStaffActivity;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.tokknox.login.SignInActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The registration steps the tests share: Jamie Ortiz registers Riverside SC and its U10 team. */
public final class RegistrationSteps {
    /**
     * Public so tests can look up the registered user; register also uses PHONE as the key for
     * reading the verification code from the server store's outbox.
     */
    public static final String EMAIL = "jamie@example.com";
    public static final String PHONE = "555-0142";
    /**
     * Typed on the club step and kept public so tests can find the team it creates.
     */
    public static final String TEAM = "Riverside U10";

    private RegistrationSteps() {}

    /**
     * Assumes the id names an EditText in the current step's layout; findViewById returns null for
     * a step not yet shown, and setText then throws a NullPointerException.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The condition is true at once, so the wait ends at its first check; whatever waitFor runs
     * around a check happens before the done menu item is clicked.
     */
    static void done(Activity activity) throws Exception {
        TestHost.waitFor(() -> true);
        shadowOf(activity).clickMenuItem(R.id.action_done);
    }

    /** Opens registration from the sign-in screen and fills in the name and phone steps. */
    static ActivityController<RegisterStaffActivity> start(SignInActivity signIn) throws Exception {
        // Robolectric records the started activity but does not launch it, so the registration
        // screen is built from that recorded intent, which getNextStartedActivityForResult also
        // removes from the queue.
        signIn.findViewById(R.id.registerButton).performClick();
        final ActivityController<RegisterStaffActivity> controller = Robolectric.buildActivity(
                RegisterStaffActivity.class, shadowOf(signIn).getNextStartedActivityForResult().intent).setup();
        final RegisterStaffActivity reg = controller.get();
        type(reg, R.id.firstName, "Jamie");
        type(reg, R.id.lastName, "Ortiz");
        // Submits the name step; the phone field exists only once the next step is shown, so the
        // wait comes before typing into it.
        done(reg);
        TestHost.waitFor(() -> reg.findViewById(R.id.mobilePhone) != null);
        // The same email goes into the field and its confirmation. start returns with this step
        // filled but not submitted, so register's first done submits it together with the SMS
        // switch.
        type(reg, R.id.email, EMAIL);
        type(reg, R.id.confirmEmail, EMAIL);
        type(reg, R.id.mobilePhone, PHONE);
        return controller;
    }

    /**
     * Registers from the sign-in screen through every step (the code read from the SMS's link, a
     * profile picture, the club and team, one player added, the new password) and hands the result
     * to sign-in; returns the screen sign-in starts then.
     */
    public static Intent register(SignInActivity signIn, StandInServer server) throws Exception {
        final ActivityController<RegisterStaffActivity> controller = start(signIn);
        final RegisterStaffActivity reg = controller.get();

        // The code may be read from the SMS: the permission is asked for and granted.
        ((SwitchCompat) reg.findViewById(R.id.detectSmsSwitch)).setChecked(true);
        done(reg);
        // The done click is expected to request RECEIVE_SMS first; the request's code is passed
        // back below so the answer matches the activity's own request.
        final ShadowActivity.PermissionsRequest ask = shadowOf(reg).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECEIVE_SMS, ask.requestedPermissions[0]);
        // Robolectric does not answer a permission request on its own, so the grant is recorded on
        // the application and the result is delivered to the activity by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        reg.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        TestHost.waitFor(() -> reg.findViewById(R.id.instruction1) != null);

        // The verification link of the SMS reaches the open registration.
        final String code = server.store().outbox.last(PHONE).code;
        // newIntent hands the ACTION_VIEW link to the registration activity that is already open
        // instead of starting a second one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/verify?code=" + code)));
        TestHost.waitFor(() -> reg.findViewById(R.id.avatar) != null);

        // Profile picture: one from the gallery.
        reg.findViewById(R.id.avatar).performClick();
        // A wait that passes at once, placed so the avatar click has been handled before the
        // fragments are looked up by tag.
        TestHost.waitFor(() -> true);
        final Fragment profile = reg.getSupportFragmentManager().findFragmentByTag("UpdateProfileFrag");
        final AppCompatDialogFragment sources =
                (AppCompatDialogFragment) profile.getChildFragmentManager().findFragmentByTag("AvatarSourceDialog");
        ((AlertDialog) sources.getDialog()).getListView().performItemClick(null, 0, 0);
        // A blank 400 by 400 ARGB_8888 bitmap is written as a quality-100 PNG into the cache
        // directory; only its file URI is returned, so the app reads the picture from this file.
        final File picture = new File(reg.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker that the item click started, with RESULT_OK and the file's URI as
        // data.
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        done(reg);

        // Club and team.
        TestHost.waitFor(() -> reg.findViewById(R.id.clubName) != null);
        type(reg, R.id.clubName, "Riverside SC");
        type(reg, R.id.teamName, TEAM);
        type(reg, R.id.city, "Riverside");
        ((Spinner) reg.findViewById(R.id.state)).setSelection(5);
        done(reg);
        TestHost.waitFor(() -> reg.findViewById(R.id.sportsType) != null);
        // Two done clicks: the first submits the club step, and the second leaves the sport step
        // unchanged once its sportsType view has appeared.
        done(reg);

        // One player added in the app.
        TestHost.waitFor(() -> reg.findViewById(R.id.addInAppButton) != null);
        reg.findViewById(R.id.addInAppButton).performClick();
        TestHost.waitFor(() -> reg.findViewById(R.id.addPlayerButton) != null);
        reg.findViewById(R.id.addPlayerButton).performClick();
        // The player form uses the same firstName, lastName and email ids as the earlier steps,
        // and findViewById returns the first match, so these lookups rely on the earlier steps'
        // views no longer being in the layout.
        TestHost.waitFor(() -> reg.findViewById(R.id.firstName) != null);
        type(reg, R.id.email, "kid@example.com");
        type(reg, R.id.firstName, "Sam");
        type(reg, R.id.lastName, "Lee");
        done(reg);
        // Back on the list with the player added; done moves on to the password step.
        TestHost.waitFor(() -> reg.findViewById(R.id.addPlayerButton) != null);
        done(reg);

        // The new password.
        TestHost.waitFor(() -> reg.findViewById(R.id.newPasswordInput) != null);
        type(reg, R.id.newPasswordInput, "riverside1");
        type(reg, R.id.confirmNewPasswordInput, "riverside1");
        done(reg);
        // Finishing marks the end of registration; its result code and intent are read right after
        // this.
        TestHost.waitFor(reg::isFinishing);

        // reg.getIntent() is the intent that sign-in started for a result, which is how
        // receiveResult matches it to that request.
        shadowOf(signIn).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        // Returns the next activity sign-in started in response, or null if it started none.
        return shadowOf(signIn).getNextStartedActivity();
    }
}
