/*
 * Exercises the team's groups. It covers picking a group, the group info screen's mute, chat,
 * delete and leave actions, and editing a group's name, members and picture. Each test signs in
 * through ContactsSteps, drives the screens, and then checks server.store() for what the server
 * recorded. Finished screens hand their results back with returnResult so the screen beneath can
 * react, as when the groups page reloads after a delete.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.firsttouch.contacts.group.list.GroupListActivity;
import com.valrenex.firsttouch.contacts.group.update.UpdateGroupActivity;
import com.valrenex.firsttouch.contacts.groupinfo.GroupInfoActivity;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.gps.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.valrenex.gps.contacts.ContactsSteps.contacts;
import static com.valrenex.gps.contacts.ContactsSteps.dashboard;
import static com.valrenex.gps.contacts.ContactsSteps.groups;
import static com.valrenex.gps.contacts.ContactsSteps.layout;
import static com.valrenex.gps.contacts.ContactsSteps.open;
import static com.valrenex.gps.contacts.ContactsSteps.returnResult;
import static com.valrenex.gps.contacts.ContactsSteps.tapRow;
import static com.valrenex.gps.contacts.ContactsSteps.tapUser;
import static com.valrenex.gps.contacts.ContactsSteps.waitForPages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Opens the group from the contact list's groups page, by its firsttouch:// link. */
    private static GroupInfoActivity groupInfo(GpsContactListActivity list, String group) throws Exception {
        // Tapping the row starts the group screen through a link, which open resolves to
        // GroupInfoActivity.
        tapRow(groups(list), group);
        final GroupInfoActivity info = (GroupInfoActivity) open(list);
        final RecyclerView members = (RecyclerView) info.findViewById(android.R.id.list);
        // The wait needs both the member rows loaded beyond the list's two extra rows and the
        // title set to the tapped group's name, so a half-loaded screen is never returned.
        TestHost.waitFor(() -> members.getAdapter().getItemCount() > 2 && group.equals(info.getTitle().toString()));
        return info;
    }

    private static FTContactListActivity coachContacts() throws Exception {
        // The coach is in two organisations and takes the one at chooser position 2, the team
        // these tests use.
        return contacts(dashboard("coach@example.com", "coach123", 2, 2));
    }

    private static void confirm(Activity activity, int menuItemId) throws Exception {
        shadowOf(activity).clickMenuItem(menuItemId);
        // The menu action only asks for confirmation; pressing the positive button of the latest
        // AlertDialog is what carries it out.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void groupListPicksAGroup() throws Exception {
        dashboard("coach@example.com", "coach123", 2, 2);
        // The picker is built straight, with no extras, after the coach has signed in.
        final GroupListActivity picker = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        // The coach's five groups of the team (not the hidden ones), between header and footer.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 7);
        tapRow(list, "Players");
        // The picker finishes as soon as the row is tapped, without a done action.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries both the picked group's id and its display name.
        assertEquals("grp-team-players", shadowOf(picker).getResultIntent().getStringExtra("ExtrasKey.selectedGroupId"));
        assertEquals("Players", shadowOf(picker).getResultIntent().getStringExtra("ExtrasKey.selectedGroupName"));
    }

    @Test
    public void groupInfoShowsMembersMutesMessagesAndDeletes() throws Exception {
        final FTContactListActivity list = coachContacts();
        final GroupInfoActivity info = groupInfo(list, "Whole team");
        final RecyclerView members = (RecyclerView) info.findViewById(android.R.id.list);
        assertEquals(5, members.getAdapter().getItemCount());

        layout(members);
        // Row 0's mute switch mutes the group for the signed-in coach, which the server record
        // then shows.
        members.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.muteSwitch).performClick();
        TestHost.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null
                && "Group muted".equals(SnackbarManager.getCurrentSnackbar().getText().toString()));
        assertTrue(server.store().groups.get("grp-team").mutedUserIds.contains("user-coach"));

        info.findViewById(R.id.fab).performClick();
        // The chat button starts a chat with the group as the other party, flagged as a group.
        final Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals("grp-team", chat.getStringExtra("FragArgKeys.Chat.OtherPartyId"));
        assertTrue(chat.getBooleanExtra("FragArgKeys.Chat.IsGroup", false));

        confirm(info, R.id.action_delete);
        TestHost.waitFor(info::isFinishing);
        assertNull(server.store().groups.get("grp-team"));
        // The delete result must reach the list before the groups page reloads.
        returnResult(info, list);
        // Once it does, the page shows one group fewer, so 7 items drop to 6.
        TestHost.waitFor(() -> groups(list).getAdapter().getItemCount() == 6);
    }

    @Test
    public void memberLeavesAGroup() throws Exception {
        // The player belongs to one organisation, so the chooser shows three rows and position 1
        // is that organisation.
        final GroupInfoActivity info = groupInfo(contacts(dashboard("player@example.com", "player123", 1, 1)), "Whole team");
        confirm(info, R.id.action_leave);
        TestHost.waitFor(info::isFinishing);
        // Leaving removes the player from the group, which itself still exists.
        assertFalse(server.store().groups.get("grp-team").userIds.contains("user-player"));
    }

    @Test
    public void editGroupRenamesItChangesMembersAndPicture() throws Exception {
        final GroupInfoActivity info = groupInfo(coachContacts(), "Players");
        shadowOf(info).clickMenuItem(R.id.action_edit);
        final UpdateGroupActivity edit = (UpdateGroupActivity) open(info);
        final EditText name = (EditText) edit.findViewById(R.id.groupName);
        // The edit screen loads the current name before it can be changed, so the wait keeps the
        // new name from being overwritten.
        TestHost.waitFor(() -> "Players".equals(name.getText().toString()));
        name.setText("Strikers");

        // Members: picked in the contact list, which starts from the current ones.
        shadowOf(edit).clickMenuItem(R.id.action_edit_members);
        // The member picker is the contact list in selection mode, started by the edit screen.
        final GpsContactListActivity pick = waitForPages(open(edit));
        tapUser(pick, 2, "Ruth Marsh");
        pick.onActionItemClicked(null, new RoboMenuItem(R.id.action_done));
        // The picked members reach the edit screen only through this returned result.
        returnResult(pick, edit);

        // Picture: the image the user picks.
        edit.findViewById(R.id.avatar).performClick();
        // The avatar starts an image pick, and its intent is kept so the result below answers it.
        final Intent pickImage = shadowOf(edit).getNextStartedActivity();
        final File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes fixed image bytes to a file in the cache dir so the pick can return that
            // file's URI.
            out.write(android.util.Base64.decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        }
        shadowOf(edit).receiveResult(pickImage, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        shadowOf(edit).clickMenuItem(R.id.action_done);
        TestHost.waitFor(edit::isFinishing);
        // Saving finishes the edit screen with RESULT_OK only after the server accepts the
        // changes.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        final Store.Group group = server.store().groups.get("grp-team-players");
        assertEquals("Strikers", group.displayName);
        // containsAll allows for other members; both the earlier player and the parent added in
        // the picker must be there.
        assertTrue(group.userIds.containsAll(Arrays.asList("user-player", "user-parent")));
        assertNotNull(group.profilePicture);

        returnResult(edit, info);
        assertTrue(info.isFinishing());
        // The info screen finishes as soon as the edit result arrives, passing on result code 5
        // rather than RESULT_OK.
        assertEquals(5, shadowOf(info).getResultCode());
    }
}
