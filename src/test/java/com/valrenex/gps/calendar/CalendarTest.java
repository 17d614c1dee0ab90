/*
 * Robolectric end-to-end tests of the calendar screens: browsing and filtering, event details and
 * export, creating, editing, deleting, reminders and picking an event. Each test starts from
 * TestHost and signs in through openCalendar. Screens are chained by hand: the static helpers read
 * the intent a screen started from its shadow, build the next activity from that intent, and feed
 * results back with receiveResult, then idle the main looper so the resulting callbacks run.
 * TestHost.waitFor guards every check that depends on work finishing later. The helpers
 * shownTitles, shownEvent and eventsList read the list shown under android.R.id.list.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.calendar.details.EventDetailsActivity;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.gps.notification.ReminderHandlerService;
import com.valrenex.tokknox.app.ModuleId;
import com.valrenex.tokknox.calendar.AutoSavedStringsActivity;
import com.valrenex.tokknox.calendar.ChooseEventTitleActivity;
import com.valrenex.tokknox.calendar.EditReminderActivity;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.calendar.notification.ReminderAlarmService;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Session;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RobolectricTestRunner runs the Android code on the JVM, and shadowOf gives access to the state
 * that the shadow classes record.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Before
    public void setUp() throws Exception {
        // TestHost is started before each test and stopped after it in tearDown.
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Signs in as the coach, picks the team and taps the dashboard's Calendar tile. */
    static ActivityController<CalendarActivity> openCalendar() throws Exception {
        // setup() takes the activity through create, start and resume so that its views can be
        // found and clicked.
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("coach@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("coach123");
        signIn.findViewById(R.id.signInButton).performClick();
        // Waits until sign-in has finished; by then the next activity's intent has been recorded
        // on the shadow.
        TestHost.waitFor(() -> signIn.isFinishing());
        final SignInOrgActivity chooser = Robolectric.buildActivity(SignInOrgActivity.class,
                shadowOf(signIn).getNextStartedActivity()).setup().get();
        final RecyclerView orgs = (RecyclerView) chooser.findViewById(android.R.id.list);
        // The organisation list is expected to hold four entries before one of them is picked.
        TestHost.waitFor(() -> orgs.getAdapter() != null && orgs.getAdapter().getItemCount() == 4);
        // RecyclerView creates view holders only after measure and layout, so without these two
        // calls findViewHolderForAdapterPosition would find nothing to click.
        orgs.measure(0, 0);
        orgs.layout(0, 0, 480, 800);
        // The third entry is the organisation the test relies on, as the org id check below
        // confirms.
        orgs.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestHost.waitFor(() -> chooser.isFinishing());
        assertEquals("org-team", Session.getCurrent().getOrgId());

        final GpsHomeActivity home = Robolectric.buildActivity(GpsHomeActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        // Clicks each tile whose module id is Calendar; the next started activity is then expected
        // to be CalendarActivity.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (ModuleId.Calendar.equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(null, i, i);
            }
        }
        final Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the controller rather than the activity so that callers can drive the lifecycle
        // (pause, stop, restart, resume).
        return Robolectric.buildActivity(CalendarActivity.class, intent).setup();
    }

    @Test
    public void browseMonthAgendaDayAndFilterCalendars() throws Exception {
        final CalendarActivity calendar = openCalendar().get();
        // The month view selects today and lists its events from both calendars.
        TestHost.waitFor(() -> shownTitles(calendar).size() == 2);
        // shownTitles sorts its result, so this order is alphabetical, not the order on screen.
        assertEquals(Arrays.asList("Physio appointment", "Team practice"), shownTitles(calendar));

        // Hide the personal calendar.
        shadowOf(calendar).clickMenuItem(R.id.action_filter);
        // Runs the pending transaction that adds the filter dialog, so the lookup by tag below can
        // find it.
        calendar.getSupportFragmentManager().executePendingTransactions();
        final AlertDialog filter = (AlertDialog) ((DialogFragment) calendar.getSupportFragmentManager()
                .findFragmentByTag("ChooseCalendarsDialog")).getDialog();
        final ListView names = filter.getListView();
        assertEquals("Personal", names.getAdapter().getItem(1));
        // Tapping the second entry, which is asserted to be Personal, and then confirming leaves
        // only Team practice in the list.
        names.performItemClick(names.getAdapter().getView(1, null, names), 1, 1);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> shownTitles(calendar).equals(Collections.singletonList("Team practice")));

        // The agenda lists the month, still filtered.
        calendar.getSupportActionBar().setSelectedNavigationItem(1);
        TestHost.waitFor(() -> calendar.getSupportFragmentManager().findFragmentByTag("ContentFragment")
                instanceof AgendaFragment && shownTitles(calendar).equals(Collections.singletonList("Team practice")));

        // The day view draws the shown event as a block beside its two fixed views.
        calendar.getSupportActionBar().setSelectedNavigationItem(2);
        // The day pages are child fragments; any page whose schedule container holds three
        // children satisfies the wait.
        TestHost.waitFor(() -> {
            for (Fragment day : calendar.getSupportFragmentManager().findFragmentByTag("ContentFragment")
                    .getChildFragmentManager().getFragments()) {
                // Null entries in the child fragment list and pages without a view are skipped.
                if (day != null && day.getView() != null && ((ViewGroup) day.getView()
                        .findViewById(R.id.scheduleContainer)).getChildCount() == 3) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void eventDetailsShowTheEventAndExportIt() throws Exception {
        final EventDetailsActivity details = openDetails(openCalendar().get(), "Team practice");
        assertEquals("Meadow Park", ((TextView) details.findViewById(R.id.location)).getText().toString());

        // Saving to the device's calendar hands the event to its calendar app.
        final Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        // A resolver entry is registered for the insert intent so that the export has an app to
        // start; the package and class names are only test values.
        final ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "com.example.calendar";
        calendarApp.activityInfo.name = "EditEventActivity";
        shadowOf(details.getPackageManager()).addResolveInfoForIntent(insert, calendarApp);
        shadowOf(details).clickMenuItem(R.id.action_save);
        // Confirming the export dialog starts the insert intent, which the assertions then read
        // back from the shadow.
        clickDialogButton(details, "ExportEventDialog", DialogInterface.BUTTON_POSITIVE);
        final Intent exported = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, exported.getAction());
        assertEquals("Team practice", exported.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Meadow Park", exported.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void createEventWithSavedStringsColourRecurrenceAndReminder() throws Exception {
        final ActivityController<CalendarActivity> calendarCtrl = openCalendar();
        final CalendarActivity calendar = calendarCtrl.get();
        TestHost.waitFor(() -> shownTitles(calendar).size() == 2);
        shadowOf(calendar).clickMenuItem(R.id.action_add);
        final Intent newEventIntent = shadowOf(calendar).getNextStartedActivity();
        // The calendar is paused and stopped as if the new event screen covered it; it is
        // restarted later, when the result comes back.
        calendarCtrl.pause().stop();
        final GpsNewEventActivity newEvent = Robolectric.buildActivity(GpsNewEventActivity.class, newEventIntent).setup().get();

        // The title is typed on the title screen, which keeps it in its history.
        newEvent.findViewById(R.id.eventTitle).performClick();
        final ChooseEventTitleActivity titles = start(newEvent, ChooseEventTitleActivity.class);
        ((EditText) titles.findViewById(R.id.newEventTitle)).setText("Eagles friendly");
        // The title screen's result is handed back to the new event screen, whose fragment copies
        // it into the title view.
        finishWithDone(titles, newEvent);
        assertEquals("Eagles friendly", ((TextView) newEvent.findViewById(R.id.eventTitle)).getText().toString());
        // Waits for the two calendars the user may write to, so that the edit-details click finds
        // a selected calendar.
        TestHost.waitFor(() -> ((Spinner) newEvent.findViewById(R.id.calendarName)).getCount() == 2);
        newEvent.findViewById(R.id.editDetailsBtn).performClick();
        // Idling runs the transaction started by the click, so the details fragment is on screen
        // for the steps below.
        shadowOf(Looper.getMainLooper()).idle();

        // A home game asks for opponent and uniform; all three strings are typed as new saved strings.
        ((Spinner) newEvent.findViewById(R.id.eventTypes)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The location screen's intent is kept so that the same saved-strings list can be reopened
        // at the end of the test.
        final Intent locations = saveNewString(newEvent, R.id.location, "Meadow Park");
        saveNewString(newEvent, R.id.opponentText, "Eagles");
        saveNewString(newEvent, R.id.uniformText, "Blue kit");

        newEvent.findViewById(R.id.eventColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ChooseColorDialog colours = (ChooseColorDialog) newEvent.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer).getChildFragmentManager().findFragmentByTag("ChooseColorDialog");
        final GridView samples = (GridView) colours.getDialog().findViewById(R.id.samples);
        // Picks the third colour sample; the colour is checked on the created event below.
        samples.performItemClick(samples.getAdapter().getView(2, null, samples), 2, 2);
        ((AlertDialog) colours.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The recurrence picker hands back its rule.
        ((GpsNewEventDetailsFragment) newEvent.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer))
                .onRecurrenceSet("FREQ=WEEKLY;COUNT=3");

        newEvent.findViewById(R.id.addBtn).performClick();
        final EditReminderActivity reminder = start(newEvent, EditReminderActivity.class);
        ((Spinner) reminder.findViewById(R.id.presetTime)).setSelection(2);
        finishWithDone(reminder, newEvent);

        shadowOf(newEvent).clickMenuItem(R.id.action_done);
        TestHost.waitFor(() -> newEvent.isFinishing());

        // Back on the calendar, today shows the new event, an occurrence of the weekly series.
        calendarCtrl.restart();
        // The new event screen's OK result is delivered between restart and resume, as the system
        // would deliver it.
        shadowOf(calendar).receiveResult(newEventIntent, Activity.RESULT_OK, null);
        calendarCtrl.resume();
        TestHost.waitFor(() -> shownTitles(calendar).contains("Eagles friendly"));
        final EventImpl created = shownEvent(calendar, "Eagles friendly");
        assertEquals("Meadow Park", created.getLocation());
        assertEquals("Eagles", created.getExtra("X-PGN-OPPOSINGTEAM"));
        assertEquals("Blue kit", created.getExtra("X-PGN-DRESSCODE"));
        assertEquals("Home Game", created.getCategory());
        // Both sides carry an opaque alpha byte, so the comparison does not depend on the alpha
        // that was stored with the colour.
        assertEquals(0xFFC62828, created.getColor() | 0xFF000000);
        assertEquals(Collections.singletonList(Period.hours(1)), periods(created.getReminders()));
        // A parent event id is expected because the shown event is one occurrence of the weekly
        // series.
        assertNotNull(created.getParentEventId());

        // The location and the title are offered again next time.
        final AutoSavedStringsActivity savedLocations =
                Robolectric.buildActivity(AutoSavedStringsActivity.class, locations).setup().get();
        final ListView savedList = (ListView) savedLocations.findViewById(android.R.id.list);
        TestHost.waitFor(() -> savedList.getAdapter() != null && savedList.getAdapter().getCount() == 1);
        assertEquals("Meadow Park", ((TextView) savedList.getAdapter().getView(0, null, savedList)
                .findViewById(R.id.textPrimary)).getText().toString());
        calendarCtrl.pause().stop();
        final GpsNewEventActivity again = Robolectric.buildActivity(GpsNewEventActivity.class, newEventIntent).setup().get();
        again.findViewById(R.id.eventTitle).performClick();
        final ChooseEventTitleActivity history = start(again, ChooseEventTitleActivity.class);
        // The newest title is expected at position 0 of the history.
        assertEquals("Eagles friendly", ((ListView) history.findViewById(R.id.titlesList)).getAdapter().getItem(0));
    }

    @Test
    public void editEventFromItsDetails() throws Exception {
        final ActivityController<CalendarActivity> calendarCtrl = openCalendar();
        final EventDetailsActivity details = openDetails(calendarCtrl.get(), "Team practice");
        details.findViewById(R.id.editBtn).performClick();
        final com.valrenex.gps.calendar.update.UpdateEventActivity edit =
                start(details, com.valrenex.gps.calendar.update.UpdateEventActivity.class);
        // Child 1 of the view switcher is the form; the wait also checks that the loaded title is
        // already filled in.
        TestHost.waitFor(() -> ((ViewSwitcher) edit.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1
                && "Team practice".equals(((TextView) edit.findViewById(R.id.title)).getText().toString()));
        ((EditText) edit.findViewById(R.id.title)).setText("Team practice (indoor)");
        ((EditText) edit.findViewById(R.id.location)).setText("Sports hall");
        ((EditText) edit.findViewById(R.id.subLocation)).setText("Court 2");
        ((CompoundButton) edit.findViewById(R.id.sendAlert)).setChecked(false);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        TestHost.waitFor(() -> edit.isFinishing());
        // The edit screen's result is passed back to the details screen, which then shows the
        // stored event again.
        returnResult(edit, details);

        // The details show the event as stored now, and tell the calendar it changed.
        TestHost.waitFor(() -> "Team practice (indoor)".equals(((TextView) details.findViewById(R.id.eventTitle)).getText().toString()));
        assertEquals("Sports hall\nCourt 2", ((TextView) details.findViewById(R.id.location)).getText().toString());
        // Result code 1 is what the details screen is expected to report to the calendar after a
        // change.
        assertEquals(1, shadowOf(details).getResultCode());
    }

    @Test
    public void editEventOnTheOldForm() throws Exception {
        final CalendarActivity calendar = openCalendar().get();
        TestHost.waitFor(() -> shownTitles(calendar).contains("Team practice"));
        // Without a configured details screen the calendar opens ViewEventDetailsActivity, whose edit
        // button opens the old form.
        final ViewEventDetailsActivity details = Robolectric.buildActivity(ViewEventDetailsActivity.class,
                new Intent(calendar, ViewEventDetailsActivity.class)
                        .putExtra("FragArgKeys.EventId", shownEvent(calendar, "Team practice").getId())).setup().get();
        TestHost.waitFor(() -> details.findViewById(R.id.editBtn).isEnabled());
        details.findViewById(R.id.editBtn).performClick();
        final UpdateEventActivity edit = start(details, UpdateEventActivity.class);
        TestHost.waitFor(() -> ((ViewSwitcher) edit.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1);
        ((EditText) edit.findViewById(R.id.eventTitle)).setText("Team practice (late)");
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // A team event offers to alert the team; the coach declines.
        TestHost.waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("sendAlertDialog") != null);
        // The negative button declines the team alert, and the edit screen is then expected to
        // finish.
        clickDialogButton(edit, "sendAlertDialog", DialogInterface.BUTTON_NEGATIVE);
        TestHost.waitFor(() -> edit.isFinishing());
        // Delivers the edit screen's result to the request the details screen made.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Until the event is loaded again, there is none to edit.
        assertFalse(details.findViewById(R.id.editBtn).isEnabled());
        final TextView title = (TextView) details.findViewById(R.id.eventTitle);
        // contentEquals compares the CharSequence from the view with the String, so the wait ends
        // once the title has changed.
        TestHost.waitFor(() -> !"Team practice".contentEquals(title.getText()));
        assertEquals("Team practice (late)", title.getText().toString());
    }

    @Test
    public void deletedEventIsGoneFromTheMonthView() throws Exception {
        final ActivityController<CalendarActivity> calendarCtrl = openCalendar();
        final CalendarActivity calendar = calendarCtrl.get();
        final EventDetailsActivity details = openDetails(calendar, "Team practice");
        calendarCtrl.pause().stop();
        shadowOf(details).clickMenuItem(R.id.action_delete);
        clickDialogButton(details, "DeleteEventDialog", DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> details.isFinishing());
        // Result code 2 is what the details screen reports after a deletion; the same code is then
        // delivered to the calendar.
        assertEquals(2, shadowOf(details).getResultCode());

        calendarCtrl.restart();
        shadowOf(calendar).receiveResult(details.getIntent(), 2, null);
        calendarCtrl.resume();
        TestHost.waitFor(() -> shownTitles(calendar).equals(Collections.singletonList("Physio appointment")));
        // Only month pages that have events for today loaded are checked; getEventsOnDate can
        // return null for the others.
        for (Fragment month : calendar.getSupportFragmentManager().findFragmentByTag("ContentFragment")
                .getChildFragmentManager().getFragments()) {
            if (month instanceof MonthViewFragment && ((MonthViewFragment) month).getEventsOnDate(new DateTime()) != null) {
                assertEquals(Collections.singletonList("Physio appointment"),
                        titles(((MonthViewFragment) month).getEventsOnDate(new DateTime())));
            }
        }
    }

    @Test
    public void eventTheServerRefusesStaysOnTheScreen() throws Exception {
        final CalendarActivity calendar = openCalendar().get();
        shadowOf(calendar).clickMenuItem(R.id.action_add);
        final GpsNewEventActivity newEvent = Robolectric.buildActivity(GpsNewEventActivity.class,
                shadowOf(calendar).getNextStartedActivity()).setup().get();
        newEvent.findViewById(R.id.eventTitle).performClick();
        final ChooseEventTitleActivity titles = start(newEvent, ChooseEventTitleActivity.class);
        ((EditText) titles.findViewById(R.id.newEventTitle)).setText("Kit check");
        finishWithDone(titles, newEvent);
        TestHost.waitFor(() -> ((Spinner) newEvent.findViewById(R.id.calendarName)).getCount() == 2);
        newEvent.findViewById(R.id.editDetailsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A yearly repetition, which has no end the form keeps in step, stays when the end moves.
        ((GpsNewEventDetailsFragment) newEvent.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer))
                .onRecurrenceSet("FREQ=YEARLY");
        // The end is put on the day before the start; the form only warns.
        newEvent.findViewById(R.id.endDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment) newEvent
                .getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getChildFragmentManager().findFragmentByTag("DatePikcerDialog");
        final DateTime yesterday = new DateTime().minusDays(1);
        // Joda months run from 1 to 12, and the picker takes a 0-based month, hence the minus one:
        // March (3) is passed as 2.
        picker.onDayOfMonthSelected(yesterday.getYear(), yesterday.getMonthOfYear() - 1, yesterday.getDayOfMonth());
        picker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An end before the start only shows the warning; saving is still attempted below.
        assertEquals(View.VISIBLE, newEvent.findViewById(R.id.endTimeWarning).getVisibility());

        shadowOf(newEvent).clickMenuItem(R.id.action_done);
        // The server's refusal ends in the toast, and the screen stays open with the entered data.
        TestHost.waitFor(() -> "Could not create the event".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(newEvent.isFinishing());
    }

    @Test
    public void reminderAlarmEndsInANotificationThatOpensTheEvent() throws Exception {
        final CalendarActivity calendar = openCalendar().get();
        final EventDetailsActivity details = openDetails(calendar, "Team practice");
        // The event's start time, from which the expected alarm time is derived below.
        final long start = shownEvent(calendar, "Team practice").getStartTime().getTimeInMillis();
        details.findViewById(R.id.editBtn).performClick();
        final com.valrenex.gps.calendar.update.UpdateEventActivity edit =
                start(details, com.valrenex.gps.calendar.update.UpdateEventActivity.class);
        TestHost.waitFor(() -> ((ViewSwitcher) edit.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1);
        edit.findViewById(R.id.addReminder).performClick();
        final EditReminderActivity reminder = start(edit, EditReminderActivity.class);
        ((Spinner) reminder.findViewById(R.id.presetTime)).setSelection(1);
        finishWithDone(reminder, edit);
        ((CompoundButton) edit.findViewById(R.id.sendAlert)).setChecked(false);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        TestHost.waitFor(() -> edit.isFinishing());

        // The alarm goes off: receiver, alarm service, reminder broadcast, receiver, handler service.
        final Application app = RuntimeEnvironment.getApplication();
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm that the saved edit scheduled, as recorded by the shadow AlarmManager.
        final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The trigger is the start minus five minutes; a start at 10:00 gives 9:55.
        assertEquals(new DateTime(start).minusMinutes(5).getMillis(), alarm.triggerAtTime);
        // Sending the alarm's PendingIntent starts the chain that the two runNextService calls
        // follow.
        alarm.operation.send();
        runNextService(app, ReminderAlarmService.class);
        runNextService(app, ReminderHandlerService.class);

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor(() -> shadowOf(notifications).size() == 1);
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Team practice in 5 minutes", shadowOf(notification).getContentText().toString());
        // The saved intent is the one wrapped in the notification's content PendingIntent.
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EventDetailsActivity.class.getName(), open.getComponent().getClassName());
        final EventDetailsActivity opened = Robolectric.buildActivity(EventDetailsActivity.class, open).setup().get();
        TestHost.waitFor(() -> "Team practice".equals(((TextView) opened.findViewById(R.id.eventTitle)).getText().toString()));
    }

    /** The edit screen is recreated, as on rotation, after a reminder was added, and keeps it once. */
    @Test
    public void anAddedReminderSurvivesRecreatingTheEditScreen() throws Exception {
        final ActivityController<com.valrenex.gps.calendar.update.UpdateEventActivity> editCtrl = editPractice();
        editCtrl.get().findViewById(R.id.addReminder).performClick();
        final EditReminderActivity reminder = start(editCtrl.get(), EditReminderActivity.class);
        ((Spinner) reminder.findViewById(R.id.presetTime)).setSelection(1);
        finishWithDone(reminder, editCtrl.get());

        // recreate destroys and rebuilds the activity, as a configuration change would.
        editCtrl.recreate();
        TestHost.waitFor(() -> ((ViewSwitcher) editCtrl.get().findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1);
        // Exactly one five-minute reminder after recreation, so the added reminder is neither lost
        // nor doubled.
        assertEquals(Collections.singletonList(Period.minutes(5)), periods(editCtrl.get().getReminders()));
    }

    /** The edit screen is recreated, as on rotation, while its update is on the way, and still gets its answer. */
    @Test
    public void anUpdateSentBeforeRecreatingTheEditScreenEndsItsProgress() throws Exception {
        final ActivityController<com.valrenex.gps.calendar.update.UpdateEventActivity> editCtrl = editPractice();
        ((EditText) editCtrl.get().findViewById(R.id.title)).setText("Team practice (indoor)");
        ((CompoundButton) editCtrl.get().findViewById(R.id.sendAlert)).setChecked(false);
        shadowOf(editCtrl.get()).clickMenuItem(R.id.action_done);
        // Recreated right after Done, while the update is still under way.
        editCtrl.recreate();
        // The answer still reaches the new instance: its toast appears and no progress dialog is
        // left behind.
        TestHost.waitFor(() -> editCtrl.get().getString(R.string.info_msg_update_event).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(editCtrl.get().getSupportFragmentManager().findFragmentByTag("ProgressDialog"));
    }

    /** Leaving the edit screen for another app and coming back keeps what was typed. */
    @Test
    public void editsSurviveSwitchingAwayFromTheEditScreen() throws Exception {
        final ActivityController<com.valrenex.gps.calendar.update.UpdateEventActivity> editCtrl = editPractice();
        final EditText title = (EditText) editCtrl.get().findViewById(R.id.title);
        title.setText("Team practice (indoor)");
        // A one-element array, so the anonymous observer can change the count.
        final int[] calendarsShown = {0};
        ((Spinner) editCtrl.get().findViewById(R.id.calendarName)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                calendarsShown[0]++;
            }
        });
        // Pauses and stops the screen, then restarts and resumes it, as if the user had left for
        // another app and come back.
        editCtrl.pause().stop();
        editCtrl.restart();
        editCtrl.resume();
        // The calendars are shown again on the way back; the typed title stays.
        TestHost.waitFor(() -> calendarsShown[0] > 0);
        assertEquals("Team practice (indoor)", title.getText().toString());
    }

    /** Opens the edit screen of "Team practice" from its details. */
    static ActivityController<com.valrenex.gps.calendar.update.UpdateEventActivity> editPractice() throws Exception {
        final EventDetailsActivity details = openDetails(openCalendar().get(), "Team practice");
        details.findViewById(R.id.editBtn).performClick();
        final ActivityController<com.valrenex.gps.calendar.update.UpdateEventActivity> editCtrl = Robolectric.buildActivity(
                com.valrenex.gps.calendar.update.UpdateEventActivity.class,
                shadowOf(details).peekNextStartedActivityForResult().intent).setup();
        TestHost.waitFor(() -> ((ViewSwitcher) editCtrl.get().findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1);
        return editCtrl;
    }

    @Test
    public void pickAnEventForAnAlert() throws Exception {
        // Called only to sign in; the calendar activity itself is not used.
        openCalendar();
        // What the alert composer starts for its result.
        final AllEventsListActivity pick = Robolectric.buildActivity(AllEventsListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllEventsListActivity.class)).setup().get();
        TestHost.waitFor(() -> shownTitles(pick).size() == 2);
        final ListView list = eventsList(pick);
        // Items that are not EventImpl are skipped by the instanceof check before their summary is
        // read.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof EventImpl
                    && "Team practice".equals(((EventImpl) list.getItemAtPosition(i)).getSummary())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        final Intent result = shadowOf(pick).getResultIntent();
        assertEquals("evt-practice", result.getStringExtra("FragArgKeys.EventId"));
        // The result carries the event as iCalendar text, which must include the event's SUMMARY
        // line.
        assertTrue(result.getStringExtra("FragArgKeys.iCalMsg").contains("SUMMARY:Team practice"));
    }

    /** Starts the service the app asked for, as the system would (the spice services are already bound). */
    static void runNextService(Application app, Class<? extends Service> cls) throws Exception {
        // A one-element holder, so the lambda passed to waitFor can store the intent it finds.
        final Intent[] found = new Intent[1];
        TestHost.waitFor(() -> {
            // Takes started services one by one until one of the requested class appears; services
            // of other classes taken on the way are dropped.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // Creates the service and calls onStartCommand with flags 0 and start id 1, as the system
        // would.
        Robolectric.buildService(cls, found[0]).create().startCommand(0, 1);
    }

    static List<String> titles(List<EventImpl> events) {
        final List<String> titles = new ArrayList<>();
        for (EventImpl e : events) {
            titles.add(e.getSummary());
        }
        return titles;
    }

    /** Starts the activity the screen asked for with startActivityForResult. */
    static <T extends Activity> T start(Activity from, Class<T> cls) {
        // peek does not take the request, so returnResult can take it later with
        // getNextStartedActivityForResult.
        final Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps Done on the screen and hands its result back to the screen that started it. */
    static void finishWithDone(Activity screen, Activity caller) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_done);
        TestHost.waitFor(() -> screen.isFinishing());
        returnResult(screen, caller);
    }

    static void returnResult(Activity screen, Activity caller) {
        // getNext takes the recorded request, so it is not matched again by a later call.
        final ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Idles the main looper so the caller's result handling, and whatever it posts, runs
        // before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button, types a new value on the saved-strings screen and confirms it; returns that screen's intent. */
    static Intent saveNewString(FragmentActivity caller, int buttonId, String value) throws Exception {
        caller.findViewById(buttonId).performClick();
        final AutoSavedStringsActivity strings = start(caller, AutoSavedStringsActivity.class);
        final EditText newValue = (EditText) strings.findViewById(R.id.newValue);
        newValue.setText(value);
        // The Done editor action submits the typed value, which finishes the saved-strings screen.
        newValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestHost.waitFor(() -> strings.isFinishing());
        returnResult(strings, caller);
        // The caller's button is expected to show the chosen value once the result is handled.
        assertEquals(value, ((TextView) caller.findViewById(buttonId)).getText().toString());
        // Returns the saved-strings screen's intent so that a test can reopen the same list later.
        return strings.getIntent();
    }

    static EventImpl shownEvent(Activity activity, String title) {
        final ListView list = eventsList(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((EventImpl) list.getAdapter().getItem(i)).getSummary())) {
                return (EventImpl) list.getAdapter().getItem(i);
            }
        }
        // Returns null when no listed event has that title.
        return null;
    }

    static List<Period> periods(List<Reminder> reminders) {
        final List<Period> result = new ArrayList<>();
        for (Reminder r : reminders) {
            result.add(r.getTime());
        }
        return result;
    }

    /** Taps the event in the calendar's list and opens the details screen it starts. */
    static EventDetailsActivity openDetails(CalendarActivity calendar, String title) throws Exception {
        // Waits until the title is listed before the list is searched for it.
        TestHost.waitFor(() -> shownTitles(calendar).contains(title));
        final ListView list = eventsList(calendar);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((EventImpl) list.getAdapter().getItem(i)).getSummary())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The tap is expected to start EventDetailsActivity; getNext takes that intent from the
        // shadow.
        final Intent intent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), intent.getComponent().getClassName());
        final EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        // Returns only after the details screen shows the event's title.
        TestHost.waitFor(() -> title.equals(((TextView) details.findViewById(R.id.eventTitle)).getText().toString()));
        return details;
    }

    static void clickDialogButton(FragmentActivity activity, String tag, int button) {
        // Runs pending transactions first, so the dialog fragment can be found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog())
                .getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles the visible events list shows. */
    static List<String> shownTitles(Activity activity) {
        final List<String> titles = new ArrayList<>();
        final ListView list = eventsList(activity);
        // Returns an empty list when there is no list or adapter yet, so waits on it simply keep
        // waiting.
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                final Object item = list.getAdapter().getItem(i);
                if (item instanceof EventImpl) {
                    titles.add(((EventImpl) item).getSummary());
                }
            }
        }
        // Sorted so that assertions do not depend on the order in which the list shows its events.
        Collections.sort(titles);
        return titles;
    }

    static ListView eventsList(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }
}
