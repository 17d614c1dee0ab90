/*
 * Shows one conversation in a RecyclerView and acts as the passive view for an injected
 * ChatPresenter. Clicks from the adapter, the contextual action mode and the poll dialogs go to
 * the presenter, which calls back through the ChatView methods to change rows, selection state,
 * dialogs, progress and navigation. Rows live in a SortedList that holds a Header, the messages
 * and a Footer, and every change to it is batched and then flushed to the adapter with
 * dispatchLastEvent. Adapter row numbers count the header, so message indexes from the presenter
 * are shifted up by LIST_HEADER_COUNT and row numbers going to the presenter are shifted down.
 * Lifecycle events are passed on to the presenter and message source when they implement
 * ActivityLifeCycleListener, and dialog listeners are attached in onStart and cleared in onStop.
 */
package com.valrenex.gps.messaging;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.SortedList;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.inject.Inject;
import com.valrenex.firsttouch.messaging.chat.ChatPresenter;
import com.valrenex.firsttouch.messaging.chat.ChatView;
import com.valrenex.firsttouch.messaging.chat.MessageAction;
import com.valrenex.firsttouch.messaging.chat.SelectionActions;
import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ChatListItem;
import com.valrenex.firsttouch.messaging.chat.viewmodel.Footer;
import com.valrenex.firsttouch.messaging.chat.viewmodel.Header;
import com.valrenex.firsttouch.messaging.chat.widget.ChatListAdapter;
import com.valrenex.firsttouch.messaging.media.AttachmentCatalogActivity;
import com.valrenex.firsttouch.messaging.media.MessageAttachment;
import com.valrenex.firsttouch.messaging.messageinfo.MessageInfoActivity;
import com.valrenex.gps.library.R;
import com.valrenex.gps.messaging.ui.DeletePollDialogFragment;
import com.valrenex.gps.messaging.ui.EndPollDialogFragment;
import com.valrenex.gps.messaging.ui.VoteDialogFragment;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesSource;
import com.valrenex.tokknox.messaging.model.OutBox;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.widget.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ConversationFragment extends RoboFragment
        implements VoteDialogFragment.Listener,
        AlertDialogFragment.OnClickListener, ChatView, ActionMode.Callback, ChatListAdapter.Listener {

    //-----------------------------------------------------------------------------------------------------------------

    public static ConversationFragment newInstance(@NonNull String otherPartyId, boolean isGroup) {
        // Values travel as fragment arguments so they survive re-creation of the fragment;
        // onCreate reads these same keys and throws if the ID is absent.
        Bundle args = new Bundle();
        args.putString("FragArgKeys.Chat.OtherPartyId", otherPartyId);
        args.putBoolean("FragArgKeys.Chat.IsGroup", isGroup);

        ConversationFragment frag = new ConversationFragment();
        frag.setArguments(args);

        return frag;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------------------------------------------

    private static final String DIALOG_TAG_VOTE = "VoteDialog";
    /**
     * Both the end-poll and delete-poll confirmations are shown under this tag, so onClick tells
     * them apart by their title resource.
     */
    private static final String DIALOG_TAG_ALERT = "AlertDialog";
    /**
     * Rows that come before the first message: the single Header. It converts between presenter
     * message indexes and adapter rows, e.g. message 0 is row 1.
     */
    private static final int LIST_HEADER_COUNT = 1;

    //-----------------------------------------------------------------------------------------------------------------
    // Injected
    //-----------------------------------------------------------------------------------------------------------------

    @Inject private ChatPresenter presenter;
    @Inject private MessagesSource msgSource;

    //-----------------------------------------------------------------------------------------------------------------
    // Fields
    //-----------------------------------------------------------------------------------------------------------------

    private String otherPartyId;
    private boolean isGroup;

    /**
     * Non-null only while the selection action mode is active; onDestroyActionMode sets it back to
     * null so the next enableMessageSelection(true) can start a new mode.
     */
    private ActionMode contextualAction;
    /**
     * Holds SortedList changes until dispatchLastEvent is called, so each add, update or remove in
     * this class is followed by a flush.
     */
    private SortedList.BatchedCallback<ChatListItem> itemListCallback;
    /**
     * Backs the adapter; showLoadMoreButton relies on the Header sorting to index 0.
     */
    private SortedList<ChatListItem> viewMessages;
    private ChatListAdapter viewMessagesAdapter;
    private PauseOnScrollListener pauseOnScrollListener;

    //-----------------------------------------------------------------------------------------------------------------
    // Getters
    //-----------------------------------------------------------------------------------------------------------------

    @NonNull
    public String getOtherPartyId() {
        // Non-null once onCreate has run, because onCreate throws when the argument is missing.
        return otherPartyId;
    }

    public boolean isOtherPartyAGroup() {
        return isGroup;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Activity Lifecycle
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();

        // The presenter is started before the message source; onStop stops them in the reverse
        // order.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStart();
        }

        if (msgSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) msgSource).onStart();
        }

        // Reattaches this fragment as listener to any vote or alert dialog still held by the child
        // fragment manager under its tag, such as one restored after re-creation.
        VoteDialogFragment voteDialog = (VoteDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_TAG_VOTE);

        if (voteDialog != null) {
            voteDialog.setListener(this);
        }

        AlertDialogFragment alertDialog = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_TAG_ALERT);

        if (alertDialog != null) {
            alertDialog.setListener(this);
        }
    }

    @Override
    public void onStop() {
        // Listeners are cleared first so dialog callbacks cannot reach this fragment while it is
        // stopped; super.onStop runs last.
        VoteDialogFragment voteDialog = (VoteDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_TAG_VOTE);

        if (voteDialog != null) {
            voteDialog.setListener(null);
        }

        AlertDialogFragment alertDialog = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(DIALOG_TAG_ALERT);

        if (alertDialog != null) {
            alertDialog.setListener(null);
        }

        if (msgSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) msgSource).onStop();
        }

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onStop();
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (msgSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) msgSource).onSaveInstanceState(outState);
        }

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onSaveInstanceState(outState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments otherPartyId stays null and the check below throws.
        Bundle args = getArguments();

        if (args != null) {
            otherPartyId = args.getString("FragArgKeys.Chat.OtherPartyId");
            isGroup = args.getBoolean("FragArgKeys.Chat.IsGroup", false);
        }

        if (otherPartyId == null) {
            throw new IllegalArgumentException("Missing ID of other party in fragment arguments");
        }

        // Forwards sorted list changes to the adapter; header sorts first, footer last, messages by time.
        itemListCallback = new SortedList.BatchedCallback<>(new SortedList.Callback<ChatListItem>() {

            @Override
            public void onInserted(int position, int count) {
                viewMessagesAdapter.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                viewMessagesAdapter.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                viewMessagesAdapter.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                viewMessagesAdapter.notifyItemRangeChanged(position, count);
            }

            @Override
            public int compare(ChatListItem first, ChatListItem second) {
                if (first instanceof BaseMessage && second instanceof BaseMessage) {
                    return ((BaseMessage) first).getTime().compareTo(((BaseMessage) second).getTime());
                } else if (first instanceof Header || second instanceof Footer) {
                    return -1;
                } else if (second instanceof Header || first instanceof Footer) {
                    return 1;
                } else {
                    // Neither item is a header or footer and they are not both messages.
                    return 0;
                }
            }

            @Override
            public boolean areItemsTheSame(ChatListItem item1, ChatListItem item2) {
                // Messages are matched by ID, so adding a message that compares equal and has the
                // same ID replaces the row instead of inserting a duplicate; other items match by
                // class alone.
                if (item1 instanceof BaseMessage && item2 instanceof BaseMessage) {
                    return StringUtils.equals(((BaseMessage) item1).getId(), ((BaseMessage) item2).getId());
                } else {
                    return item1.getClass().equals(item2.getClass());
                }
            }

            @Override
            public boolean areContentsTheSame(ChatListItem oldItem, ChatListItem newItem) {
                // Header and Footer always count as unchanged, so re-adding them raises no change
                // event; showLoadMoreButton notifies the adapter itself for that reason.
                if (oldItem instanceof BaseMessage && newItem instanceof BaseMessage) {
                    return oldItem.equals(newItem);
                } else {
                    return oldItem.getClass().equals(newItem.getClass());
                }
            }
        });

        viewMessages = new SortedList<>(ChatListItem.class, itemListCallback);
        viewMessagesAdapter = new ChatListAdapter(viewMessages);
        viewMessagesAdapter.setListener(this);
        // Header and Footer are added once here, before any messages, and are never removed by
        // setMessages since it only removes BaseMessage rows.
        viewMessages.add(new Header());
        viewMessages.add(new Footer());
        itemListCallback.dispatchLastEvent(); // Flush batched change notifications to the adapter
        // Pauses image loading from the shared thumbnail loader while the list scrolls.
        pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), true, false);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Fragment Lifecycle
    //-----------------------------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain a RecyclerView with id android.R.id.list, which onViewCreated
        // looks up and casts.
        return inflater.inflate(R.layout.fragment_conversation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter and message source get their onCreate here, with the saved state, once the
        // view exists.
        if (msgSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) msgSource).onCreate(savedInstanceState);
        }

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) presenter).onCreate(savedInstanceState);
        }

        // The view is attached before the chat settings; an outbox is supplied only when the host
        // activity implements OutBox.
        presenter.setView(this);
        presenter.setIsGroupChat(isGroup);
        presenter.setOtherPartyId(otherPartyId);

        if (getActivity() instanceof OutBox) {
            presenter.setOutBox((OutBox) getActivity());
        }

        LinearLayoutManager layoutMgr = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // Stacking from the end keeps the latest messages, which sort last, against the bottom of
        // the list.
        layoutMgr.setStackFromEnd(true); // No we DIDN'T accidentally set reverse layout to TRUE!

        RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);

        list.setLayoutManager(layoutMgr);
        list.setAdapter(viewMessagesAdapter);
        list.addOnScrollListener(pauseOnScrollListener);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Listener Implementations
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // Both confirmation dialogs share one tag, so the title resource picks the dialog and the
        // matching cast; only the positive button acts, and any other button is ignored.
        int titleResId = fragment.getTitleResId();

        if (R.string.dialog_end_poll_title == titleResId) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                presenter.onEndPoll(this, ((EndPollDialogFragment) fragment).getMessageId());
            }
        } else if (R.string.dialog_delete_poll_title == titleResId) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                presenter.onDeletePoll(this, ((DeletePollDialogFragment) fragment).getMessageId());
            }
        }
    }

    @Override
    public void onVote(@NonNull VoteDialogFragment fragment, @NonNull String messageId, boolean[] selections) {
        presenter.onVote(this, messageId, selections);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // ChatView Implementations
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void enableMessageSelection(boolean value) {
        // Requires an AppCompatActivity host. Calling finish() leads to onDestroyActionMode, which
        // clears the field and notifies the presenter.
        if (value && contextualAction == null) {
            contextualAction = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        } else if (!value && contextualAction != null) {
            contextualAction.finish();
        }
    }

    @Override
    public void setMessageSelected(int position, boolean selected) {
        // Shifts the presenter's message index past the header and redraws that row.
        viewMessagesAdapter.notifyItemChanged(position + LIST_HEADER_COUNT);
    }

    @Override
    public void updateSelectionActions(@NonNull SelectionActions actions) {
        // invalidate() makes the framework call onPrepareActionMode, which reads the current
        // actions back from the presenter.
        if (contextualAction != null) {
            contextualAction.invalidate();
        }
    }

    @Override
    public void updateSelectedCountText(@NonNull String text) {
        if (contextualAction != null) {
            contextualAction.setTitle(text);
        }
    }

    @Override
    public void displayMessageCopyStatus(@NonNull String status) {
        Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessageInfo(@NonNull Message message) {
        startActivity(new Intent(getActivity(), MessageInfoActivity.class)
                .putExtra("Extras.message", message));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_contextual_message_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // When the presenter returns no actions, both menu items are hidden.
        SelectionActions actions = presenter.getSelectionActions();

        if (actions != null) {
            menu.findItem(R.id.action_copy).setVisible(actions.isAvailable(MessageAction.COPY));
            menu.findItem(R.id.action_message_info).setVisible(actions.isAvailable(MessageAction.SHOW_INFO));
        } else {
            menu.findItem(R.id.action_copy).setVisible(false);
            menu.findItem(R.id.action_message_info).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Unknown item IDs return false so the framework can handle them.
        boolean handled = true;
        int itemId = item.getItemId();

        if (R.id.action_copy == itemId) {
            presenter.onMessageAction(this, MessageAction.COPY);
        } else if (R.id.action_message_info == itemId) {
            presenter.onMessageAction(this, MessageAction.SHOW_INFO);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, by the user or through enableMessageSelection(false); every
        // row is redrawn and the presenter is told to cancel the selection.
        contextualAction = null;
        viewMessagesAdapter.notifyDataSetChanged();
        presenter.onCancelSelection(this);
    }

    @Override
    public void setMessages(@NonNull List<BaseMessage> messages) {
        // Reconciles the list with the given messages: each one is added (replacing a row with the
        // same ID and time), then messages whose IDs are absent are removed, so an empty input
        // leaves only Header and Footer.
        Set<String> messageIds = new HashSet<>();

        for (BaseMessage m : messages) {
            messageIds.add(m.getId());
            viewMessages.add(m);
        }

        List<Integer> indices = null;

        // Indexes are gathered from the end backwards and removed in that order, so each removal
        // only shifts rows that were already handled. Example: [Header, A, B, C, Footer] with
        // input [A] collects 3 then 2, removes C, then B.
        for (int i = viewMessages.size() - 1; i >= 0; --i) {
            ChatListItem item = viewMessages.get(i);

            if (item instanceof BaseMessage) {
                if (!messageIds.contains(((BaseMessage) item).getId())) {
                    if (indices == null) {
                        indices = new LinkedList<>();
                    }

                    indices.add(i);
                }
            }
        }

        if (indices != null) {
            for (int i : indices) {
                viewMessages.removeItemAt(i);
            }
        }

        itemListCallback.dispatchLastEvent(); // Flush batched change notifications to the adapter
    }

    @Override
    public void notifyMessageUpdated(int position, @NonNull BaseMessage message) {
        if (viewMessagesAdapter != null) {
            // Presenter message index becomes a row, e.g. message 2 is row 3; positions past the
            // adapter's item count are ignored.
            position += LIST_HEADER_COUNT;

            if (viewMessagesAdapter.getItemCount() > position) {
                // updateItemAt may move the row if its time no longer sorts in the same place.
                viewMessages.updateItemAt(position, message);
                itemListCallback.dispatchLastEvent(); // Flush batched change notifications to the adapter
            }
        }
    }

    @Override
    public void notifyMessageRemoved(int position) {
        if (viewMessagesAdapter != null) {
            // Same shift and bounds check as notifyMessageUpdated.
            position += LIST_HEADER_COUNT;

            if (viewMessagesAdapter.getItemCount() > position) {
                viewMessages.removeItemAt(position);
                itemListCallback.dispatchLastEvent(); // Flush batched change notifications to the adapter
            }
        }
    }

    @Override
    public void onMessageViewClicked(@NonNull View v, int position) {
        // Adapter rows include the header, so row 1 reaches the presenter as message 0.
        presenter.onMessageClicked(this, position - LIST_HEADER_COUNT);
    }

    @Override
    public void onMessageViewLongClicked(@NonNull View v, int position) {
        presenter.onMessageLongClicked(this, position - LIST_HEADER_COUNT);
    }

    @Override
    public void onLoadMoreButtonClicked(@NonNull View v) {
        presenter.onLoadMoreButtonClicked(this);
    }

    @Override
    public void onAttachmentPreviewClicked(@NonNull View v, int messagePosition, int previewPosition) {
        // Only the message row is shifted; the preview position is within that message and passes
        // through unchanged.
        presenter.onAttachmentPreviewClicked(this, messagePosition - LIST_HEADER_COUNT, previewPosition);
    }

    @Override
    public void onViewAllAttachmentsButtonClicked(@NonNull View v, int position) {
        presenter.onViewAllAttachmentsButtonClicked(this, position - LIST_HEADER_COUNT);
    }

    @Override
    public void onVoteButtonClicked(@NonNull View button, int position) {
        presenter.onVoteButtonClicked(this, position - LIST_HEADER_COUNT);
    }

    @Override
    public void onEndPollButtonClicked(@NonNull View button, int position) {
        presenter.onEndPollButtonClicked(this, position - LIST_HEADER_COUNT);
    }

    @Override
    public void onDeletePollButtonClicked(@NonNull View button, int position) {
        presenter.onDeletePollButtonClicked(this, position - LIST_HEADER_COUNT);
    }

    @Override
    public void onPollOptionClicked(@NonNull View v, int messagePosition, int optionPosition) {
        presenter.onPollOptionClicked(this, messagePosition - LIST_HEADER_COUNT, optionPosition);
    }

    @Override
    public void displayPollOptionImage(@Nullable String previewFileName, @Nullable String imageFileName) {
        // Opens the viewer when at least one of the two names is not blank; either extra may still
        // be null or blank.
        if (StringUtils.isNotBlank(previewFileName) || StringUtils.isNotBlank(imageFileName)) {
            startActivity(new Intent(getActivity(), DisplayImageAttachmentActivity.class)
                    .putExtra("Extras.preview", previewFileName)
                    .putExtra("Extras.image", imageFileName));
        }
    }

    @Override
    public void displayVoteView(@NonNull String messageId, @NonNull String[] optionDescriptions, @NonNull boolean[] selections,
                                boolean allowMultipleSelections) {
        VoteDialogFragment frag = VoteDialogFragment.newInstance(messageId, optionDescriptions, selections, allowMultipleSelections);

        // Shown under DIALOG_TAG_VOTE so onStart and onStop can find it again to attach or clear
        // the listener.
        frag.setListener(this);
        frag.show(getChildFragmentManager(), DIALOG_TAG_VOTE);
    }

    @Override
    public void askForEndPollConfirmation(@NonNull String messageId) {
        EndPollDialogFragment frag = EndPollDialogFragment.newInstance(messageId);

        frag.setListener(this);
        frag.show(getChildFragmentManager(), DIALOG_TAG_ALERT);
    }

    @Override
    public void askForDeletePollConfirmation(@NonNull String messageId) {
        DeletePollDialogFragment frag = DeletePollDialogFragment.newInstance(messageId);

        frag.setListener(this);
        frag.show(getChildFragmentManager(), DIALOG_TAG_ALERT);
    }

    @Override
    public void showProgress(boolean on, @Nullable String message) {
        if (on) {
            // A null message is shown as an empty string.
            ProgressUtils.showProgressDialog(this, message == null ? "" : message);
        } else {
            ProgressUtils.dismissProgressDialog(this);
        }
    }

    @Override
    public void showResult(@NonNull String message) {
        ProgressUtils.showResult(getActivity(), message);
    }

    @Override
    public void showError(@NonNull String message, @Nullable Throwable error) {
        ProgressUtils.showError(getActivity(), error, message);
    }

    @Override
    public void playNotificationTone() {
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getRingtone can return null, in which case no tone plays.
        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);

        if (ringtone != null) {
            ringtone.play();
        }
    }

    @Override
    public void showDownloadingMessage(@NonNull String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void displayAttachment(@NonNull Uri uri, @NonNull String mediaType) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mediaType);

        // Starts the viewer only if some activity can handle the URI and media type; otherwise
        // nothing happens.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void displayAttachments(@NonNull List<MessageAttachment> attachments) {
        // Copied into an ArrayList because putExtra takes a Serializable and the List interface is
        // not one.
        startActivity(new Intent(getActivity(), AttachmentCatalogActivity.class)
                .putExtra("Extras.attachments", new ArrayList<>(attachments)));
    }

    @Override
    public void showLoadMoreButton(boolean show) {
        // Assumes row 0 is the Header, which the sort order keeps there; the change is notified
        // directly because Header contents never compare as different.
        if (viewMessages != null) {
            ((Header) viewMessages.get(0)).setLoadMoreButtonShown(show);
            viewMessagesAdapter.notifyItemChanged(0);
        }
    }
}
