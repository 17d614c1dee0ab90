package com.valrenex.gps.messaging;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.valrenex.gps.server.Store;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

    /** Taps the conversation with that name and opens the chat it starts. */
    private static ChatActivity openChat(ConversationsListActivity activity, int count, String name) throws Exception {
        final ListView list = conversations(activity, count);
        for (int i = 0; i < list.getChildCount(); i++) {
            final int position = i;
            TestHost.waitFor(() -> !"".equals(text(list.getChildAt(position), R.id.name))
                    && !"Unknown user".equals(text(list.getChildAt(position), R.id.name)));
            if (name.equals(text(list.getChildAt(i), R.id.name))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return start(nextStarted(activity));
            }
        }
        throw new AssertionError("no conversation " + name);
    }

    /** The chat's rows, all laid out. */
    private static RecyclerView chatList(ChatActivity chat) {
        final RecyclerView list = (RecyclerView) chat.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    /** The texts of the chat's messages, oldest first. */
    private static List<String> chatTexts(ChatActivity chat) {
        final RecyclerView list = chatList(chat);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final View text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.messageText);
            if (text != null) {
                texts.add(((TextView) text).getText().toString());
            }
        }
        return texts;
    }

    /** The row of the chat message with that text. */
    private static View chatRow(ChatActivity chat, String text) {
        final RecyclerView list = chatList(chat);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final View row = list.findViewHolderForAdapterPosition(i).itemView;
            final View textView = row.findViewById(R.id.messageText);
            if (textView != null && text.equals(((TextView) textView).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no message " + text);
    }

    private static ConversationFragment conversation(ChatActivity chat) {
        return (ConversationFragment) chat.getSupportFragmentManager().findFragmentByTag("Content");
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

    @Test
    public void chatShowsHistoryMarksReadLikesCopiesAndLoadsMore() throws Exception {
        final ConversationsListActivity list = openMessages("coach@example.com", "coach123");
        final ChatActivity team = openChat(list, 3, "Whole team");
        TestHost.waitFor(() -> chatTexts(team).equals(Arrays.asList(
                "Training moved to 6pm on Thursday.", "Thanks, coach!")));
        // Opening the chat marks Ruth's message read.
        final Store.Message thanks = server.store().messages.get("seed-msg-2");
        TestHost.waitFor(() -> thanks.status.get("user-coach").read);

        // A tap likes a received group message.
        chatRow(team, "Thanks, coach!").performClick();
        TestHost.waitFor(() -> "1 like".equals(text(chatRow(team, "Thanks, coach!"), R.id.likeStatus)));
        assertTrue(thanks.status.get("user-coach").liked);

        // A long press selects it; copy puts sender and text on the clipboard.
        TestHost.waitFor(() -> ((TextView) chatRow(team, "Thanks, coach!").findViewById(R.id.name))
                .getText().toString().equals("Ruth Marsh"));
        chatRow(team, "Thanks, coach!").performLongClick();
        conversation(team).onActionItemClicked(null, new RoboMenuItem(R.id.action_copy));
        final ClipboardManager clipboard = (ClipboardManager) team.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim().endsWith("Ruth Marsh: Thanks, coach!"));
        assertEquals("1 messages copied", ShadowToast.getTextOfLatestToast());

        // The staff and players' chat shows its newest 20 messages; load more shows the rest.
        team.finish();
        final ChatActivity drills = openChat(list, 3, "Staff and players");
        TestHost.waitFor(() -> chatTexts(drills).size() == 20);
        assertEquals("Drill 3", chatTexts(drills).get(0));
        chatList(drills).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.viewSwitcher);
        ((android.widget.ViewSwitcher) chatList(drills).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.viewSwitcher)).getChildAt(0).performClick();
        TestHost.waitFor(() -> chatTexts(drills).size() == 22);
        assertEquals("Drill 1", chatTexts(drills).get(0));
    }
}
