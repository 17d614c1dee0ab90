/*
 * Moves a test through the app the way a user would. dashboard signs in and picks an organisation,
 * contacts opens the Contacts tile, and the page helpers read or tap users and rows in the contact
 * list. Robolectric only records the activities a screen starts, so open builds the next one from
 * its intent and remembers that intent. returnResult later uses the remembered intent to deliver a
 * finished screen's result to the screen that started it. Views get a fixed 480 by 800 layout
 * before rows are looked for, and all waiting goes through TestHost.waitFor.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenex.firsttouch.contacts.group.list.GroupListFragment;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.app.ModuleId;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The steps the contacts tests share: from sign-in to the contact list, and moving between screens. */
final class ContactsSteps {

    private ContactsSteps() {}

    /** Signs in, picks the organisation at the chooser position and returns the dashboard. */
    static GpsHomeActivity dashboard(String email, String password, int orgCount, int position) throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        TestHost.waitFor(signIn::isFinishing);
        // Sign-in hands on to the organisation chooser, which is built from the intent it started.
        final SignInOrgActivity chooser = (SignInOrgActivity) open(signIn);
        final RecyclerView list = (RecyclerView) chooser.findViewById(android.R.id.list);
        // The chooser shows two rows beyond the organisations, so the wait is for orgCount + 2.
        // For example, the coach's 2 organisations give 4 rows.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == orgCount + 2);
        // Recycler rows get view holders only during layout, so without this the lookup below
        // would find none.
        layout(list);
        // position is an adapter position among those rows, not an index among organisations. A
        // player with one organisation taps position 1 of 3.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestHost.waitFor(chooser::isFinishing);
        final GpsHomeActivity home = (GpsHomeActivity) open(chooser);
        // The dashboard counts as ready once its tile grid exists.
        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        return home;
    }

    /** Taps the dashboard's Contacts tile and returns the contact list once its pages are there. */
    static FTContactListActivity contacts(GpsHomeActivity home) throws Exception {
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Every tile whose module is Contacts is clicked; the loop does not stop at the first.
            if (ModuleId.Contacts.equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(null, i, i);
            }
        }
        // The screen the tile started is built and returned only once its pager has pages.
        return (FTContactListActivity) waitForPages(open(home));
    }

    static GpsContactListActivity waitForPages(Activity activity) throws Exception {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Returns once the pager has at least one page; the cast fails if the screen is not a
        // GpsContactListActivity.
        TestHost.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        return (GpsContactListActivity) activity;
    }

    /** Shows the page and taps the user with the name there. */
    static void tapUser(GpsContactListActivity list, int page, String name) throws Exception {
        final ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        // Switching without smooth scrolling makes the page current at once, and the layout that
        // follows gives its fragment views.
        pager.setCurrentItem(page, false);
        layout(list.getWindow().getDecorView());
        TestHost.waitFor(() -> true);
        // All live user-list fragments are searched, not just the shown one, so the first match
        // wins even if it sits on a neighbouring page the pager keeps alive.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof UsersListFragment && f.getView() != null) {
                final ListView view = ((UsersListFragment) f).getListView();
                for (int i = 0; i < view.getCount(); i++) {
                    final Object item = view.getItemAtPosition(i);
                    if (item instanceof User && name.equals(UserFormatter.formatName((User) item))) {
                        view.performItemClick(null, i, i);
                        return;
                    }
                }
            }
        }
        // Fails the test when no live page lists that name.
        throw new AssertionError("No user " + name + " on page " + page);
    }

    /** The names on the page's user list. */
    static java.util.List<String> names(GpsContactListActivity list, int page) throws Exception {
        final ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        pager.setCurrentItem(page, false);
        layout(list.getWindow().getDecorView());
        TestHost.waitFor(() -> true);
        final java.util.List<String> names = new java.util.ArrayList<>();
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            // Unlike tapUser, only the fragment marked visible counts, so names from neighbouring
            // pages the pager keeps alive are left out.
            if (f instanceof UsersListFragment && f.getView() != null && f.getUserVisibleHint()) {
                final ListView view = ((UsersListFragment) f).getListView();
                for (int i = 0; i < view.getCount(); i++) {
                    final Object item = view.getItemAtPosition(i);
                    // Items that are not User objects are skipped, so only user names are
                    // collected, in list order.
                    if (item instanceof User) {
                        names.add(UserFormatter.formatName((User) item));
                    }
                }
            }
        }
        return names;
    }

    /** Shows the groups page and returns its list once the groups are there. */
    static RecyclerView groups(GpsContactListActivity list) throws Exception {
        final ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        // The groups page is taken to be the last page of the pager.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        layout(list.getWindow().getDecorView());
        RecyclerView groups = null;
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            // If several group fragments have views, the last one found is used. With none, view
            // stays null and reading its adapter below throws.
            if (f instanceof GroupListFragment && f.getView() != null) {
                groups = (RecyclerView) f.getView().findViewById(android.R.id.list);
            }
        }
        final RecyclerView view = groups;
        // More than two items means groups have arrived beyond the header and footer rows.
        TestHost.waitFor(() -> view.getAdapter().getItemCount() > 2);
        layout(view);
        return view;
    }

    /** Taps the row of a recycler list whose name reads so. */
    static void tapRow(RecyclerView view, String name) {
        layout(view);
        // Only laid-out children are searched, so a row below the 800-pixel height cannot be found
        // and ends in the AssertionError.
        for (int i = 0; i < view.getChildCount(); i++) {
            final TextView text = (TextView) view.getChildAt(i).findViewById(R.id.name);
            if (text != null && name.contentEquals(text.getText())) {
                view.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    /** Builds the activity that the screen started last, as the system would. */
    static Activity open(Activity from) throws Exception {
        // Uses the next intent the screen started. It is null when nothing was started, which open
        // reports as a failure.
        return open(shadowOf(from).getNextStartedActivity());
    }

    static Activity open(Intent intent) throws Exception {
        assertNotNull("nothing started", intent);
        String className;
        // An explicit intent names its class. An implicit one, such as a link, is resolved through
        // the package manager to the activity that answers it.
        if (intent.getComponent() != null) {
            className = intent.getComponent().getClassName();
        } else {
            final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no activity answers " + intent, info);
            className = info.activityInfo.name;
        }
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
        // The activity gets a copy, so changes it makes to its own intent leave the recorded one
        // as the starter sent it.
        final Activity activity = Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
        // Keyed weakly by activity, so entries do not keep finished screens alive between tests.
        requests.put(activity, intent);
        return activity;
    }

    /** The intents the screens opened here were started with, as their starters sent them. */
    private static final java.util.Map<Activity, Intent> requests = new java.util.WeakHashMap<>();

    /** Hands the result of a finished screen to the screen that started it. */
    static void returnResult(Activity from, Activity to) {
        // from must have been built by open, since the starter's intent is looked up here;
        // otherwise the lookup gives null. The finished screen's code and data then reach to as
        // the answer to that intent.
        shadowOf(to).receiveResult(requests.get(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static void layout(View view) {
        // EXACTLY specs force a 480 by 800 size whatever the views ask for, so every test lays out
        // the same rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
