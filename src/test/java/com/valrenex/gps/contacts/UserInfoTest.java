/*
 * Robolectric tests for the screen that shows one team member's details, driven end to end against
 * a StandInServer started before and stopped after each test. Each test signs in and reaches the
 * contact list through the ContactsSteps helpers, then opens a member through userInfo and acts on
 * that screen. The tests then check both the UI and the server's store. A removal always runs
 * through confirmRemoval, and returnResult must hand the finished screen's result back to the list
 * before the list's refreshed pages can be checked.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.valrenex.gps.contacts.ContactsSteps.contacts;
import static com.valrenex.gps.contacts.ContactsSteps.dashboard;
import static com.valrenex.gps.contacts.ContactsSteps.groups;
import static com.valrenex.gps.contacts.ContactsSteps.names;
import static com.valrenex.gps.contacts.ContactsSteps.open;
import static com.valrenex.gps.contacts.ContactsSteps.returnResult;
import static com.valrenex.gps.contacts.ContactsSteps.tapUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    /**
     * Set in setUp, so each test reads the store of the server started for it and never the
     * previous test's data.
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

    /** Opens the user's info from the contact list page and waits until it shows. */
    private static UserInfoActivity userInfo(GpsContactListActivity list, int page, String name) throws Exception {
        tapUser(list, page, name);
        final UserInfoActivity info = (UserInfoActivity) open(list);
        final ViewSwitcher switcher = (ViewSwitcher) info.findViewById(R.id.viewSwitcher);
        TestHost.waitFor(() -> switcher.getDisplayedChild() == 1);
        return info;
    }

    /** The device has an app that answers the intent. */
    private static void installAppFor(Intent intent) {
        // Registers a made-up activity for exactly this intent with the shadow package manager, so
        // the screen's resolve check finds a handler and the click starts an activity that
        // getNextStartedActivity can then read.
        final ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.app";
        app.activityInfo.name = "App";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    private static void confirmRemoval(UserInfoActivity info) throws Exception {
        // The positive button is only clicked after the latest dialog is an AlertDialog, because
        // clicking the menu item shows the dialog asynchronously.
        shadowOf(info).clickMenuItem(R.id.action_delete);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void userInfoShowsDetailsClearsTheNewcomerMarkReachesTheUserAndRemovesHim() throws Exception {
        final FTContactListActivity list = contacts(dashboard("coach@example.com", "coach123", 2, 2));
        final UserInfoActivity info = userInfo(list, 0, "Sam Okafor");
        assertEquals("Sam Okafor", ((TextView) info.findViewById(R.id.fullName)).getText().toString());
        // The screen runs one request at a time: the removal waits until the clear is answered.
        TestHost.waitFor(() -> ReflectionHelpers.getField(info, "newcomerStatusCleared"));
        // Read straight from the server's store, so this proves the request reached the server and
        // not just that the screen changed its own state.
        assertFalse(server.store().user("user-assistant").newcomer);

        // Telephony must be reported as present for the phone row to dial; both intents get
        // handlers before the clicks so each click starts an activity the next assertions can
        // read.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        installAppFor(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:5550104")));
        installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "assistant@example.com", null)));
        info.findViewById(R.id.mobilePhoneContainer).performClick();
        assertEquals("tel:5550104", shadowOf(info).getNextStartedActivity().getDataString());
        info.findViewById(R.id.emailContainer).performClick();
        assertEquals("assistant@example.com", shadowOf(info).getNextStartedActivity().getData().getSchemeSpecificPart());
        info.findViewById(R.id.fab).performClick();
        // The floating button starts a chat, keyed by the member's user id in this extra.
        assertEquals("user-assistant", shadowOf(info).getNextStartedActivity().getStringExtra("FragArgKeys.Chat.OtherPartyId"));

        confirmRemoval(info);
        TestHost.waitFor(info::isFinishing);
        // Result code 1 is Activity.RESULT_FIRST_USER, which the list receives through
        // returnResult below.
        assertEquals(1, shadowOf(info).getResultCode());
        assertEquals(null, server.store().member("org-team", "user-assistant"));
        returnResult(info, list);
        // After the removal the first page lists a single remaining name.
        TestHost.waitFor(() -> names(list, 0).equals(Arrays.asList("Coach Dana")));
    }

    @Test
    public void removingTheLastMemberOfARoleLeavesTheOtherPages() throws Exception {
        final FTContactListActivity list = contacts(dashboard("coach@example.com", "coach123", 2, 2));
        // Page 2 holds the role whose only member is removed here.
        final UserInfoActivity info = userInfo(list, 2, "Ruth Marsh");
        confirmRemoval(info);
        TestHost.waitFor(info::isFinishing);
        returnResult(info, list);
        // Removing that role's last member drops its page, so the list now has three pages and the
        // groups page moves into index 2 with all seven groups intact.
        TestHost.waitFor(() -> list.getPagerAdapter().getCount() == 3);
        assertEquals("Groups", list.getPagerAdapter().getPageTitle(2));
        assertEquals(7, groups(list).getAdapter().getItemCount());
    }

    @Test
    public void removalThatTheServerRefusesKeepsTheUser() throws Exception {
        // The assistant coach is staff, so the app offers the removal, but only administrators may remove.
        final FTContactListActivity list = contacts(dashboard("assistant@example.com", "assistant123", 1, 1));
        // Signs in with a staff account whose removal the server refuses, to exercise the error
        // path.
        final UserInfoActivity info = userInfo(list, 1, "Leo Marsh");

        confirmRemoval(info);
        TestHost.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null
                && "Could not remove the user".equals(SnackbarManager.getCurrentSnackbar().getText().toString()));
        // On failure the screen shows the snackbar and stays open, and the membership is still in
        // the store.
        assertFalse(info.isFinishing());
        assertNotNull(server.store().member("org-team", "user-player"));
    }
}
