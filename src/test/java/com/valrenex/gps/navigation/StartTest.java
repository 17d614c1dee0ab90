/*
 * Robolectric tests drive the app's start flow through its screens: launching with no session,
 * signing in, choosing an organization, reaching the home grid, restoring a session and signing
 * out. Each test starts the host before it runs and stops it afterwards. The helpers chain screens
 * the same way each time: click a control, poll until the current activity is finishing, read the
 * intent it started from its shadow, then build the next activity from that intent. The static
 * Session is the state these screens share, so tests check it after each step. Steps must run in
 * order, because each screen is built from the intent of the one before.
 */
package com.valrenex.gps.navigation;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent from the shadow's queue as it returns it, so a second
        // call gives the following started activity, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in through the sign-in screen and returns the organization chooser it opens. */
    private static SignInOrgActivity signIn(String email, String password) throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        // The sign-in result comes back asynchronously, so the helper polls until the screen is
        // finishing before it reads the intent that screen started.
        TestHost.waitFor(() -> signIn.isFinishing());
        final Intent next = nextStarted(signIn);
        assertEquals(SignInOrgActivity.class.getName(), next.getComponent().getClassName());
        // The chooser is built from the started intent so that it receives whatever extras the
        // sign-in screen put in it.
        return Robolectric.buildActivity(SignInOrgActivity.class, next).setup().get();
    }

    @Test
    public void launcherWithoutSessionOpensSignIn() {
        final GpsHomeActivity home = Robolectric.buildActivity(GpsHomeActivity.class).setup().get();
        // With no session, the home screen sends the user away as it is created, so the first
        // intent it starts names the sign-in screen.
        assertEquals(SignInActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    /** Picks the organization at the list position in the chooser; returns the home intent it starts. */
    private static Intent chooseOrganization(SignInOrgActivity chooser, int position) throws Exception {
        final RecyclerView list = (RecyclerView) chooser.findViewById(android.R.id.list);
        // Waits for the adapter to be attached and to hold all four organization rows, so any
        // position from 0 to 3 can be clicked.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // A RecyclerView creates no row views until it has been measured and laid out. Without
        // these two calls, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestHost.waitFor(() -> chooser.isFinishing());
        return nextStarted(chooser);
    }

    @Test
    public void signInChooseOrganizationAndReachTheDashboard() throws Exception {
        final SignInOrgActivity chooser = signIn("coach@example.com", "coach123");
        assertNotNull(Session.getCurrent());

        // Position 2 is the third row. The unread-count check below reads that same row.
        final Intent home = chooseOrganization(chooser, 2);
        assertNotNull(Session.getCurrent().getOrgId());
        // The team's row counts the two team messages that the coach has not read.
        final RecyclerView orgs = (RecyclerView) chooser.findViewById(android.R.id.list);
        assertEquals("2", ((TextView) orgs.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.unreadMsgCount)).getText().toString());
        assertEquals(GpsHomeActivity.class.getName(), home.getComponent().getClassName());
        final GpsHomeActivity homeActivity = Robolectric.buildActivity(GpsHomeActivity.class, home).setup().get();
        TestHost.waitFor(() -> homeActivity.findViewById(R.id.grid) != null);
        // The dashboard grid for this organization shows nine tiles.
        assertEquals(9, ((GridView) homeActivity.findViewById(R.id.grid)).getAdapter().getCount());

        // A restart restores the session and goes straight to the dashboard.
        Session.restore(RuntimeEnvironment.getApplication());
        // The restored session already holds an organization, so the home screen stays where it is
        // and starts no other activity.
        final GpsHomeActivity again = Robolectric.buildActivity(GpsHomeActivity.class).setup().get();
        assertNull(nextStarted(again));
    }

    @Test
    public void wrongPasswordIsRefusedAndEmptyFieldsAreNotSent() throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Both fields are still empty here, so validation puts an error on the email field and
        // nothing is sent.
        signIn.findViewById(R.id.signInButton).performClick();
        assertNotNull(((EditText) signIn.findViewById(R.id.email)).getError());

        ((EditText) signIn.findViewById(R.id.email)).setText("coach@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("nope");
        signIn.findViewById(R.id.signInButton).performClick();
        // A refused sign-in stays on this screen and shows a snackbar. The test polls until the
        // snackbar carries the mismatch message.
        TestHost.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null
                && "Email and Password do not match".equals(SnackbarManager.getCurrentSnackbar().getText().toString()));
        assertNull(Session.getCurrent());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void signOutFromHomeClearsTheSession() throws Exception {
        // This sets up a session with an organization by choosing the second row. The returned
        // home intent is not needed.
        chooseOrganization(signIn("coach@example.com", "coach123"), 1);
        final GpsHomeActivity home = Robolectric.buildActivity(GpsHomeActivity.class).setup().get();
        // Switching organization opens the chooser straight away. The session is only checked
        // later, after sign-out.
        home.onSwitchOrganization(null);
        assertEquals(SignInOrgActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        home.onSignOut(null);
        // Sign-out finishes asynchronously, so the test polls for that before checking that the
        // session is cleared.
        TestHost.waitFor(() -> home.isFinishing());
        assertNull(Session.getCurrent());
        assertEquals(SignInActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }
}
