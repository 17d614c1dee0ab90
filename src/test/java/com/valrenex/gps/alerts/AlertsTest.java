/*
 * End-to-end Robolectric tests of the alerts feature, run against the StandInServer that TestHost
 * starts. Each test signs in through the real sign-in and organisation screens and opens the
 * alerts list from the dashboard. Tests drive lists, menus, dialogs and activity results by hand,
 * building each next activity from the intent its predecessor recorded. Helpers find rows by their
 * exact visible text after forcing a layout tall enough for every row. setUp clears the static
 * alerts cache helper, and tearDown stops the server and dismisses the snackbar, so no state leaks
 * between tests. Some tests stop the server partway through to exercise the list's offline path
 * through the local cache.
 */
package com.valrenex.gps.alerts;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valrenex.firsttouch.alerts.AlertsListActivity;
import com.valrenex.firsttouch.alerts.AlertGroupsListActivity;
import com.valrenex.firsttouch.alerts.AttachmentsCatalogActivity;
import com.valrenex.firsttouch.alerts.BaseAlertsListFragment;
import com.valrenex.firsttouch.alerts.CardsAlertsListFragment;
import com.valrenex.firsttouch.alerts.ViewAlertsActivity;
import com.valrenex.firsttouch.alerts.database.FeedsSQLiteHelper;
import com.valrenex.firsttouch.alerts.notification.AlertDeletedHandlerService;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.calendar.AllEventsListActivity;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.app.ModuleId;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.notification.MessageDeletedBroadcast;
import com.valrenex.tokknox.users.model.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // Robolectric keeps static state from test to test; each test starts with a fresh install's
        // local alerts cache.
        ReflectionHelpers.setStaticField(FeedsSQLiteHelper.class, "theInstance", null);
    }

    @After
    public void tearDown() {
        // Harmless for tests that already stopped the server, since stop does nothing when no
        // server is running.
        TestHost.stop();
        // The snackbar manager is static; no message outlives its test.
        SnackbarManager.dismiss();
    }

    // ---------------------------------------------------------------------------------------------
    // Steps from the program's start

    private static Intent nextStarted(Activity activity) {
        // Pops the next intent the activity started, or returns null when none remain. A second
        // call returns the following one, so calling it twice skips an intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in, picks the team organisation and returns the dashboard it opens. */
    static GpsHomeActivity signInToTeam(String email, String password) throws Exception {
        // Each screen is built by hand from the intent its predecessor recorded, since Robolectric
        // starts no activity by itself.
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        // Sign-in finishes itself once the server accepts the credentials; the wait runs the
        // looper until then.
        TestHost.waitFor(() -> signIn.isFinishing());
        final SignInOrgActivity chooser = Robolectric.buildActivity(SignInOrgActivity.class, nextStarted(signIn)).setup().get();
        final RecyclerView orgs = (RecyclerView) chooser.findViewById(android.R.id.list);
        // More than two items are needed because the loop below skips the first and last
        // positions, so at least one row must lie between them.
        TestHost.waitFor(() -> orgs.getAdapter() != null && orgs.getAdapter().getItemCount() > 2);
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // before findViewHolderForAdapterPosition is used.
        orgs.measure(0, 0);
        orgs.layout(0, 0, 480, 800);
        for (int i = 1; i < orgs.getAdapter().getItemCount() - 1; i++) {
            final View row = orgs.findViewHolderForAdapterPosition(i).itemView;
            // The team is picked by its shown name. If no row matches, nothing is clicked and the
            // wait below times out.
            if (containsText(row, "Springfield FC U12")) {
                row.performClick();
                break;
            }
        }
        TestHost.waitFor(() -> chooser.isFinishing());
        final GpsHomeActivity home = Robolectric.buildActivity(GpsHomeActivity.class, nextStarted(chooser)).setup().get();
        // The dashboard counts as ready once its grid view exists.
        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        return home;
    }

    /** Taps the dashboard's Alerts tile and returns the alerts list it opens. */
    static AlertsListActivity openAlerts(GpsHomeActivity home) {
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks every tile whose module id is Alerts, since the loop doesn't stop at the
            // first match. The check below fails if no tile started the alerts list.
            if (ModuleId.Alerts.equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        final Intent intent = nextStarted(home);
        assertEquals(AlertsListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlertsListActivity.class, intent).setup().get();
    }

    /**
     * The fragment's class depends on the screen configuration, as the sw600dp test shows; both
     * kinds extend BaseAlertsListFragment.
     */
    static BaseAlertsListFragment listFragment(AlertsListActivity list) {
        return (BaseAlertsListFragment) list.getSupportFragmentManager().findFragmentById(R.id.alertsListFragment);
    }

    static int alertsShown(AlertsListActivity list) {
        final BaseAlertsListFragment fragment = listFragment(list);
        // Returns 0 before the fragment has an adapter, so waits can poll this from the start.
        return fragment.getListAdapter() == null ? 0 : fragment.getListAdapter().getCount();
    }

    /** Lays the list out tall enough to hold every row and returns the row of the alert. */
    static View row(AlertsListActivity list, String subject) {
        final AbsListView listView = listFragment(list).getListView();
        // A ListView only creates views for rows that fit, so an exact 20000 pixel height makes it
        // build every row. Each call lays the list out again, so the rows reflect the adapter's
        // current data.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 20000);
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (containsText(listView.getChildAt(i), subject)) {
                return listView.getChildAt(i);
            }
        }
        // Null when no row shows the subject; tests use this to check that an alert was removed.
        return null;
    }

    static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            // Matches the whole text exactly, not a substring. A TextView is never searched
            // further, and the first match in depth-first order wins.
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Alert alertAt(AlertsListActivity list, int position) {
        // Reads from the adapter, so positions follow list order; position 0 is the top row.
        return (Alert) listFragment(list).getListAdapter().getItem(position);
    }

    // ---------------------------------------------------------------------------------------------
    // Alerts list

    @Test
    public void alertsListShowsTheNewestFirstWithUnreadMarksThenTheCacheWithLoadMore() throws Exception {
        final GpsHomeActivity home = signInToTeam("player@example.com", "player123");
        final AlertsListActivity list = openAlerts(home);
        // Waits on the count and the unread mark together, so the assertions below see the full
        // list with the server's read states.
        TestHost.waitFor(() -> alertsShown(list) == 22
                && row(list, "Game moved").findViewById(R.id.unreadIndicator).getVisibility() == View.VISIBLE);
        assertEquals("Game moved", alertAt(list, 0).getSubject());
        assertEquals(View.VISIBLE, row(list, "Practice cancelled").findViewById(R.id.unreadIndicator).getVisibility());
        // A read alert keeps its indicator INVISIBLE rather than GONE, which keeps the row's
        // layout the same either way.
        assertEquals(View.INVISIBLE, row(list, "Kit bag").findViewById(R.id.unreadIndicator).getVisibility());
        assertEquals("Coach Dana to Everyone", ((TextView) row(list, "Game moved").findViewById(R.id.sender)).getText().toString());

        // Offline, the list comes from the local cache a page at a time.
        TestHost.stop();
        // The same dashboard opens a new list. With the server stopped, 20 of the 22 alerts come
        // from the cache at first.
        final AlertsListActivity offline = openAlerts(home);
        TestHost.waitFor(() -> alertsShown(offline) == 20);
        final ListView listView = (ListView) listFragment(offline).getListView();
        // row is called here only to lay the list out. The second call applies the selection of
        // the last row before the scroll listener is told the list is idle.
        row(offline, "Game moved");
        listView.setSelection(listView.getCount() - 1);
        row(offline, "Game moved");
        // Nothing scrolls by itself here, so the list's own scroll listener is called directly
        // with IDLE. Reporting idle at the end of the list loads the next page, taking the count
        // from 20 to 22.
        shadowOf(listView).getOnScrollListener().onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestHost.waitFor(() -> alertsShown(offline) == 22);
        // This alert arrives only with the second page.
        assertNotNull(row(offline, "Uniform check"));
    }

    // ---------------------------------------------------------------------------------------------
    // Viewing alerts

    @Test
    public void viewingAnAlertMarksItReadStepsForwardAndBackAndUpdatesTheList() throws Exception {
        final AlertsListActivity list = openAlerts(signInToTeam("player@example.com", "player123"));
        TestHost.waitFor(() -> alertsShown(list) == 22
                && row(list, "Game moved").findViewById(R.id.unreadIndicator).getVisibility() == View.VISIBLE);
        final AbsListView listView = listFragment(list).getListView();
        // Clicks position 0, the top row. The list then records an intent for the viewer carrying
        // that one alert.
        listView.performItemClick(row(list, "Game moved"), 0, 0);
        final Intent view = nextStarted(list);
        assertEquals(ViewAlertsActivity.class.getName(), view.getComponent().getClassName());
        // The list opens one alert; a second one in the same extra shows the stepping.
        final ArrayList<Alert> alerts = view.getParcelableArrayListExtra("IntentKey.Alerts");
        // Appends the alert at position 1; the forward step below shows it is the team photo
        // alert.
        alerts.add(alertAt(list, 1));
        view.putParcelableArrayListExtra("IntentKey.Alerts", alerts);

        final ViewAlertsActivity viewer = Robolectric.buildActivity(ViewAlertsActivity.class, view).setup().get();
        // The viewer fills its fields asynchronously, so the wait polls the subject before the
        // other fields are read.
        TestHost.waitFor(() -> "Game moved".equals(text(viewer, R.id.subject)));
        assertEquals("U12 vs Riverside", text(viewer, android.R.id.text1));
        assertEquals("Voice note, 12 seconds", text(viewer, R.id.duration));
        final Menu menu = ((Toolbar) viewer.findViewById(R.id.appBar)).getMenu();
        // On the first of two alerts, back is hidden and forward is shown.
        assertFalse(menu.findItem(R.id.action_back).isVisible());
        assertTrue(menu.findItem(R.id.action_forward).isVisible());

        shadowOf(viewer).clickMenuItem(R.id.action_forward);
        // After stepping to the second alert, back becomes visible.
        TestHost.waitFor(() -> "Team photo".equals(text(viewer, R.id.subject)) && menu.findItem(R.id.action_back).isVisible());
        shadowOf(viewer).clickMenuItem(R.id.action_back);
        TestHost.waitFor(() -> "Game moved".equals(text(viewer, R.id.subject)));

        // Back reports only the read marks the server has confirmed; wait for both.
        TestHost.waitFor(() -> ((java.util.Set<?>) ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(viewer, "alertsApiListener"), "getSucceededMessageIds")).size() == 2);
        // alertsApiListener and getSucceededMessageIds are private and reached by reflection, so
        // renaming either breaks this test at run time rather than at compile time.
        viewer.onBackPressed();
        TestHost.waitFor(() -> viewer.isFinishing());
        // The result code tells the list that read states changed.
        assertEquals(ViewAlertsActivity.RESULT_ALERT_READ_STATUS_UPDATED, shadowOf(viewer).getResultCode());
        // Robolectric delivers no results between activities, so the viewer's result is handed to
        // the list by hand along with the original request intent.
        shadowOf(list).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        TestHost.waitFor(() -> row(list, "Game moved").findViewById(R.id.unreadIndicator).getVisibility() == View.INVISIBLE
                && row(list, "Team photo").findViewById(R.id.unreadIndicator).getVisibility() == View.INVISIBLE);
        // An alert that wasn't viewed keeps its unread mark.
        assertEquals(View.VISIBLE, row(list, "Practice cancelled").findViewById(R.id.unreadIndicator).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------
    // Attachments catalog

    @Test
    @Config(qualifiers = "sw600dp")
    public void allAttachmentsOfACardOpenInTheCatalogAndATapDownloadsAndPlaysOne() throws Exception {
        // The sw600dp qualifier makes the list use CardsAlertsListFragment, as asserted below.
        final AlertsListActivity list = openAlerts(signInToTeam("player@example.com", "player123"));
        TestHost.waitFor(() -> alertsShown(list) == 22);
        assertTrue(listFragment(list) instanceof CardsAlertsListFragment);
        row(list, "Team photo").findViewById(R.id.more).performClick();
        // The latest popup is the one the more button just opened. Its click listener is called
        // directly with the view-attachments item.
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_view_attachments));
        final Intent catalogIntent = nextStarted(list);
        assertEquals(AttachmentsCatalogActivity.class.getName(), catalogIntent.getComponent().getClassName());

        final AttachmentsCatalogActivity catalog = Robolectric.buildActivity(AttachmentsCatalogActivity.class, catalogIntent).setup().get();
        final GridView grid = (GridView) catalog.findViewById(android.R.id.list);
        // The catalog grid shows both of this alert's attachments.
        assertEquals(2, grid.getAdapter().getCount());
        // The device has an audio player.
        final ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayerActivity");
        // Without an activity that views audio files, the play intent would resolve to nothing.
        // This registers one for file URIs of any audio type.
        shadowOf(catalog.getPackageManager()).addActivityIfNotPresent(player);
        final IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
        audio.addDataScheme("file");
        audio.addDataType("audio/*");
        shadowOf(catalog.getPackageManager()).addIntentFilterForActivity(player, audio);

        // Position 1 is the audio attachment. The tap downloads it first, so the wait polls until
        // a start is recorded; peek doesn't consume it, so nextStarted below still returns it.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        TestHost.waitFor(() -> shadowOf(catalog).peekNextStartedActivity() != null);
        final Intent play = nextStarted(catalog);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        // The file handed to the player holds the downloaded bytes, read back as UTF-8 text.
        assertEquals("a word from the coach", new String(Files.readAllBytes(new File(play.getData().getPath()).toPath()), "UTF-8"));
    }

    // ---------------------------------------------------------------------------------------------
    // Alert groups list (nothing in the app opens the alert groups list; the test opens it after signing in)

    @Test
    public void alertGroupsListShowsTheOrganisationsAlertGroupAndTheUsersGroupsAndReturnsThePick() throws Exception {
        signInToTeam("coach@example.com", "coach123");
        // Built with no intent, straight after signing in as the coach.
        final AlertGroupsListActivity groups = Robolectric.buildActivity(AlertGroupsListActivity.class).setup().get();
        final AbsListView listView = (AbsListView) groups.findViewById(android.R.id.list);
        // The organisation's alert group, shown as Everyone, and the coach's groups of the team.
        TestHost.waitFor(() -> names(listView).contains("Whole team"));
        // names builds a fresh view per row from the adapter, so it reads every row without any
        // layout.
        final List<String> names = names(listView);
        assertTrue(names.contains("Everyone"));
        final int wholeTeam = names.indexOf("Whole team");
        // The coach administers the organisation's alert group, so may create groups.
        assertEquals(View.VISIBLE, groups.findViewById(R.id.fab).getVisibility());

        // Picking a row finishes the activity at once, returning the group id and name as the
        // result.
        listView.performItemClick(listView.getAdapter().getView(wholeTeam, null, listView), wholeTeam, wholeTeam);
        assertTrue(groups.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
        assertEquals("grp-team", shadowOf(groups).getResultIntent().getStringExtra("Result.GroupId"));
        assertEquals("Whole team", shadowOf(groups).getResultIntent().getStringExtra("Result.GroupName"));
    }

    // ---------------------------------------------------------------------------------------------
    // Deleting alerts

    /** Checks the rows of the alerts and taps the item of the list's contextual action bar. */
    static void selectAndAct(AlertsListActivity list, int itemId, String... subjects) {
        // Checking rows of a multiple-choice-modal list starts its contextual action mode.
        // getPositionForView needs the row to be laid out, which row does.
        final AbsListView listView = listFragment(list).getListView();
        for (String subject : subjects) {
            listView.setItemChecked(listView.getPositionForView(row(list, subject)), true);
        }
        // The action mode and its callback are private fields of AbsListView reached by
        // reflection; the menu item is clicked through the callback rather than through a view.
        final ActionMode mode = ReflectionHelpers.getField(listView, "mChoiceActionMode");
        final AbsListView.MultiChoiceModeListener bar = ReflectionHelpers.getField(listView, "mMultiChoiceModeCallback");
        bar.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
    }

    static void confirmDelete(AlertsListActivity list) throws Exception {
        // The confirmation is a DialogFragment the list adds under that tag. The wait lets the
        // fragment transaction commit before the lookup.
        TestHost.waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("DeleteAlertDialog") != null);
        final DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("DeleteAlertDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String snackbarText() {
        // Null when no snackbar is showing, which is why callers compare with equals on the
        // literal first.
        return SnackbarManager.getCurrentSnackbar() == null ? null : SnackbarManager.getCurrentSnackbar().getText().toString();
    }

    @Test
    public void selectedAlertsAreDeletedAfterConfirmation() throws Exception {
        final AlertsListActivity list = openAlerts(signInToTeam("coach@example.com", "coach123"));
        TestHost.waitFor(() -> alertsShown(list) == 22);
        selectAndAct(list, R.id.action_delete, "Kit bag", "Goalkeeper");
        confirmDelete(list);
        TestHost.waitFor(() -> "Alerts deleted".equals(snackbarText()));
        // Removing two of 22 alerts leaves 20, and neither row is found any more.
        assertEquals(20, alertsShown(list));
        assertNull(row(list, "Kit bag"));
        assertNull(row(list, "Goalkeeper"));
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheAlertAndShowsAnError() throws Exception {
        // The assistant coach is staff, so the app offers deletion, but the server lets only the
        // sender or an admin of the alert group delete.
        final AlertsListActivity list = openAlerts(signInToTeam("assistant@example.com", "assistant123"));
        TestHost.waitFor(() -> alertsShown(list) == 22);
        selectAndAct(list, R.id.action_delete, "Kit bag");
        confirmDelete(list);
        // The error shows in the snackbar, and the list keeps all 22 alerts.
        TestHost.waitFor(() -> "Could not delete the alert".equals(snackbarText()));
        assertEquals(22, alertsShown(list));
        assertNotNull(row(list, "Kit bag"));
    }

    @Test
    public void anAlertDeletedElsewhereIsRemovedFromTheLocalCacheByPush() throws Exception {
        final GpsHomeActivity home = signInToTeam("player@example.com", "player123");
        final AlertsListActivity list = openAlerts(home);
        // Waits until msg-alert-20 is in the local cache as well as shown, since the deletion
        // below acts on the cache.
        TestHost.waitFor(() -> alertsShown(list) == 22 && cached("msg-alert-20"));

        // What the push handler broadcasts when the server reports the deletion.
        final Application app = RuntimeEnvironment.getApplication();
        MessageDeletedBroadcast.send(app, "msg-alert-20");
        // Idling delivers the broadcast, whose receiver starts the handler service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handle;
        // Services started earlier in the test come first, so they are popped in order until the
        // handler's intent appears. A null here, if the handler never started, throws.
        do {
            handle = shadowOf(app).getNextStartedService();
        } while (!AlertDeletedHandlerService.class.getName().equals(handle.getComponent().getClassName()));
        // Robolectric doesn't run started services, so the handler is built with its intent and
        // run by hand, with flags 0 and start id 1.
        Robolectric.buildService(AlertDeletedHandlerService.class, handle).create().startCommand(0, 1);
        TestHost.waitFor(() -> !cached("msg-alert-20"));

        // With the server stopped again, the list comes only from the cache: 20 alerts, with
        // Practice cancelled gone and Game moved kept.
        TestHost.stop();
        final AlertsListActivity offline = openAlerts(home);
        TestHost.waitFor(() -> alertsShown(offline) == 20);
        assertNull(row(offline, "Practice cancelled"));
        assertNotNull(row(offline, "Game moved"));
    }

    /** Whether the alert is in the app's local alerts cache. */
    static boolean cached(String alertId) {
        // Queries the Feeds table of the shared cache helper by MessageId. The cursor is closed in
        // finally even if getCount throws.
        final Cursor cursor = FeedsSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("Feeds", new String[] {"MessageId"}, "MessageId = ?", new String[] {alertId}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Composing an alert

    @Test
    public void anAlertWithARelatedEventAndAVoiceNoteIsSentAndOneWithNothingButASubjectIsRefused() throws Exception {
        final AlertsListActivity list = openAlerts(signInToTeam("coach@example.com", "coach123"));
        // Also waits for the floating action button to be visible, since clicking it opens the
        // composer.
        TestHost.waitFor(() -> alertsShown(list) == 22 && list.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.fab).performClick();
        final Intent composeIntent = nextStarted(list);
        assertEquals(NewAlertActivity.class.getName(), composeIntent.getComponent().getClassName());
        final NewAlertActivity compose = Robolectric.buildActivity(NewAlertActivity.class, composeIntent).setup().get();

        // A subject alone is not sent.
        ((EditText) compose.findViewById(R.id.subject)).setText("Bus leaves early");
        // Sending with only a subject is refused, and a dialog is added under the tag
        // contentMissingDialog. Idling lets that fragment transaction commit before the lookup.
        shadowOf(compose).clickMenuItem(R.id.action_send);
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment missing = (DialogFragment) compose.getSupportFragmentManager().findFragmentByTag("contentMissingDialog");
        assertNotNull(missing);
        // Dismissed so the composer is in front again for the next steps.
        missing.dismiss();

        // The related event, picked from the events list the calendar item opens.
        shadowOf(compose).clickMenuItem(R.id.action_calendar);
        final Intent pickIntent = nextStarted(compose);
        assertEquals(AllEventsListActivity.class.getName(), pickIntent.getComponent().getClassName());
        final AllEventsListActivity pick = Robolectric.buildActivity(AllEventsListActivity.class, pickIntent).setup().get();
        final ListView events = (ListView) pick.findViewById(android.R.id.list);
        // Events load asynchronously; position returns -1 until an EventImpl with that summary is
        // listed.
        TestHost.waitFor(() -> position(events, "Team practice") >= 0);
        final int practice = position(events, "Team practice");
        events.performItemClick(events.getAdapter().getView(practice, null, events), practice, practice);
        // The pick's result is handed back by hand, since Robolectric delivers no results between
        // activities.
        shadowOf(compose).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        TestHost.waitFor(() -> "Team practice".equals(text(compose, R.id.eventTitle)));

        // A voice note: record, then stop.
        compose.findViewById(R.id.recordBtn).performClick();
        // The first tap starts recording and shows the indicator; the second stops it and hides it
        // as INVISIBLE.
        assertEquals(View.VISIBLE, compose.findViewById(R.id.recordingIndicator).getVisibility());
        compose.findViewById(R.id.recordBtn).performClick();
        assertEquals(View.INVISIBLE, compose.findViewById(R.id.recordingIndicator).getVisibility());
        ((EditText) compose.findViewById(R.id.message)).setText("The bus leaves at 7:30.");
        shadowOf(compose).clickMenuItem(R.id.action_send);
        // Sending finishes the composer with RESULT_OK once the send completes.
        TestHost.waitFor(() -> compose.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());

        // The list learns of the new alert only through this result, with no data intent. It then
        // reloads and shows 23 alerts, with the new one on top.
        shadowOf(list).receiveResult(composeIntent, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> alertsShown(list) == 23);
        final Alert sent = alertAt(list, 0);
        assertEquals("Bus leaves early", sent.getSubject());
        assertEquals("The bus leaves at 7:30.", sent.getMessage());
        assertNotNull(sent.findAttachmentByType("audio"));
        // The related event travels as a calendar attachment whose text includes the event's
        // SUMMARY line.
        assertTrue(sent.findAttachmentByType("calendar").getText().contains("SUMMARY:Team practice"));
        assertEquals("Alert sent", snackbarText());
    }

    /** The list position of the event with this title, or -1. */
    static int position(ListView events, String title) {
        for (int i = 0; i < events.getCount(); i++) {
            final Object item = events.getItemAtPosition(i);
            // Only EventImpl items are compared; any other item type is skipped.
            if (item instanceof EventImpl && title.equals(((EventImpl) item).getSummary())) {
                return i;
            }
        }
        return -1;
    }

    static List<String> names(AbsListView listView) {
        final List<String> names = new ArrayList<>();
        // The adapter null check sits in the loop condition, so a list without an adapter gives an
        // empty result.
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            names.add(text(listView.getAdapter().getView(i, null, listView), android.R.id.text1));
        }
        return names;
    }

    static String text(View parent, int id) {
        // Throws if the view has no such child, unlike the activity overload below, which returns
        // null.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        final TextView view = (TextView) activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
