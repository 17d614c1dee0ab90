package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    // ---------------------------------------------------------------------------------------------
    // Steps

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        assertNotNull("nothing was started", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Signs in, picks the team and opens the dashboard's Messages tile: the conversation list. */
    private static ConversationsListActivity openMessages(String email, String password) throws Exception {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        TestHost.waitFor(() -> signIn.isFinishing());
        final SignInOrgActivity chooser = start(nextStarted(signIn));

        final RecyclerView orgs = (RecyclerView) chooser.findViewById(android.R.id.list);
        TestHost.waitFor(() -> orgs.getAdapter() != null && orgs.getAdapter().getItemCount() == 4);
        orgs.measure(0, 0);
        orgs.layout(0, 0, 480, 800);
        orgs.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestHost.waitFor(() -> chooser.isFinishing());
        final GpsHomeActivity home = start(nextStarted(chooser));

        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("com.valrenex.gps.messages".equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(null, i, i);
                return start(nextStarted(home));
            }
        }
        throw new AssertionError("no Messages tile");
    }

    /** The conversation rows once the list has loaded the given number of them. */
    private static ListView conversations(ConversationsListActivity activity, int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        TestHost.waitFor(() -> list.getAdapter().getCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Jobs

    @Test
    public void conversationListShowsThreadsWithUnreadCountsAndOpensTheChat() throws Exception {
        final ConversationsListActivity activity = openMessages("coach@example.com", "coach123");
        final ListView list = conversations(activity, 3);

        // Newest first: Leo's private question, the team's thread, the staff and players' drills.
        TestHost.waitFor(() -> "Leo Marsh".equals(text(list.getChildAt(0), R.id.name)));
        final View leo = list.getChildAt(0);
        assertEquals("Can I miss Thursday practice?", text(leo, R.id.script));
        assertEquals("1", text(leo, R.id.unreadMsgCount));
        TestHost.waitFor(() -> "Whole team".equals(text(list.getChildAt(1), R.id.name)));
        assertEquals("Thanks, coach!", text(list.getChildAt(1), R.id.script));
        assertEquals("1", text(list.getChildAt(1), R.id.unreadMsgCount));
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.unreadMsgCount).getVisibility());

        list.performItemClick(leo, 0, 0);
        final Intent chat = nextStarted(activity);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("user-player", chat.getStringExtra("FragArgKeys.Chat.OtherPartyId"));
        assertEquals("Leo Marsh", chat.getStringExtra("FragArgKeys.Chat.Name"));
    }
}
