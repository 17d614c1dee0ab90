package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.calendar.details.EventDetailsActivity;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.app.ModuleId;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Module;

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

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Signs in, picks the team (the orgCount'th row of the chooser) and opens the calendar. */
    static CalendarActivity calendar(String email, String password, int orgCount) throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        TestHost.waitFor(signIn::isFinishing);
        final SignInOrgActivity chooser = open(signIn, SignInOrgActivity.class);
        final RecyclerView orgs = (RecyclerView) chooser.findViewById(android.R.id.list);
        TestHost.waitFor(() -> orgs.getAdapter() != null && orgs.getAdapter().getItemCount() == orgCount + 2);
        orgs.measure(0, 0);
        orgs.layout(0, 0, 480, 800);
        orgs.findViewHolderForAdapterPosition(orgCount).itemView.performClick();
        TestHost.waitFor(chooser::isFinishing);
        final GpsHomeActivity home = open(chooser, GpsHomeActivity.class);
        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (ModuleId.Calendar.equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(null, i, i);
            }
        }
        return open(home, CalendarActivity.class);
    }

    /** The coach's "Team practice" details. */
    static EventDetailsActivity practice(String email, String password, int orgCount) throws Exception {
        return CalendarTest.openDetails(calendar(email, password, orgCount), "Team practice");
    }

    /** Sets up the activity that the given one started last, checking its class. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ConfirmAttendanceActivity confirmAttendance(EventDetailsActivity details) throws Exception {
        shadowOf(details).clickMenuItem(R.id.action_confirm_attendance);
        final ConfirmAttendanceActivity confirm = open(details, ConfirmAttendanceActivity.class);
        TestHost.waitFor(() -> shadowOf(confirm).getOptionsMenu().findItem(R.id.action_add).isVisible()
                || shadowOf(confirm).getOptionsMenu().findItem(R.id.action_done).isVisible());
        return confirm;
    }

    @Test
    public void parentRepliesForHisPlayerWithAnExcuse() throws Exception {
        ConfirmAttendanceActivity confirm = confirmAttendance(practice("parent@example.com", "parent123", 1));
        shadowOf(confirm).clickMenuItem(R.id.action_add);
        final ViewGroup entries = (ViewGroup) confirm.findViewById(R.id.attendanceEntries);
        assertEquals("Leo Marsh", ((TextView) entries.getChildAt(0).findViewById(R.id.instruction)).getText().toString());
        ((RadioGroup) entries.getChildAt(0).findViewById(R.id.answer)).check(R.id.notAttending);
        ((Spinner) entries.getChildAt(0).findViewById(R.id.excuse)).setSelection(1);
        ((EditText) entries.getChildAt(0).findViewById(R.id.description)).setText("flu");
        shadowOf(confirm).clickMenuItem(R.id.action_done);
        TestHost.waitFor(confirm::isFinishing);
        assertEquals(confirm.getString(R.string.info_msg_confirm_attendance), ShadowToast.getTextOfLatestToast());

        // The reply is on the event now: the screen shows it again, and nobody is left to add.
        final ConfirmAttendanceActivity again = confirmAttendance(practice("parent@example.com", "parent123", 1));
        final ViewGroup replied = (ViewGroup) again.findViewById(R.id.attendanceEntries);
        TestHost.waitFor(() -> replied.getChildCount() == 1);
        assertEquals(R.id.notAttending, ((RadioGroup) replied.getChildAt(0).findViewById(R.id.answer)).getCheckedRadioButtonId());
        assertEquals("Sick", ((Spinner) replied.getChildAt(0).findViewById(R.id.excuse)).getSelectedItem());
        assertEquals("flu", ((EditText) replied.getChildAt(0).findViewById(R.id.description)).getText().toString());
        assertTrue(!shadowOf(again).getOptionsMenu().findItem(R.id.action_add).isVisible());
    }
}
