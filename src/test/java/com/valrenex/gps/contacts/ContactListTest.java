/*
 * Checks the contact list in its two uses. Reached from the dashboard's Contacts tile, it shows
 * one page per role plus a groups page. Started by an intent that asks for a selection, as a new
 * chat does, it returns the picked users. Each test first signs the coach in through
 * ContactsSteps.dashboard, so a signed-in coach is on the device before the list is built. The
 * second test then builds the list itself and decodes the users it hands back as JSON.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.model.UsersList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import static com.valrenex.gps.contacts.ContactsSteps.contacts;
import static com.valrenex.gps.contacts.ContactsSteps.dashboard;
import static com.valrenex.gps.contacts.ContactsSteps.groups;
import static com.valrenex.gps.contacts.ContactsSteps.names;
import static com.valrenex.gps.contacts.ContactsSteps.tapUser;
import static com.valrenex.gps.contacts.ContactsSteps.waitForPages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void contactsTileListsTheTeamByRoleAndItsGroups() throws Exception {
        final FTContactListActivity list = contacts(dashboard("coach@example.com", "coach123", 2, 2));
        final ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        // The four pages are Staff, two pages of further roles, and Groups last.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Staff", pager.getAdapter().getPageTitle(0));
        assertEquals("Groups", pager.getAdapter().getPageTitle(3));
        // names reads only the page it switches to, so each check sees the users of one page.
        assertEquals(Arrays.asList("Coach Dana", "Sam Okafor"), names(list, 0));
        assertEquals(Arrays.asList("Leo Marsh"), names(list, 1));
        assertEquals(Arrays.asList("Ruth Marsh"), names(list, 2));

        // The coach's five groups of the team (not the hidden alerts, album and documents groups),
        // between the list's header and footer.
        assertEquals(7, groups(list).getAdapter().getItemCount());
    }

    @Test
    public void selectsContactsForANewChatAndReturnsThem() throws Exception {
        // The sign-in is still needed before the list is built straight from an intent; the
        // returned dashboard is not used.
        dashboard("coach@example.com", "coach123", 2, 2);
        // What NewChatActivity asks of the contact list.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), FTContactListActivity.class)
                .putExtra("FragArgKeys.ContactListShowGroups", false)
                .putExtra("FragArgKeys.ContactListEnableSelection", true)
                .putExtra("FragArgKeys.ContactListExcludeMyself", true)
                .putExtra("FragArgKeys.ContactListOnlyRegisteredUsers", true)
                .putExtra("FragArgKeys.ContactListSelectedContacts", new ArrayList<>(Arrays.asList("user-player")));
        final GpsContactListActivity list = waitForPages(Robolectric.buildActivity(FTContactListActivity.class, intent).setup().get());
        // Without the groups page only the three user pages remain.
        assertEquals(3, list.getPagerAdapter().getCount());
        // Excluding the signed-in user drops the coach from Staff, leaving one name.
        assertEquals(Arrays.asList("Sam Okafor"), names(list, 0));

        // Page 2 holds the parent, and tapping that user adds them to the preselected player.
        tapUser(list, 2, "Ruth Marsh");
        // Done is delivered through onActionItemClicked, with the mode passed as null.
        list.onActionItemClicked(null, new RoboMenuItem(R.id.action_done));

        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The result carries the picks as a JSON UsersList under the same key that brought the
        // preselection in.
        final UsersList picked = GsonFactory.obtain().fromJson(
                shadowOf(list).getResultIntent().getStringExtra("FragArgKeys.ContactListSelectedContacts"), UsersList.class);
        assertEquals(2, picked.size());
        // The preselected user comes first and the tapped one second, so two users come back in
        // that order.
        assertEquals("user-player", picked.get(0).getUserId());
        assertEquals("user-parent", picked.get(1).getUserId());
    }
}
