/*
 * Tests the My account screen reached from a player's settings: one test saves a profile and
 * picture edit to the server, and the other shows a blank first name being refused. Each test gets
 * a fresh server from TestHost.start, stops it afterwards, and reads saved values back from its
 * store. openAccount waits until the loaded first name appears, so every check runs against a
 * screen already filled from the server.
 */
package com.valrenex.gps.settings;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.gps.server.Store;
import com.valrenex.tokknox.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set in setUp for each test; its store holds the saved user and team member that the asserts
     * read.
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

    /** Opens My account from the settings of the player's dashboard; returns it once the user loaded. */
    private AccountActivity openAccount() throws Exception {
        final GpsSettingsActivity settings = Screens.settings(Screens.dashboard("player@example.com", "player123"));
        Screens.clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("ContentFrag"),
                "pref_key_account");
        final AccountActivity account = Screens.open(settings, AccountActivity.class);
        final EditText firstName = (EditText) account.findViewById(R.id.firstName);
        // The form fills in asynchronously; the seeded first name appearing shows the user has
        // loaded, and both tests compare against that value.
        TestHost.waitFor(() -> "Leo".equals(firstName.getText().toString()));
        return account;
    }

    @Test
    public void editTheProfileAndPicture() throws Exception {
        final AccountActivity account = openAccount();
        assertEquals("player@example.com", Screens.text(account, R.id.email));
        // The edited number is later read back from the team member's extras, not from the user
        // record.
        assertEquals("9", Screens.text(account, R.id.playerNumber));
        // The role can be changed once the user has loaded.
        assertTrue(account.findViewById(R.id.roleChoices).isEnabled());

        ((EditText) account.findViewById(R.id.firstName)).setText("Leonard");
        ((EditText) account.findViewById(R.id.playerNumber)).setText("10");

        // A new picture from the gallery.
        account.findViewById(R.id.avatar).performClick();
        TestHost.waitFor(() -> avatarSourceDialog(account) != null);
        final ListView sources = ((AlertDialog) avatarSourceDialog(account).getDialog()).getListView();
        // Clicks the last item of the source list, whatever the count; Screens.pickPicture then
        // answers the picker with a 200 by 200 picture.
        sources.performItemClick(null, sources.getAdapter().getCount() - 1, 0);
        Screens.pickPicture(account, 200, 200);

        // The avatar shows the picture, halved to the avatar size, once it has been resized.
        final ImageView avatar = (ImageView) account.findViewById(R.id.avatar);
        // A non-null drawable alone is not enough, since one may be set before the resize
        // finishes; waiting for intrinsic width 100 matches the 200 pixel picture halved.
        TestHost.waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == 100);
        shadowOf(account).clickMenuItem(R.id.action_done);
        TestHost.waitFor(() -> account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        final Store.User user = server.store().user("user-player");
        assertEquals("Leonard", user.firstName);
        assertNotNull(user.profilePicture);
        // The number is saved on the member record of org-team, apart from the user record checked
        // just above.
        assertEquals("10", server.store().member("org-team", "user-player").extras.get("playerNumber"));
    }

    @Test
    public void anEmptyFirstNameIsRefused() throws Exception {
        final AccountActivity account = openAccount();
        ((EditText) account.findViewById(R.id.firstName)).setText(" ");

        shadowOf(account).clickMenuItem(R.id.action_done);
        // One frame lets the click be handled; the screen still being open and the stored name
        // being unchanged show that nothing was saved.
        Screens.nextFrame();
        assertFalse(account.isFinishing());
        assertEquals("Leo", server.store().user("user-player").firstName);
    }

    /**
     * Looked up under ContentFragment's child fragment manager; it returns null until the avatar
     * click shows the dialog, which the wait in the first test relies on.
     */
    private static DialogFragment avatarSourceDialog(AccountActivity account) {
        return (DialogFragment) account.getSupportFragmentManager().findFragmentByTag("ContentFragment")
                .getChildFragmentManager().findFragmentByTag("AvatarSourceDialog");
    }
}
