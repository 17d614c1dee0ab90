package com.valrenex.gps.contacts;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.firsttouch.contacts.user.create.AddTeamMembersFragment;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.gps.server.Store;
import com.valrenex.tokknox.admin.model.AdminSession;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddTeamMembersTest {

    /**
     * Set in setUp and read later to check what the add-member form stored.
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

    /**
     * Overwrites all three fields of the form each time, so a second call fully replaces the first
     * entry; the form must contain these ids or the cast call fails on null.
     */
    private static void fill(View form, String email, String firstName, String lastName) {
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.firstName)).setText(firstName);
        ((EditText) form.findViewById(R.id.lastName)).setText(lastName);
    }

    /** Adding members is offered before any admin sign-in on the device, and starts that sign-in. */
    @Test
    public void theContactListOffersAddingMembersBeforeAnAdminSignIn() throws Exception {
        final FTContactListActivity list = contacts(dashboard("coach@example.com", "coach123", 2, 2));
        // No admin session exists yet, so the button's click must route to admin sign-in rather
        // than the add screen.
        assertNull(AdminSession.getCurrent());
        final View addUser = list.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, addUser.getVisibility());
        addUser.performClick();
        assertEquals(AdminSignInActivity.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void adminAddsAPlayerAndADuplicateEmailIsRefused() throws Exception {
        final GpsHomeActivity home = dashboard("coach@example.com", "coach123", 2, 2);
        // The coach signs in as the team's administrator (the screen registration and team
        // management open; here opened directly).
        final AdminSignInActivity adminSignIn = Robolectric.buildActivity(AdminSignInActivity.class).setup().get();
        ((EditText) adminSignIn.findViewById(R.id.email)).setText("coach@example.com");
        ((EditText) adminSignIn.findViewById(R.id.password)).setText("coach123");
        shadowOf(adminSignIn).clickMenuItem(R.id.action_done);
        // Sign-in completes asynchronously; the session is only checked once the activity has
        // finished itself.
        TestHost.waitFor(adminSignIn::isFinishing);
        assertNotNull(AdminSession.getCurrent());

        final FTContactListActivity list = contacts(home);
        final View addUser = list.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, addUser.getVisibility());
        addUser.performClick();
        // The add-user button confirms the administrator's rights for the team first.
        final Activity rightsCheck = open(list);
        TestHost.waitFor(rightsCheck::isFinishing);
        returnResult(rightsCheck, list);
        final AddTeamMembersActivity add = (AddTeamMembersActivity) open(list);

        add.findViewById(R.id.addPlayerButton).performClick();
        // Child 1 of the switcher is the entry form, and it appears only after the add-player
        // click is processed.
        TestHost.waitFor(() -> add.findViewById(R.id.viewSwitcher) != null
                && ((ViewSwitcher) add.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1);
        final View form = add.findViewById(R.id.viewSwitcher);
        // This email is expected to match a member already on the team, so done leaves the form
        // open with a snackbar instead of returning to the list.
        fill(form, "Parent@Example.com", "Ruth", "Marsh");
        shadowOf(add).clickMenuItem(R.id.action_done);
        TestHost.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null
                && "This email is already on the team".equals(SnackbarManager.getCurrentSnackbar().getText().toString()));

        // A comma in a name is kept in its own field.
        fill(form, "nina@example.com", "Nina", "Hart, Jr.");
        // The same form is reused after the refusal; fill replaces every field before this second
        // submit.
        shadowOf(add).clickMenuItem(R.id.action_done);
        // Back on the list of added members, which shows the new player.
        TestHost.waitFor(() -> add.findViewById(android.R.id.list) != null
                && ((ListView) add.findViewById(android.R.id.list)).getAdapter() != null);
        final AddTeamMembersFragment.MemberInfo added = (AddTeamMembersFragment.MemberInfo)
                ((ListView) add.findViewById(android.R.id.list)).getItemAtPosition(1);
        // The shown name joins first and last name with a space, keeping the comma that was part
        // of the last name.
        assertEquals("Nina Hart, Jr.", added.name);
        final Store.User nina = server.store().userByEmail("nina@example.com");
        // The server must have stored the new user as a player of the team organisation, not only
        // displayed it.
        assertEquals("player", server.store().member("org-team", nina.userId).role);

        // Leaving the add screen finishes it with RESULT_OK, and handing that result back makes
        // the contact list finish as well.
        add.onBackPressed();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        returnResult(add, list);
        assertTrue(list.isFinishing());
    }
}
