/*
 * Checks how AdminSignInActivity deals with an admin session left on the device by a different
 * coach. A coach registered through RegistrationSteps signs out, which leaves her admin session
 * behind. The seeded coach then signs in, opens the contact list and taps add, and the admin
 * screen asks for the registered coach's password. A wrong password must keep the screen open and
 * show a snackbar. The right one must finish with RESULT_OK and replace the session, and once that
 * result is returned the list must start AddTeamMembersActivity.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.gps.registration.RegistrationSteps;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.admin.AdminSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.valrenex.gps.contacts.ContactsSteps.contacts;
import static com.valrenex.gps.contacts.ContactsSteps.dashboard;
import static com.valrenex.gps.contacts.ContactsSteps.open;
import static com.valrenex.gps.contacts.ContactsSteps.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminSignInTest {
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
     * Types the credentials and presses done, which submits. The caller waits on the outcome
     * itself, since the check runs against the server.
     */
    private static void submit(AdminSignInActivity admin, String email, String password) {
        ((EditText) admin.findViewById(R.id.email)).setText(email);
        ((EditText) admin.findViewById(R.id.password)).setText(password);
        shadowOf(admin).clickMenuItem(R.id.action_done);
    }

    /**
     * The contact list offers adding members only while an admin is signed in on the device: here
     * a newly registered coach leaves her admin session behind when she signs out, and the seeded
     * coach then opens the contact list of their own team on the same device.
     */
    @Test
    public void adminSignInIsRefusedForAnOrganisationNotManagedOrAWrongPassword() throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        final GpsHomeActivity jamie = (GpsHomeActivity) open(RegistrationSteps.register(signIn, server));
        // Signing out finishes the dashboard, but the admin session made at registration stays on
        // the device.
        jamie.onSignOut(null);
        TestHost.waitFor(jamie::isFinishing);

        final FTContactListActivity list = contacts(dashboard("coach@example.com", "coach123", 2, 2));
        list.findViewById(R.id.fab).performClick();
        // The list started admin sign-in for a result. That intent is opened as the system would,
        // and open records it so returnResult can answer it later.
        final AdminSignInActivity admin = (AdminSignInActivity) open(shadowOf(list).getNextStartedActivityForResult().intent);
        final ViewSwitcher inputs = (ViewSwitcher) admin.findViewById(R.id.viewSwitcher);
        final TextView instruction = (TextView) admin.findViewById(R.id.instruction);
        // The registered coach does not manage this team: the screen asks for another admin.
        TestHost.waitFor(() -> inputs.getDisplayedChild() == 1);
        assertEquals("Enter the password of " + RegistrationSteps.EMAIL + ".", instruction.getText().toString());

        submit(admin, "coach@example.com", "wrong");
        // Matching the snackbar's context to this screen rules out a snackbar left over from an
        // earlier screen with the same text.
        TestHost.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null && SnackbarManager.getCurrentSnackbar().getContext() == admin
                && "Incorrect Password".equals(SnackbarManager.getCurrentSnackbar().getText().toString()));
        // A wrong password keeps the screen open for another try.
        assertFalse(admin.isFinishing());

        // The team's coach: the other admin is signed out, and adding members opens.
        submit(admin, "coach@example.com", "coach123");
        TestHost.waitFor(admin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(admin).getResultCode());
        // The session now belongs to the team's coach instead of the registered one.
        assertEquals("coach@example.com", AdminSession.getCurrent().getUsername());
        returnResult(admin, list);
        // The list goes on to start the add screen only after the sign-in result is returned.
        assertEquals(AddTeamMembersActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
