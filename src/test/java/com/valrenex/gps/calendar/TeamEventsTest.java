/*
 * Drives the team-event screens end to end under Robolectric, each test starting and stopping the
 * shared TestHost around itself. The static helpers form a chain that every test follows: calendar
 * signs in, picks an organisation and opens a calendar activity; practice opens one event's
 * details; and the screen helpers (confirmAttendance, pickMvp, gameStats, playerStats, reschedule)
 * click a details menu item and return the activity it started once its content has loaded. Each
 * new activity is taken from the previous one's started-intent queue through open, so the steps
 * must run in the order the app starts them. The tests usually check persisted state by reopening
 * a screen from the same details activity.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrenex.firsttouch.calendar.rsvp.RsvpActivity;
import com.valrenex.firsttouch.calendar.rsvpreply.RsvpReplyActivity;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.calendar.gamestats.EditGameStatsActivity;
import com.valrenex.gps.calendar.playerstats.PlayerRatingsActivity;
import com.valrenex.gps.calendar.playerstats.PlayerStatsActivity;
import com.valrenex.gps.calendar.details.EventDetailsActivity;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.app.ModuleId;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.viewmodel.UserListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The team-event screens reached from an event's details: attendance, ratings, stats, MVP, reschedule. */
@RunWith(RobolectricTestRunner.class)
public class TeamEventsTest {

    /**
     * Runs before each test, so every test starts against a freshly started TestHost.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        // Stops the host after each test, so a later test never sees the replies, ratings or stats
        // saved by an earlier one.
        TestHost.stop();
    }

    /** Signs in, picks the team (the orgCount'th row of the chooser) and opens the calendar. */
    static CalendarActivity calendar(String email, String password, int orgCount) throws Exception {
        // Defaults the landing screen to CalendarActivity; the generic overload below lets the
        // tournament test land on FlightCalendarActivity instead.
        return calendar(email, password, orgCount, CalendarActivity.class);
    }

    /**
     * Returns the activity of the given type that the home screen starts. The return type is
     * checked by open, so a wrong type fails an assertion instead of causing a cast error.
     */
    static <T extends Activity> T calendar(String email, String password, int orgCount, Class<T> type) throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        // Waits until sign-in finishes its own activity, so that the chooser intent is in the
        // started queue when open reads it.
        TestHost.waitFor(signIn::isFinishing);
        final SignInOrgActivity chooser = open(signIn, SignInOrgActivity.class);
        final RecyclerView orgs = (RecyclerView) chooser.findViewById(android.R.id.list);
        // Waits until the chooser's list holds orgCount + 2 items. For example, with orgCount 2
        // the list must hold 4 items before position 2 is clicked.
        TestHost.waitFor(() -> orgs.getAdapter() != null && orgs.getAdapter().getItemCount() == orgCount + 2);
        // RecyclerView binds view holders only during layout, so without this measure and layout
        // findViewHolderForAdapterPosition would return null.
        orgs.measure(0, 0);
        orgs.layout(0, 0, 480, 800);
        orgs.findViewHolderForAdapterPosition(orgCount).itemView.performClick();
        TestHost.waitFor(chooser::isFinishing);
        final GpsHomeActivity home = open(chooser, GpsHomeActivity.class);
        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        // Clicks each grid item whose module is the calendar. The click makes the home screen
        // start the calendar activity that open then reads.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (ModuleId.Calendar.equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(null, i, i);
            }
        }
        return open(home, type);
    }

    /** The coach's "Team practice" details. */
    static EventDetailsActivity practice(String email, String password, int orgCount) throws Exception {
        // Delegates to CalendarTest.openDetails, which finds the event by its title in the
        // calendar that was just opened.
        return CalendarTest.openDetails(calendar(email, password, orgCount), "Team practice");
    }

    /** Sets up the activity that the given one started last, checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // The next started activity is taken off the shadow's queue, so each started intent is
        // read only once. If nothing was started, the intent is null and the next line throws.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the activity with the very intent the app sent, so any extras, such as the event
        // being shown, reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ConfirmAttendanceActivity confirmAttendance(EventDetailsActivity details) throws Exception {
        shadowOf(details).clickMenuItem(R.id.action_confirm_attendance);
        final ConfirmAttendanceActivity confirm = open(details, ConfirmAttendanceActivity.class);
        // The add and done items become visible only after the screen has loaded, so either one
        // being visible means the entries can be read.
        TestHost.waitFor(() -> shadowOf(confirm).getOptionsMenu().findItem(R.id.action_add).isVisible()
                || shadowOf(confirm).getOptionsMenu().findItem(R.id.action_done).isVisible());
        return confirm;
    }

    /** The parent replies for his player Leo: not attending, sick, "flu". */
    static void parentDeclinesForLeo() throws Exception {
        // The parent account is the first organisation row, while the coach tests below pass 2.
        final ConfirmAttendanceActivity confirm = confirmAttendance(practice("parent@example.com", "parent123", 1));
        // The add item puts an entry for the parent's player into attendanceEntries, and the first
        // child of that view is checked to be that entry.
        shadowOf(confirm).clickMenuItem(R.id.action_add);
        final ViewGroup entries = (ViewGroup) confirm.findViewById(R.id.attendanceEntries);
        assertEquals("Leo Marsh", ((TextView) entries.getChildAt(0).findViewById(R.id.instruction)).getText().toString());
        ((RadioGroup) entries.getChildAt(0).findViewById(R.id.answer)).check(R.id.notAttending);
        ((Spinner) entries.getChildAt(0).findViewById(R.id.excuse)).setSelection(1);
        ((EditText) entries.getChildAt(0).findViewById(R.id.description)).setText("flu");
        // The done item submits the reply. Waiting for the screen to finish before reading the
        // toast makes sure the save has completed.
        shadowOf(confirm).clickMenuItem(R.id.action_done);
        TestHost.waitFor(confirm::isFinishing);
        assertEquals(confirm.getString(R.string.info_msg_confirm_attendance), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parentRepliesForHisPlayerWithAnExcuse() throws Exception {
        // Posts the reply through the shared helper, and then checks that it is persisted by
        // reopening the screen as the same parent.
        parentDeclinesForLeo();

        // The reply is on the event now: the screen shows it again, and nobody is left to add.
        final ConfirmAttendanceActivity again = confirmAttendance(practice("parent@example.com", "parent123", 1));
        final ViewGroup replied = (ViewGroup) again.findViewById(R.id.attendanceEntries);
        // The saved reply comes back as the only entry, with the answer, the excuse and the note
        // it was saved with.
        TestHost.waitFor(() -> replied.getChildCount() == 1);
        assertEquals(R.id.notAttending, ((RadioGroup) replied.getChildAt(0).findViewById(R.id.answer)).getCheckedRadioButtonId());
        assertEquals("Sick", ((Spinner) replied.getChildAt(0).findViewById(R.id.excuse)).getSelectedItem());
        assertEquals("flu", ((EditText) replied.getChildAt(0).findViewById(R.id.description)).getText().toString());
        // The add item stays hidden because the only player the parent can reply for has already
        // replied.
        assertTrue(!shadowOf(again).getOptionsMenu().findItem(R.id.action_add).isVisible());
    }

    @Test
    public void playerRepliesThroughTheReplyForm() throws Exception {
        // The player replies for himself through the RSVP reply screen rather than through the
        // attendance confirmation screen.
        final EventDetailsActivity details = practice("player@example.com", "player123", 1);
        shadowOf(details).clickMenuItem(R.id.action_rsvp_reply);
        final RsvpReplyActivity reply = open(details, RsvpReplyActivity.class);
        final ViewSwitcher form = (ViewSwitcher) reply.findViewById(R.id.viewSwitcher);
        // Child 1 of the switcher is the reply form, which replaces child 0 once the screen has
        // loaded.
        TestHost.waitFor(() -> form.getDisplayedChild() == 1);
        ((RadioGroup) reply.findViewById(R.id.answer)).check(R.id.notAttending);
        ((Spinner) reply.findViewById(R.id.excuse)).setSelection(1);
        ((EditText) reply.findViewById(R.id.description)).setText("knee");
        // Spinner position 1 is the same excuse that the parent test reads back as "Sick".
        shadowOf(reply).clickMenuItem(R.id.action_done);
        TestHost.waitFor(reply::isFinishing);

        // The reply is on the event: the player's own entry shows it.
        final ConfirmAttendanceActivity confirm = confirmAttendance(details);
        // The same details activity reopens the confirmation screen, so the reply must have been
        // saved on the event and not only on the form.
        final ViewGroup entries = (ViewGroup) confirm.findViewById(R.id.attendanceEntries);
        TestHost.waitFor(() -> entries.getChildCount() == 1);
        assertEquals(R.id.notAttending, ((RadioGroup) entries.getChildAt(0).findViewById(R.id.answer)).getCheckedRadioButtonId());
        assertEquals("knee", ((EditText) entries.getChildAt(0).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void coachSeesTheAttendanceListAndItsExcuseAndChatsWithAPlayer() throws Exception {
        // The reply is made by the parent, while the list is read as the coach (organisation row
        // 2).
        parentDeclinesForLeo();
        final EventDetailsActivity details = practice("coach@example.com", "coach123", 2);
        shadowOf(details).clickMenuItem(R.id.action_attendance_list);
        final AttendanceListActivity list = open(details, AttendanceListActivity.class);
        final ListView players = (ListView) list.findViewById(android.R.id.list);
        TestHost.waitFor(() -> players.getAdapter() != null && players.getAdapter().getCount() == 1);
        // With one player who declined, the three counters read 0 attending, 1 not attending and 0
        // not replied.
        assertEquals("0", ((TextView) list.findViewById(R.id.attendingNumber)).getText().toString());
        assertEquals("1", ((TextView) list.findViewById(R.id.notAttendingNumber)).getText().toString());
        assertEquals("0", ((TextView) list.findViewById(R.id.notRepliedNumber)).getText().toString());
        // getView with a null convertView builds a fresh row that is not attached to the list.
        // Clicks on it still reach the listeners the adapter set.
        final View row = players.getAdapter().getView(0, null, players);
        assertEquals("Leo Marsh", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Sick", ((TextView) row.findViewById(R.id.attendance)).getText().toString());

        // The excuse opens the player's note.
        row.findViewById(R.id.attendance).performClick();
        // The excuse dialog is shown through a fragment transaction, which is committed only when
        // pending transactions run. Without this call the lookup by tag would return null.
        list.getSupportFragmentManager().executePendingTransactions();
        final DialogFragment excuse = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("excuseDialog");
        assertEquals("flu", ((TextView) excuse.getDialog().findViewById(android.R.id.message)).getText().toString());
        excuse.dismiss();

        // The row opens a chat with the player.
        players.performItemClick(row, 0, 0);
        // The row click starts the chat activity; the intent's extras carry the other party's id
        // and name under the keys checked below.
        final Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals("com.valrenex.gps.messaging.ChatActivity", chat.getComponent().getClassName());
        assertEquals("user-player", chat.getStringExtra("FragArgKeys.Chat.OtherPartyId"));
        assertEquals("Leo Marsh", chat.getStringExtra("FragArgKeys.Chat.Name"));

        // The replies screen lists the same reply, and its row opens the chat too.
        shadowOf(details).clickMenuItem(R.id.action_rsvp_list);
        // This is a second screen opened from the same details, and it shows the same reply in
        // another format.
        final RsvpActivity replies = open(details, RsvpActivity.class);
        final ListView people = (ListView) replies.findViewById(android.R.id.list);
        // The names come with the organisation's users, which may load after the event.
        TestHost.waitFor(() -> people.getAdapter().getCount() == 1
                && "Leo Marsh".equals(((UserListItem) people.getAdapter().getItem(0)).getName()));
        final View leo = people.getAdapter().getView(0, null, people);
        assertEquals("Leo Marsh", ((TextView) leo.findViewById(android.R.id.text1)).getText().toString());
        // The second line joins the answer, the absence label, the excuse and the note, for
        // example "Not attending: Absent: Sick flu" for the parent's reply.
        assertEquals("Not attending: Absent: Sick flu", ((TextView) leo.findViewById(android.R.id.text2)).getText().toString());
        people.performItemClick(leo, 0, 0);
        final Intent repliesChat = shadowOf(replies).getNextStartedActivity();
        assertEquals("com.valrenex.gps.messaging.ChatActivity", repliesChat.getComponent().getClassName());
        assertEquals("user-player", repliesChat.getStringExtra("FragArgKeys.Chat.OtherPartyId"));
    }

    /**
     * Waits until the MVP list holds its three rows, which are the rows mvpIndicator reads.
     */
    static PickMVPActivity pickMvp(EventDetailsActivity details) throws Exception {
        shadowOf(details).clickMenuItem(R.id.action_pick_mvp);
        final PickMVPActivity pick = open(details, PickMVPActivity.class);
        final ListView players = (ListView) pick.findViewById(android.R.id.list);
        TestHost.waitFor(() -> players.getAdapter() != null && players.getAdapter().getCount() == 3);
        return pick;
    }

    static int mvpIndicator(PickMVPActivity pick) {
        final ListView players = (ListView) pick.findViewById(android.R.id.list);
        // Row 1 is the player from the parent tests; the assertion below guards that index.
        final View leo = players.getAdapter().getView(1, null, players);
        assertEquals("Leo Marsh", ((TextView) leo.findViewById(R.id.name)).getText().toString());
        // Returns the resource id the indicator's drawable was created from, so tests compare it
        // with the selected and deselected drawables.
        return shadowOf(((ImageView) leo.findViewById(R.id.mvpIndicator)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void coachPicksTheMvp() throws Exception {
        // Checks that no MVP is set, picks row 1, confirms, and then reopens the MVP screen to
        // read the saved pick.
        final EventDetailsActivity details = practice("coach@example.com", "coach123", 2);
        final PickMVPActivity pick = pickMvp(details);
        assertEquals(R.drawable.ic_mvp_deselected, mvpIndicator(pick));
        final ListView players = (ListView) pick.findViewById(android.R.id.list);
        // The position passed matches the row view, because the activity's click handling uses the
        // position to choose the player.
        players.performItemClick(players.getAdapter().getView(1, null, players), 1, 1);
        shadowOf(pick).clickMenuItem(R.id.action_done);
        TestHost.waitFor(pick::isFinishing);

        // The event now names Leo as its MVP.
        assertEquals(R.drawable.ic_mvp_selected, mvpIndicator(pickMvp(details)));
    }

    /**
     * Waits for the ratings list to hold exactly one row and returns that row after checking its
     * player name.
     */
    static View ratingRow(PlayerRatingsActivity ratings) throws Exception {
        final ListView players = (ListView) ratings.findViewById(android.R.id.list);
        TestHost.waitFor(() -> players.getAdapter() != null && players.getAdapter().getCount() == 1);
        final View leo = players.getAdapter().getView(0, null, players);
        assertEquals("Leo Marsh", ((TextView) leo.findViewById(R.id.name)).getText().toString());
        return leo;
    }

    @Test
    public void coachRatesThePlayersWithTheirAttendance() throws Exception {
        parentDeclinesForLeo();
        final EventDetailsActivity details = practice("coach@example.com", "coach123", 2);
        shadowOf(details).clickMenuItem(R.id.action_player_ratings);
        final PlayerRatingsActivity ratings = open(details, PlayerRatingsActivity.class);
        View leo = ratingRow(ratings);
        // The player starts at a rating of 5 and marked present before any change is made.
        assertEquals("5", ((TextView) leo.findViewById(R.id.rating)).getText().toString());
        assertEquals("Present", ((TextView) leo.findViewById(R.id.presenceLabel)).getText().toString());
        // Two clicks on the add button raise the rating by two, from 5 to 7, which is the value
        // read back after saving.
        leo.findViewById(R.id.addBtn).performClick();
        leo.findViewById(R.id.addBtn).performClick();
        // Attendance comes from the replies: Leo declined.
        shadowOf(ratings).clickMenuItem(R.id.action_import);
        // Saving after the import stores both the raised rating and the presence taken from the
        // replies.
        shadowOf(ratings).clickMenuItem(R.id.action_save);
        TestHost.waitFor(ratings::isFinishing);

        shadowOf(details).clickMenuItem(R.id.action_player_ratings);
        leo = ratingRow(open(details, PlayerRatingsActivity.class));
        // The reopened screen shows the saved values: 7 and "Absent", the latter because the
        // parent declined.
        assertEquals("7", ((TextView) leo.findViewById(R.id.rating)).getText().toString());
        assertEquals("Absent", ((TextView) leo.findViewById(R.id.presenceLabel)).getText().toString());
    }

    /** Opens the game stats and waits for the form the template builds. */
    static EditGameStatsActivity gameStats(EventDetailsActivity details) throws Exception {
        // Waits for an editValue field inside statsContainer, which shows that the template has
        // been turned into a form.
        shadowOf(details).clickMenuItem(R.id.action_game_stats);
        final EditGameStatsActivity stats = open(details, EditGameStatsActivity.class);
        final ViewGroup form = (ViewGroup) stats.findViewById(R.id.statsContainer);
        TestHost.waitFor(() -> form.findViewById(R.id.editValue) != null);
        return stats;
    }

    /**
     * Takes a FragmentActivity so that both the game-stats and the player-stats screens can use
     * it. The edit item switches the form into editing mode before the text is set.
     */
    static void typeGoals(android.support.v4.app.FragmentActivity stats, String goals) {
        shadowOf(stats).clickMenuItem(R.id.action_edit);
        ((EditText) stats.findViewById(R.id.editValue)).setText(goals);
    }

    @Test
    public void coachPublishesTheGameStats() throws Exception {
        // Shares the value typed into the template's goals field, then reopens the screen to check
        // the saved value.
        final EventDetailsActivity details = practice("coach@example.com", "coach123", 2);
        final EditGameStatsActivity stats = gameStats(details);
        assertEquals("Goals for", ((TextView) stats.findViewById(R.id.statsLabel)).getText().toString());
        typeGoals(stats, "3");
        shadowOf(stats).clickMenuItem(R.id.action_share);
        TestHost.waitFor(stats::isFinishing);
        // Finishing comes before the toast is read, so this is the toast from the share that just
        // completed.
        assertEquals(stats.getString(R.string.message_stats_publishing_success), ShadowToast.getTextOfLatestToast());

        // Saved and published: the value is back, and there is nothing left to publish.
        final EditGameStatsActivity again = gameStats(details);
        // displayValue shows the saved value once the screen reopens, not the edit field.
        assertEquals("3", ((TextView) again.findViewById(R.id.displayValue)).getText().toString());
        assertTrue(!shadowOf(again).getOptionsMenu().findItem(R.id.action_share).isVisible());
    }

    @Test
    public void theServerRefusesStatsForADeletedEvent() throws Exception {
        // The stats screen is opened first, and the event is deleted behind it, so the save
        // targets an event that no longer exists.
        final EventDetailsActivity details = practice("coach@example.com", "coach123", 2);
        final EditGameStatsActivity stats = gameStats(details);
        // Meanwhile the event is deleted.
        shadowOf(details).clickMenuItem(R.id.action_delete);
        // Confirms the deletion through the positive button of the dialog tagged
        // DeleteEventDialog.
        CalendarTest.clickDialogButton(details, "DeleteEventDialog", android.content.DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(details::isFinishing);

        // Takes a count of toasts shown so far, so the wait below passes only when a new toast
        // appears.
        final int toasts = ShadowToast.shownToastCount();
        typeGoals(stats, "2");
        shadowOf(stats).clickMenuItem(R.id.action_save);
        TestHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(stats.getString(R.string.message_stats_update_failure), ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open, so the typed value is not lost.
        assertTrue(!stats.isFinishing());
    }

    @Test
    public void coachEntersAPlayersStatsFromTheTemplate() throws Exception {
        final EventDetailsActivity details = practice("coach@example.com", "coach123", 2);
        PlayerStatsActivity stats = playerStats(details);
        // Done ends the edit. Idling the main looper runs any work that done posted, so that it
        // completes before save is pressed.
        typeGoals(stats, "2");
        shadowOf(stats).clickMenuItem(R.id.action_done);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(stats).clickMenuItem(R.id.action_save);
        TestHost.waitFor(stats::isFinishing);
        assertEquals(stats.getString(R.string.message_stats_update_success), ShadowToast.getTextOfLatestToast());

        // Reopens player stats from the same details to read the value saved for the player.
        stats = playerStats(details);
        assertEquals("2", ((TextView) stats.findViewById(R.id.displayValue)).getText().toString());
    }

    /** Opens the player stats and Leo's form. */
    static PlayerStatsActivity playerStats(EventDetailsActivity details) throws Exception {
        shadowOf(details).clickMenuItem(R.id.action_player_stats);
        final PlayerStatsActivity stats = open(details, PlayerStatsActivity.class);
        final ListView players = (ListView) stats.findViewById(R.id.playersList).findViewById(android.R.id.list);
        // The list holds three players; row 1 is the player whose form is opened, as the next
        // assertion checks.
        TestHost.waitFor(() -> players.getAdapter() != null && players.getAdapter().getCount() == 3);
        final View leo = players.getAdapter().getView(1, null, players);
        assertEquals("Leo Marsh", ((TextView) leo.findViewById(R.id.name)).getText().toString());
        // The form opens once the event and the organisation have named the template.
        TestHost.waitFor(() -> players.performItemClick(leo, 1, 1) && stats.findViewById(R.id.editValue) != null);
        // Returns once the form is open. The wait condition clicks the row again on each check,
        // and reads editValue only when performItemClick returns true.
        return stats;
    }

    static RescheduleTeamEventActivity reschedule(EventDetailsActivity details) throws Exception {
        shadowOf(details).clickMenuItem(R.id.action_reschedule_event);
        final RescheduleTeamEventActivity reschedule = open(details, RescheduleTeamEventActivity.class);
        // The done item becomes visible once the screen has loaded the event.
        TestHost.waitFor(() -> shadowOf(reschedule).getOptionsMenu().findItem(R.id.action_done).isVisible());
        return reschedule;
    }

    @Test
    public void coachCancelsTheEventAndOffersAnAlert() throws Exception {
        final EventDetailsActivity details = practice("coach@example.com", "coach123", 2);
        // Cancels the event: a reason is chosen, the alert box is ticked and no new time is set.
        final RescheduleTeamEventActivity reschedule = reschedule(details);
        ((RadioGroup) reschedule.findViewById(R.id.reasonChoices)).check(R.id.reason1);
        ((android.widget.CheckBox) reschedule.findViewById(R.id.sendAlertCheck)).setChecked(true);
        shadowOf(reschedule).clickMenuItem(R.id.action_done);
        // Done shows the alert offer as a fragment tagged sendAlertDialog, which may appear later,
        // so the test waits for it.
        TestHost.waitFor(() -> reschedule.getSupportFragmentManager().findFragmentByTag("sendAlertDialog") != null);
        // Declining the offer to send an alert finishes the screen.
        CalendarTest.clickDialogButton(reschedule, "sendAlertDialog", android.content.DialogInterface.BUTTON_NEGATIVE);
        // Declining the alert finishes the screen straight away, with no wait needed.
        assertTrue(reschedule.isFinishing());

        // The event is cancelled for the reason given.
        assertEquals(R.id.reason1, ((RadioGroup) reschedule(details).findViewById(R.id.reasonChoices)).getCheckedRadioButtonId());
    }

    @Test
    public void coachMovesTheEventAndAlertsTheTeamOfTheChange() throws Exception {
        // Moves the event instead of cancelling it, by ticking rescheduleCheck alongside reason 0
        // and the alert box.
        final RescheduleTeamEventActivity reschedule = reschedule(practice("coach@example.com", "coach123", 2));
        ((RadioGroup) reschedule.findViewById(R.id.reasonChoices)).check(R.id.reason0);
        ((android.widget.CheckBox) reschedule.findViewById(R.id.rescheduleCheck)).setChecked(true);
        ((android.widget.CheckBox) reschedule.findViewById(R.id.sendAlertCheck)).setChecked(true);
        shadowOf(reschedule).clickMenuItem(R.id.action_done);
        TestHost.waitFor(() -> reschedule.getSupportFragmentManager().findFragmentByTag("sendAlertDialog") != null);
        // Accepting the offer starts the alert screen for a result, and its subject extra shows
        // that the alert is about a reschedule.
        CalendarTest.clickDialogButton(reschedule, "sendAlertDialog", android.content.DialogInterface.BUTTON_POSITIVE);
        // The alert tells of a change of schedule, not of a cancellation.
        assertEquals("Change of schedule", shadowOf(reschedule).getNextStartedActivityForResult().intent
                .getStringExtra("Extras.newAlertSubject"));
    }

    @Test
    public void aTournamentPlayerShowsHisTeamsGamesOrAllGames() throws Exception {
        // The keeper account signs in at organisation row 1 and lands on the flight calendar, so
        // the generic calendar overload is used.
        final FlightCalendarActivity flights = calendar("keeper@example.com", "keeper123", 1, FlightCalendarActivity.class);
        // At first only his team's games.
        TestHost.waitFor(() -> CalendarTest.shownTitles(flights).equals(java.util.Collections.singletonList("Springfield U12 v Rivertown")));
        shadowOf(flights).clickMenuItem(R.id.action_filter);
        // Runs pending transactions so that the dialog fragment shown by the filter item can be
        // found by its tag.
        flights.getSupportFragmentManager().executePendingTransactions();
        final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ((DialogFragment) flights
                .getSupportFragmentManager().findFragmentByTag("ChooseFlightGamesDialog")).getDialog();
        final ListView choices = dialog.getListView();
        // Item 1, the player's own team's games, starts checked, which matches the single title
        // shown at first.
        assertEquals(1, choices.getCheckedItemPosition());
        // Picks item 0 and confirms it. The list then shows both games, and the titles are
        // compared in the order the calendar shows them.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> CalendarTest.shownTitles(flights).equals(
                java.util.Arrays.asList("Lakeside v Hillcrest", "Springfield U12 v Rivertown")));
    }
}
