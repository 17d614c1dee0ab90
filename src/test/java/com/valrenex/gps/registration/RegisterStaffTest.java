package com.valrenex.gps.registration;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.firsttouch.registration.staff.RegisterStaffActivity;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.gps.server.Store;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.valrenex.gps.registration.RegistrationSteps.done;
import static com.valrenex.gps.registration.RegistrationSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RegisterStaffTest {
    /**
     * Holds the server returned by TestHost.start, so tests can inspect the users and messages it
     * recorded.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void registerAClubAndItsCoachEndsSignedInToTheNewTeam() throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // register drives every registration step and returns the intent started by the last
        // screen.
        final String home = RegistrationSteps.register(signIn, server).getComponent().getClassName();
        assertEquals(GpsHomeActivity.class.getName(), home);

        final Store.User coach = server.store().userByEmail(RegistrationSteps.EMAIL);
        assertEquals("riverside1", coach.password);
        assertNotNull(coach.profilePicture);
        // Registering the coach also created the player account entered during registration.
        assertNotNull(server.store().userByEmail("kid@example.com"));
        // The welcome message arrives asynchronously, so the test polls the outbox for the coach's
        // latest message.
        TestHost.waitFor(() -> server.store().outbox.last(coach.email) != null
                && server.store().outbox.last(coach.email).text.startsWith("Welcome"));

        // Signed in to the new team, also after a restart.
        Session.restore(RuntimeEnvironment.getApplication());
        assertEquals(RegistrationSteps.TEAM, Session.getCurrent().getOrgName());
        assertEquals(RegistrationSteps.TEAM,
                Robolectric.buildActivity(GpsHomeActivity.class).setup().get().getTitle().toString());
    }

    @Test
    public void aWrongVerificationCodeIsRefused() throws Exception {
        final RegisterStaffActivity reg = RegistrationSteps.start(
                Robolectric.buildActivity(SignInActivity.class).setup().get()).get();
        done(reg);
        TestHost.waitFor(() -> reg.findViewById(R.id.instruction1) != null);

        // Takes the code last sent to the registration phone and appends a digit, so the entered
        // value can never equal the code.
        type(reg, R.id.password, server.store().outbox.last(RegistrationSteps.PHONE).code + "9");
        done(reg);
        // The context check makes sure the snackbar belongs to this registration screen and is not
        // one left over from an earlier screen.
        TestHost.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null && SnackbarManager.getCurrentSnackbar().getContext() == reg
                && "Incorrect Password".equals(SnackbarManager.getCurrentSnackbar().getText().toString()));
        assertNull(AdminSession.getCurrent());
        // No admin session exists and the avatar step never appears, which shows the flow stopped
        // at verification.
        assertNull(reg.findViewById(R.id.avatar));
    }
}
