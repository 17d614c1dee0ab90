/*
 * Robolectric tests for the messaging module, run end to end against a StandInServer: sign in,
 * pick a team, open the Messages tile, then act on conversation lists, chats, polls, message info,
 * attachments and pushed messages. Helpers under Steps act as a user or as the system would, for
 * example by starting the activity an intent names, laying out lists so rows exist, or completing
 * downloads and starting services. Every activity is built through open, which records its
 * controller in the shared opened list; tearDown stops those controllers newest first and drains
 * the main looper before the server stops. Assertions read both views and the server's store, so
 * each flow is checked from screen to server.
 */
package com.valrenex.gps.messaging;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.valrenex.firsttouch.messaging.chat.widget.ReceivedChatMessageViewHolder;
import com.valrenex.firsttouch.messaging.chat.widget.ReceivedPollMessageViewHolder;
import com.valrenex.firsttouch.messaging.chat.widget.SendingChatMessageViewHolder;
import com.valrenex.firsttouch.messaging.media.AttachmentCatalogActivity;
import com.valrenex.firsttouch.messaging.messageinfo.MessageInfoActivity;
import com.valrenex.firsttouch.messaging.messageinfo.likedby.MessageLikedByInfoFragment;
import com.valrenex.firsttouch.messaging.messageinfo.readby.MessageReadByInfoFragment;
import com.valrenex.tokknox.google.notification.BroadcastService;
import com.valrenex.tokknox.messaging.IntentBuilder;
import com.valrenex.tokknox.notification.NewMessageHandlerService;
import com.valrenex.firsttouch.messaging.chat.widget.SentPollMessageViewHolder;
import com.valrenex.firsttouch.messaging.chat.widget.SentChatMessageViewHolder;
import com.valrenex.tokknox.media.RecordVideoActivity;
import com.valrenex.tokknox.media.RecordVideoFragment;
import com.valrenex.tokknox.media.RecordVoiceActivity;
import com.valrenex.tokknox.messaging.ui.AddAttachmentDialog;
import com.valrenex.tokknox.messaging.ui.MessageComposer;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.OutputStream;
import java.nio.file.Files;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.util.Pair;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.design.widget.TextInputLayout;
import android.widget.ImageView;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.gps.server.Store;
import com.valrenex.tokknox.login.SignInActivity;
import com.valrenex.tokknox.login.SignInOrgActivity;
import com.valrenex.tokknox.users.model.Module;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Replaced in every setUp, so each test reads its own server's store.
     */
    private StandInServer server;

    /** The screens a test opened; they stop when it ends, so no request answers into the next test. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        // Walks backwards so the most recently opened screen is paused, stopped and destroyed
        // first, before the screens below it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished and destroyed by the app itself
            }
        }
        opened.clear();
        // Runs whatever is still queued on the main looper now, while the server is up, so no
        // pending callback runs into the next test.
        shadowOf(Looper.getMainLooper()).idle();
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
        // The intent must name a component, because the class to build is loaded from the
        // component's class name.
        assertNotNull("nothing was started", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return open(Robolectric.buildActivity(cls, intent));
    }

    private static <T extends Activity> T open(ActivityController<T> controller) {
        // Recorded before setup, so tearDown also stops a screen whose creation threw partway
        // through.
        opened.add(controller);
        return controller.setup().get();
    }

    /** Signs in, picks the team and opens the dashboard's Messages tile: the conversation list. */
    private static ConversationsListActivity openMessages(String email, String password) throws Exception {
        final SignInActivity signIn = open(Robolectric.buildActivity(SignInActivity.class));
        ((EditText) signIn.findViewById(R.id.email)).setText(email);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        TestHost.waitFor(() -> signIn.isFinishing());
        final SignInOrgActivity chooser = start(nextStarted(signIn));

        final RecyclerView orgs = (RecyclerView) chooser.findViewById(android.R.id.list);
        // Waits for exactly four organisations, then picks position 2; the measure and layout give
        // the RecyclerView children, without which findViewHolderForAdapterPosition returns null.
        TestHost.waitFor(() -> orgs.getAdapter() != null && orgs.getAdapter().getItemCount() == 4);
        orgs.measure(0, 0);
        orgs.layout(0, 0, 480, 800);
        orgs.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestHost.waitFor(() -> chooser.isFinishing());
        final GpsHomeActivity home = start(nextStarted(chooser));

        TestHost.waitFor(() -> home.findViewById(R.id.grid) != null);
        final GridView grid = (GridView) home.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Looks the tile up by module id rather than by position, so the order of the
            // dashboard's grid does not matter.
            if ("com.valrenex.gps.messages".equals(((Module) grid.getAdapter().getItem(i)).getId())) {
                grid.performItemClick(null, i, i);
                return start(nextStarted(home));
            }
        }
        throw new AssertionError("no Messages tile");
    }

    /** The conversation list once it has loaded the given number of rows. */
    private static ListView conversations(ConversationsListActivity activity, int count) throws Exception {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Waits until the adapter holds exactly count rows; a list that loads more rows than
        // expected never matches and the wait ends without a match.
        TestHost.waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    /** The row at the position, as the list shows it now. */
    private static View row(ListView list, int position) {
        // Measuring and laying out at 480x800 creates the child views; getChildAt then finds the
        // row only while the list is scrolled to the top, so a child index equals the adapter
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the conversation with that name and opens the chat it starts. */
    private static ChatActivity openChat(ConversationsListActivity activity, int count, String name) throws Exception {
        final ListView list = conversations(activity, count);
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final int position = i;
            // Names show once the user or group is loaded.
            TestHost.waitFor(() -> !"".equals(text(row(list, position), R.id.name))
                    && !text(row(list, position), R.id.name).startsWith("Unknown"));
            // Names seen before the match are kept only for the failure message.
            names.add(text(row(list, i), R.id.name));
            if (name.equals(names.get(i))) {
                list.performItemClick(row(list, i), i, i);
                return start(nextStarted(activity));
            }
        }
        throw new AssertionError("no conversation " + name + " in " + names);
    }

    /** The chat's rows, all laid out. */
    private static RecyclerView chatList(ChatActivity chat) {
        final RecyclerView list = (RecyclerView) chat.findViewById(android.R.id.list);
        // A 20000 pixel tall layout gives every row a view holder, so the helpers can read any
        // adapter position without scrolling.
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
            // Rows without a messageText view are skipped, so the returned list holds message
            // texts only.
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
            // Returns the first row whose text matches, so duplicate texts always resolve to the
            // oldest one.
            if (textView != null && text.equals(((TextView) textView).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no message " + text);
    }

    /** Picks the source in the composer's add attachment dialog; returns what it starts. */
    private static Intent addAttachment(ChatActivity chat, int source) throws Exception {
        // The composer keys each attachment by the second it is added in: one at a time, as a user.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        // Sleeps to the start of the next second: at 12.300 s it waits 700 ms.
        shadowOf(chat).clickMenuItem(R.id.action_add_attachment);
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, source, source);
        // Resets the dialog shadow so the next call waits for a new dialog instead of finding this
        // one.
        ShadowDialog.reset();
        return nextStarted(chat);
    }

    /**
     * The system's media store, as far as a camera intent needs it: a file given to the camera is
     * taken into the store, and the camera writes the file of the store's uri.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The position in this list is the number at the end of each uri call returns, so file can
         * map a uri back to its file.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            files.add(new File(arg));
            final Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
            return out;
        }

        File file(Uri uri) {
            // Parses the uri's last segment back into the list index; a uri that call did not
            // issue fails here.
            return files.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** A small PNG, as a camera or the gallery would hold it. */
    private static File writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 64x48 bitmap filled with one colour, compressed losslessly.
        final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** What the microphone records: an MP4 of 40 AAC frames (5 s at 8 kHz, mono). */
    private static void writeRecording(File file) throws Exception {
        final ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < 40; i++) {
            // Each frame is a 7 byte header plus 16 bytes of payload, so every frame is 23 bytes
            // long and the header carries that total.
            final int length = 7 + 16;
            // ADTS header: sync word, MPEG-4, no CRC, AAC LC, 8 kHz, 1 channel, frame length.
            adts.write(new byte[] { (byte) 0xFF, (byte) 0xF1, (byte) (0x40 | (11 << 2)), (byte) (0x40 | (length >> 11)),
                    (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC });
            // The payload is all zero bytes.
            adts.write(new byte[16]);
        }
        final Movie movie = new Movie();
        // AACTrackImpl parses the ADTS stream, and DefaultMp4Builder wraps the track in an MP4
        // container written straight to the file's channel.
        movie.addTrack(new AACTrackImpl(new ByteArrayInputStream(adts.toByteArray())));
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).getBox(out.getChannel());
        }
    }

    /** Types the text into the composer and taps send. */
    private static void compose(Activity chat, String text) {
        final View composer = chat.findViewById(R.id.newMessageView);
        ((EditText) composer.findViewById(R.id.messageText)).setText(text);
        composer.findViewById(R.id.send_button).performClick();
    }

    private static ConversationFragment conversation(ChatActivity chat) {
        // The chat activity holds its conversation under the fragment tag Content; the tests call
        // its action mode handler directly.
        return (ConversationFragment) chat.getSupportFragmentManager().findFragmentByTag("Content");
    }

    // ---------------------------------------------------------------------------------------------
    // Tests

    @Test
    public void conversationListShowsThreadsWithUnreadCountsAndOpensTheChat() throws Exception {
        final ConversationsListActivity activity = openMessages("coach@example.com", "coach123");
        final ListView list = conversations(activity, 4);

        // Newest first: Leo's private question, the team's thread, the drills, the families' photos.
        TestHost.waitFor(() -> "Leo Marsh".equals(text(row(list, 0), R.id.name))
                && "1".equals(text(row(list, 0), R.id.unreadMsgCount)));
        final View leo = row(list, 0);
        assertEquals("Can I miss Thursday practice?", text(leo, R.id.script));
        TestHost.waitFor(() -> "Whole team".equals(text(row(list, 1), R.id.name)));
        assertEquals("Thanks, coach!", text(row(list, 1), R.id.script));
        assertEquals("1", text(row(list, 1), R.id.unreadMsgCount));
        // A conversation without unread messages hides its count as INVISIBLE.
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.unreadMsgCount).getVisibility());

        list.performItemClick(leo, 0, 0);
        // Only the started intent is checked here; no chat activity is built from it.
        final Intent chat = nextStarted(activity);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("user-player", chat.getStringExtra("FragArgKeys.Chat.OtherPartyId"));
        assertEquals("Leo Marsh", chat.getStringExtra("FragArgKeys.Chat.Name"));
    }

    @Test
    public void chatShowsHistoryMarksReadLikesCopiesAndLoadsMore() throws Exception {
        final ConversationsListActivity list = openMessages("coach@example.com", "coach123");
        final ChatActivity team = openChat(list, 4, "Whole team");
        TestHost.waitFor(() -> chatTexts(team).equals(Arrays.asList(
                "Training moved to 6pm on Thursday.", "Thanks, coach!")));
        // Opening the chat marks Ruth's message read.
        final Store.Message thanks = server.store().messages.get("seed-msg-2");
        // The read flag is read from the store's status of the message for the coach, so the wait
        // proves the server got the read mark.
        TestHost.waitFor(() -> thanks.status.get("user-coach").read);

        // A tap likes a received group message.
        chatRow(team, "Thanks, coach!").performClick();
        // The like count is read from the freshly laid out row, and the store's liked flag
        // confirms the server side.
        TestHost.waitFor(() -> "1 like".equals(text(chatRow(team, "Thanks, coach!"), R.id.likeStatus)));
        assertTrue(thanks.status.get("user-coach").liked);

        // A long press selects it; copy puts sender and text on the clipboard.
        TestHost.waitFor(() -> ((TextView) chatRow(team, "Thanks, coach!").findViewById(R.id.name))
                .getText().toString().equals("Ruth Marsh"));
        chatRow(team, "Thanks, coach!").performLongClick();
        // Calls the action mode handler directly with a null mode and a RoboMenuItem for copy,
        // instead of tapping the action bar.
        conversation(team).onActionItemClicked(null, new RoboMenuItem(R.id.action_copy));
        final ClipboardManager clipboard = (ClipboardManager) team.getSystemService(Context.CLIPBOARD_SERVICE);
        // Trimmed and compared by suffix, so any text in front of the sender's name and message
        // does not matter.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim().endsWith("Ruth Marsh: Thanks, coach!"));
        assertEquals("1 messages copied", ShadowToast.getTextOfLatestToast());

        // The staff and players' chat shows its newest 20 messages; load more shows the rest.
        team.finish();
        final ChatActivity drills = openChat(list, 4, "Staff and players");
        TestHost.waitFor(() -> chatTexts(drills).size() == 20);
        // With 20 of 22 messages shown, the oldest visible is the third; after load more the first
        // becomes visible.
        assertEquals("Drill 3", chatTexts(drills).get(0));
        // The load more button heads the chat.
        ((ViewSwitcher) chatList(drills).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.viewSwitcher)).getChildAt(0).performClick();
        TestHost.waitFor(() -> chatTexts(drills).size() == 22);
        assertEquals("Drill 1", chatTexts(drills).get(0));
    }

    /** Starts a new chat from the list with the members picked in the contact list. */
    private static NewChatActivity newChat(ConversationsListActivity list, String membersJson) throws Exception {
        shadowOf(list).clickMenuItem(R.id.action_new_chat);
        final NewChatActivity newChat = start(nextStarted(list));
        newChat.findViewById(R.id.addMemberBtn).performClick();
        // The contact list (com.valrenex.gps.contacts.GpsContactListActivity) is the contacts
        // module's screen; until it exists nothing opens, and its answer is handed over here.
        final Intent picker = nextStarted(newChat);
        // The members arrive as a JSON array of objects with userId, firstName and lastName, under
        // the extra the new chat screen reads.
        final Intent picked = new Intent().putExtra("FragArgKeys.ContactListSelectedContacts", membersJson);
        if (picker != null) {
            shadowOf(newChat).receiveResult(picker, Activity.RESULT_OK, picked);
        } else {
            shadowOf(newChat).callOnActivityResult(NewChatActivity.ACTIVITY_REQ_ADD_MEMBER, Activity.RESULT_OK, picked);
        }
        return newChat;
    }

    @Test
    public void newChatWithSeveralMembersMakesAGroupAndWithOneAUserChat() throws Exception {
        final ConversationsListActivity list = openMessages("coach@example.com", "coach123");
        conversations(list, 4);

        // Two members and a subject: a new group, and the chat with it opens.
        final NewChatActivity group = newChat(list, "[{\"userId\":\"user-player\",\"firstName\":\"Leo\",\"lastName\":\"Marsh\"},"
                + "{\"userId\":\"user-parent\",\"firstName\":\"Ruth\",\"lastName\":\"Marsh\"}]");
        assertEquals("Leo Marsh, Ruth Marsh", ((TextView) group.findViewById(R.id.toText)).getText().toString());
        ((EditText) group.findViewById(R.id.subjectText)).setText("Carpool");
        compose(group, "Who drives on Saturday?");
        TestHost.waitFor(() -> group.isFinishing());
        // The new chat screen's result goes back to the list, and the list then starts the chat
        // read below.
        shadowOf(list).receiveResult(group.getIntent(), shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
        final ChatActivity groupChat = start(nextStarted(list));
        final Store.Group carpool = server.store().groups.values().stream()
                .filter(g -> "Carpool".equals(g.displayName)).findFirst().get();
        // Compared as sets because member order does not matter; the creator belongs to the group
        // too.
        assertEquals(new HashSet<>(Arrays.asList("user-coach", "user-player", "user-parent")), new HashSet<>(carpool.userIds));
        assertEquals(carpool.groupId, groupChat.getIntent().getStringExtra("FragArgKeys.Chat.OtherPartyId"));
        assertEquals("Carpool", groupChat.getSupportActionBar().getTitle());
        TestHost.waitFor(() -> chatTexts(groupChat).equals(Arrays.asList("Who drives on Saturday?")));

        // One member and no subject: a message to that user.
        final NewChatActivity single = newChat(list, "[{\"userId\":\"user-parent\",\"firstName\":\"Ruth\",\"lastName\":\"Marsh\"}]");
        compose(single, "Can you bring the oranges?");
        TestHost.waitFor(() -> single.isFinishing());
        shadowOf(list).receiveResult(single.getIntent(), shadowOf(single).getResultCode(), shadowOf(single).getResultIntent());
        final ChatActivity userChat = start(nextStarted(list));
        assertEquals("user-parent", userChat.getIntent().getStringExtra("FragArgKeys.Chat.OtherPartyId"));
        assertEquals("Ruth Marsh", userChat.getSupportActionBar().getTitle());
        TestHost.waitFor(() -> chatTexts(userChat).equals(Arrays.asList("Can you bring the oranges?")));
        // Exactly one stored message goes to that user, so the send made no duplicate.
        assertEquals(1, server.store().messages.values().stream().filter(m -> "user-parent".equals(m.receiverUid)).count());
    }

    /** The view holder of the chat's last message. */
    private static RecyclerView.ViewHolder lastMessage(ChatActivity chat) {
        final RecyclerView list = chatList(chat);
        // Reads the position two before the item count as the last message, so the adapter is
        // taken to hold one more item after it.
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2);
    }

    /** Clicks the item, then the positive button, of the dialog the chat shows. */
    private static void answerDialog(int item) throws Exception {
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A negative item skips the list and only confirms, as the end and delete dialogs need.
        if (item >= 0) {
            dialog.getListView().performItemClick(null, item, item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reset so the next answerDialog waits for a new dialog instead of finding this one still
        // open.
        ShadowDialog.reset();
    }

    @Test
    public void pollIsCreatedVotedEndedAndDeleted() throws Exception {
        final ChatActivity chat = openChat(openMessages("coach@example.com", "coach123"), 4, "Whole team");
        TestHost.waitFor(() -> chatTexts(chat).size() == 2);

        shadowOf(chat).clickMenuItem(R.id.action_create_poll);
        // The intent is kept so the editor's result can be handed back against it later.
        final Intent create = nextStarted(chat);
        final CreatePollActivity editor = start(create);
        ((TextInputLayout) editor.findViewById(R.id.questionLayout)).getEditText().setText("Where do we eat after the final?");
        ((TextInputLayout) editor.findViewById(R.id.optionContainer1).findViewById(R.id.optionLayout)).getEditText().setText("Pizza");
        ((TextInputLayout) editor.findViewById(R.id.optionContainer2).findViewById(R.id.optionLayout)).getEditText().setText("Burgers");
        // Option 1 gets a picture from the gallery.
        editor.findViewById(R.id.optionContainer1).findViewById(R.id.preview).performClick();
        final File pizza = writeImage(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pizza.png"));
        // The gallery's answer is a file uri of a real PNG, so the editor can read and prepare it.
        shadowOf(editor).receiveResult(nextStarted(editor), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pizza)));
        // The option shows its picture once it is prepared.
        final ImageView preview = (ImageView) editor.findViewById(R.id.optionContainer1).findViewById(R.id.preview);
        // Waits until the preview no longer uses the placeholder drawable resource.
        TestHost.waitFor(() -> shadowOf(preview.getDrawable()).getCreatedFromResId() != R.drawable.create_poll_option_attachment);
        shadowOf(editor).clickMenuItem(R.id.action_done);
        TestHost.waitFor(() -> editor.isFinishing());
        shadowOf(chat).receiveResult(create, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestHost.waitFor(() -> lastMessage(chat) instanceof SentPollMessageViewHolder);

        final Store.Message poll = server.store().messages.values().stream()
                .filter(m -> m.info != null && "user-coach".equals(m.senderUid)).findFirst().get();
        assertEquals("Where do we eat after the final?", poll.info.getAsJsonObject("poll").get("question").getAsString());
        assertEquals(3, poll.messageParts.size()); // the text for older apps, the picture's thumbnail and image

        // Vote for pizza.
        ((SentPollMessageViewHolder) lastMessage(chat)).voteButton.performClick();
        answerDialog(0);
        // Votes are read from the store's poll JSON: option 0 must list the coach among
        // votedUsers.
        TestHost.waitFor(() -> String.valueOf(poll.info.getAsJsonObject("poll").getAsJsonArray("options").get(0)
                .getAsJsonObject().getAsJsonArray("votedUsers")).contains("user-coach"));

        // End it.
        TestHost.waitFor(() -> ((SentPollMessageViewHolder) lastMessage(chat)).endPollButton.getVisibility() == View.VISIBLE);
        ((SentPollMessageViewHolder) lastMessage(chat)).endPollButton.performClick();
        answerDialog(-1);
        TestHost.waitFor(() -> poll.info.getAsJsonObject("poll").get("closed").getAsBoolean());
        // Waits for the button to hide as well as for the store, so the delete below taps a holder
        // that already shows the closed poll.
        TestHost.waitFor(() -> ((SentPollMessageViewHolder) lastMessage(chat)).endPollButton.getVisibility() != View.VISIBLE);

        // Delete it.
        ((SentPollMessageViewHolder) lastMessage(chat)).deletePollButton.performClick();
        answerDialog(-1);
        // The poll must be gone from the store and its holder replaced in the chat.
        TestHost.waitFor(() -> !server.store().messages.containsKey(poll.messageId));
        TestHost.waitFor(() -> !(lastMessage(chat) instanceof SentPollMessageViewHolder));
    }

    /** The names listed on a page of the message info. */
    private static List<String> infoNames(MessageInfoActivity info, Class<?> page) {
        final List<String> names = new ArrayList<>();
        // getFragments may return null, so an empty list stands in and the loop runs zero times.
        for (Fragment f : info.getSupportFragmentManager().getFragments() != null
                ? info.getSupportFragmentManager().getFragments() : Collections.<Fragment>emptyList()) {
            if (page.isInstance(f) && f.getView() != null) {
                final RecyclerView list = (RecyclerView) f.getView().findViewById(android.R.id.list);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                // Only laid out children are read; a list taller than 800 pixels would report only
                // the rows that fit.
                for (int i = 0; i < list.getChildCount(); i++) {
                    final View name = list.getChildAt(i).findViewById(R.id.name);
                    if (name != null) {
                        names.add(((TextView) name).getText().toString());
                    }
                }
            }
        }
        // Sorted so the comparison does not depend on row order.
        Collections.sort(names);
        return names;
    }

    @Test
    public void messageInfoShowsWhoReadAndLikedAMessageAlsoByItsLink() throws Exception {
        final ChatActivity chat = openChat(openMessages("coach@example.com", "coach123"), 4, "Whole team");
        TestHost.waitFor(() -> chatTexts(chat).size() == 2);
        chatRow(chat, "Training moved to 6pm on Thursday.").performLongClick();
        conversation(chat).onActionItemClicked(null, new RoboMenuItem(R.id.action_message_info));
        final MessageInfoActivity info = start(nextStarted(chat));
        TestHost.waitFor(() -> infoNames(info, MessageReadByInfoFragment.class).equals(Arrays.asList("Leo Marsh", "Ruth Marsh"))
                && infoNames(info, MessageLikedByInfoFragment.class).equals(Arrays.asList("Leo Marsh")));

        // firsttouch://com.valrenex.gps/message/<id>/info opens the same screen, which loads the message.
        final Intent link = new IntentBuilder(chat).createMessageInfoIntent("seed-msg-1");
        // Resolving through the package manager checks that the link really maps to
        // MessageInfoActivity, not only that the builder names it.
        final ResolveInfo target = chat.getPackageManager().resolveActivity(link, 0);
        assertEquals(MessageInfoActivity.class.getName(), target.activityInfo.name);
        // The linked screen starts with just the message id, so it fetches the message itself
        // before listing who read it.
        final MessageInfoActivity linked = open(Robolectric.buildActivity(MessageInfoActivity.class, link));
        TestHost.waitFor(() -> infoNames(linked, MessageReadByInfoFragment.class).equals(Arrays.asList("Leo Marsh", "Ruth Marsh")));
    }

    /**
     * What the system's download manager does with the app's requests: it fetches each one with
     * its headers into its destination and says it is complete.
     */
    private static void downloadManagerCompletes(Context context) throws Exception {
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = -1;
        try (Cursor queued = manager.query(new DownloadManager.Query())) {
            // Keeps the id of the last row the query returns, taken as the newest request; with no
            // rows it stays -1.
            while (queued.moveToNext()) {
                id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
            }
        }
        final ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // Copies the request's headers onto the connection, so the session cookie the app attached
        // reaches the server.
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        final File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream()) {
            // Files.copy without options throws if the destination already exists, so each test
            // must download to a fresh path.
            Files.copy(in, destination.toPath());
        }
        // The status is set before the broadcast, so the app sees success when it queries the id
        // from the broadcast.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void attachmentsAreDownloadedAndOpenedListedAndPollImagesShown() throws Exception {
        // The device has an app that views files.
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        // Registers a viewer for ACTION_VIEW of any file type, so the app finds a handler for the
        // downloaded file and starts it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        final IntentFilter viewable = new IntentFilter(Intent.ACTION_VIEW);
        viewable.addCategory(Intent.CATEGORY_DEFAULT);
        viewable.addDataScheme("file");
        viewable.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, viewable);

        final ChatActivity chat = openChat(openMessages("coach@example.com", "coach123"), 4, "Staff and families");
        TestHost.waitFor(() -> chatTexts(chat).contains("Photos from the tournament"));
        // Position 1 holds the message with the pictures; its first preview is tapped.
        final ReceivedChatMessageViewHolder photos = (ReceivedChatMessageViewHolder) chatList(chat).findViewHolderForAdapterPosition(1);

        // A tap on a picture downloads it, with the session's cookie, and opens it.
        photos.previews[0].performClick();
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());
        downloadManagerCompletes(chat);
        // The view intent only starts after the simulated download completes, so the wait follows
        // downloadManagerCompletes.
        TestHost.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        final Intent view = nextStarted(chat);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        final File photo = new File(view.getData().getPath());
        // The file lands in a GPS folder under the server's file name, and its bytes match the
        // store exactly.
        assertEquals("GPS/seed-photo.png", photo.getParentFile().getName() + "/" + photo.getName());
        assertArrayEquals(server.store().files.get("seed-photo.png"), Files.readAllBytes(photo.toPath()));

        // View all lists the five pictures; the downloaded one opens at once.
        assertEquals(View.VISIBLE, photos.viewAllButton.getVisibility());
        photos.viewAllButton.performClick();
        final AttachmentCatalogActivity catalog = start(nextStarted(chat));
        final GridView grid = (GridView) catalog.findViewById(android.R.id.list);
        assertEquals(5, grid.getAdapter().getCount());
        // Position 4 is the already downloaded picture, so it opens straight away with no new
        // download.
        grid.performItemClick(null, 4, 4);
        assertEquals(Uri.fromFile(photo), nextStarted(catalog).getData());

        // A poll option's picture shows in the image viewer.
        final ReceivedPollMessageViewHolder poll = (ReceivedPollMessageViewHolder) chatList(chat).findViewHolderForAdapterPosition(2);
        poll.optionLayouts[0].performClick();
        final Intent show = nextStarted(chat);
        assertEquals("seed-photo-thumb.png", show.getStringExtra("Extras.preview"));
        // Kept so assertSame can prove the image screen showed no new snackbar.
        final Snackbar shown = SnackbarManager.getCurrentSnackbar();
        final DisplayImageAttachmentActivity image = start(show);
        // The progress view turns INVISIBLE once loading ends; the drawable check then confirms
        // the image loaded.
        TestHost.waitFor(() -> image.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
        assertNotNull(((ImageView) image.findViewById(R.id.image)).getDrawable());
        assertSame("no error shown", shown, SnackbarManager.getCurrentSnackbar());
    }

    /** A form POST to the stand-in from another phone; returns the answer and keeps its cookie. */
    private static String post(String api, String cookie[], String form) throws Exception {
        // Writing the body and then reading a header sends the request; cookie is a one element
        // array that carries the session between calls.
        final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + api).openConnection();
        c.setDoOutput(true);
        if (cookie[0] != null) {
            c.setRequestProperty("Cookie", cookie[0]);
        }
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        if (c.getHeaderField("Set-Cookie") != null) {
            // Keeps only the cookie's name=value, the part before the first semicolon, to send
            // back as the Cookie header.
            cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        try (InputStream in = c.getInputStream()) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** Runs the service once the app has started it, as the system would. */
    private static void runStartedService(Class<? extends Service> service) throws Exception {
        final Intent[] started = new Intent[1];
        TestHost.waitFor(() -> {
            // Drains every started service in one pass, keeping the last one of the wanted class;
            // others are dropped, so each wait handles one hand off.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        // The service is built with the started intent and its command runs with flags 0 and start
        // id 1.
        Robolectric.buildService(service, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void aPushedMessageIsFetchedBroadcastAndNotified() throws Exception {
        final ConversationsListActivity list = openMessages("coach@example.com", "coach123");
        conversations(list, 4);
        // The coach's first registered device, the one the push is checked against.
        final Store.Device phone = server.store().users.get("user-coach").devices.values().iterator().next();

        // Leo writes to the coach from his phone; the server pushes it to the coach's device.
        final String[] leo = new String[1];
        // Signs in, chooses the team and sends, each call reusing the session cookie the first one
        // set.
        post("login", leo, "email=player%40example.com&password=player123");
        post("signInToOrg", leo, "orgId=org-team");
        post("sendMessageToUser", leo, "receiverUid=user-coach&messageText=Running+late&finalRequest=1");
        // The newest push in the store is the one this send produced.
        final Store.Push push = server.store().pushes.get(server.store().pushes.size() - 1);
        assertEquals(phone.deviceId, push.deviceId);

        // GCM hands the push to the app.
        final Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.valrenex.gps");
        // Every push data pair becomes an extra, the form in which the app's GCM receiver reads
        // it.
        push.data.forEach(gcm::putExtra);
        RuntimeEnvironment.getApplication().sendBroadcast(gcm);
        // Waits for the app to start the broadcast service and runs it; it in turn leads to the
        // handler service run next.
        runStartedService(BroadcastService.class);
        // The message is fetched and broadcast; the notification receiver starts its service.
        runStartedService(NewMessageHandlerService.class);

        final NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor(() -> shadowOf(notifications).getNotification(NewMessageHandlerService.NOTIFICATION_ID) != null);
        final Notification notification = shadowOf(notifications).getNotification(NewMessageHandlerService.NOTIFICATION_ID);
        assertEquals("Leo Marsh", shadowOf(notification).getContentTitle().toString());
        assertEquals("Running late", shadowOf(notification).getContentText().toString());
        // The notification's tap target is the conversation list.
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationsListActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        final ChatActivity chat = openChat(openMessages("coach@example.com", "coach123"), 4, "Leo Marsh");
        TestHost.waitFor(() -> chatTexts(chat).size() == 1);
        final int stored = server.store().messages.size();

        // Whitespace only text counts as empty: neither the chat nor the store gains a message.
        compose(chat, "   ");
        TestHost.waitFor(() -> true);
        assertEquals(1, chatTexts(chat).size());
        assertEquals(stored, server.store().messages.size());
    }

    @Test
    public void aFailedSendKeepsTheMessageAsSendingAndSaysSo() throws Exception {
        final ChatActivity chat = openChat(openMessages("coach@example.com", "coach123"), 4, "Leo Marsh");
        TestHost.waitFor(() -> chatTexts(chat).size() == 1);
        // Leo has left the team meanwhile: the server refuses messages to him.
        server.store().org("org-team").members.removeIf(m -> "user-player".equals(m.userId));
        final int stored = server.store().messages.size();

        compose(chat, "See you Thursday?");
        // The text shows in the chat at once, before the send is answered.
        TestHost.waitFor(() -> chatTexts(chat).contains("See you Thursday?"));
        // RoboSpice tries a request four times, 2.5 s apart, before it reports the failure.
        Thread.sleep(7000);
        TestHost.waitFor(() -> "The message could not be sent".equals(ShadowToast.getTextOfLatestToast()));
        // The message stays at adapter position 2 with a sending holder, and the store gained
        // nothing.
        assertTrue(chatList(chat).findViewHolderForAdapterPosition(2) instanceof SendingChatMessageViewHolder);
        assertEquals(stored, server.store().messages.size());
    }

    @Test
    public void composerSendsTextWithPhotoGalleryImageVoiceAndVideo() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // A camera must be reported for the photo and video sources to work; the MIME mappings let
        // the app look up types by file extension.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Registering under MediaStore.AUTHORITY routes the app's call into MediaStoreProvider,
        // which issues the uri the camera intent carries.
        final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        final ChatActivity chat = openChat(openMessages("coach@example.com", "coach123"), 4, "Leo Marsh");
        TestHost.waitFor(() -> chatTexts(chat).size() == 1);
        final MessageComposer composer = (MessageComposer) chat.findViewById(R.id.newMessageView);
        final LinearLayout attachments = (LinearLayout) composer.findViewById(R.id.type_bar_medias_layout);

        // Photo: the camera app writes the picture to the file it is given.
        final Intent camera = addAttachment(chat, AddAttachmentDialog.OnSourceSelectedListener.SOURCE_PHOTO);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the picture into the file behind the EXTRA_OUTPUT uri, as a camera app would; the
        // result intent stays empty.
        writeImage(media.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // Gallery: an image and a video of the user's; the video is removed again, and stays.
        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File goal = writeImage(new File(pictures, "goal.png"));
        shadowOf(chat).receiveResult(addAttachment(chat, AddAttachmentDialog.OnSourceSelectedListener.SOURCE_GALLERY),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(goal)));
        final File match = new File(pictures, "match.mp4");
        // The video bytes are zeros; its duration, type and size come from the metadata registered
        // for its path.
        Files.write(match.toPath(), new byte[2048]);
        ShadowMediaMetadataRetriever.addMetadata(match.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addMetadata(match.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(match.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(match.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        shadowOf(chat).receiveResult(addAttachment(chat, AddAttachmentDialog.OnSourceSelectedListener.SOURCE_GALLERY),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(match)));
        // Waits for three attachments with the third, the video, switched to child 1, then deletes
        // it; the file stays on disk.
        TestHost.waitFor(() -> attachments.getChildCount() == 3 && ((ViewSwitcher) attachments.getChildAt(2)).getDisplayedChild() == 1);
        attachments.getChildAt(2).findViewById(R.id.deleteBtn).performClick();
        assertTrue(match.exists());

        // Voice: record, stop and take it.
        final Intent voice = addAttachment(chat, AddAttachmentDialog.OnSourceSelectedListener.SOURCE_VOICE);
        final RecordVoiceActivity recorder = start(voice);
        recorder.findViewById(R.id.recordBtn).performClick();
        // The tap on record creates the recording file in the temporary directory; writeRecording
        // fills the first match before recording stops.
        final File[] recordings = CacheDirectoryUtils.getTemporaryFilesDirectory(app).listFiles((dir, name) -> name.endsWith(".mp4"));
        writeRecording(recordings[0]);
        recorder.findViewById(R.id.recordBtn).performClick();
        shadowOf(recorder).clickMenuItem(R.id.action_done);
        shadowOf(chat).receiveResult(voice, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        // Video: the camera opens, records, and the recording is accepted.
        final Intent video = addAttachment(chat, AddAttachmentDialog.OnSourceSelectedListener.SOURCE_VIDEO);
        final RecordVideoActivity camcorder = start(video);
        TestHost.waitFor(() -> camcorder.findViewById(R.id.recordingPanel).getVisibility() == View.VISIBLE);
        camcorder.findViewById(R.id.recordBtn).performClick();
        // The output path is read from the recording fragment's arguments, and that file is filled
        // and described before recording stops.
        final String clip = camcorder.getSupportFragmentManager().findFragmentByTag("recordVideo").getArguments()
                .getString(RecordVideoFragment.ARGS_KEY_OUTPUT_FILE);
        Files.write(new File(clip).toPath(), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        camcorder.findViewById(R.id.recordBtn).performClick();
        camcorder.findViewById(R.id.acceptBtn).performClick();
        shadowOf(chat).receiveResult(video, shadowOf(camcorder).getResultCode(), shadowOf(camcorder).getResultIntent());

        // Once every attachment is ready, the text goes with them.
        final Button send = (Button) composer.findViewById(R.id.send_button);
        ((EditText) composer.findViewById(R.id.messageText)).setText("Highlights from Saturday");
        // Four attachments remain: the photo, the gallery image, the voice recording and the
        // video. Send only enables once all are ready.
        TestHost.waitFor(() -> attachments.getChildCount() == 4 && send.isEnabled());
        send.performClick();
        TestHost.waitFor(() -> chatTexts(chat).contains("Highlights from Saturday")
                && chatList(chat).findViewHolderForAdapterPosition(2) instanceof SentChatMessageViewHolder);

        final Store.Message sent = server.store().messages.values().stream()
                .filter(m -> "user-player".equals(m.receiverUid) && "user-coach".equals(m.senderUid)).findFirst().get();
        final List<String> types = new ArrayList<>();
        sent.messageParts.forEach(part -> types.add(part.getAsJsonObject().get("messageType").getAsString()));
        // Each picture sends a thumbnail and an image part, then the audio and video parts follow
        // and the text comes last.
        assertEquals(Arrays.asList("thumbnail", "image", "thumbnail", "image", "audio", "video", "text"), types);
        assertTrue(sent.finalRequest);
        // Six stored files start with the message id: two thumbnails, two images, the audio and
        // the video.
        assertEquals(6, server.store().files.keySet().stream().filter(f -> f.startsWith(sent.messageId)).count());
    }
}
