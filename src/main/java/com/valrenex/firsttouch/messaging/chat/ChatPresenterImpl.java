/*
 * Drives a chat screen by loading a conversation's messages, turning each model message into a
 * view item (sending, sent, received or poll), pushing the list to the view, and keeping it
 * current as broadcasts, outbox events, poll results and repository events arrive. Two lists are
 * kept in the same sorted order: messages holds the models and viewMessages holds the view items,
 * and most handlers treat an index into one as valid for the other. setView, setOtherPartyId,
 * setIsGroupChat and setOutBox belong before onStart, since onStart starts loading with the view
 * and id and attaches outbox listeners only if an outbox is already set. Listeners and the time
 * receiver are attached in onStart and detached in onStop, and an active selection blocks most
 * click handlers until it ends.
 */
package com.valrenex.firsttouch.messaging.chat;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.messaging.R;
import com.valrenex.firsttouch.messaging.chat.viewmodel.BaseMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.PollMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ReceivedChatMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ReceivedMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.ReceivedPollMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SendingChatMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SentChatMessage;
import com.valrenex.firsttouch.messaging.chat.viewmodel.SentPollMessage;
import com.valrenex.firsttouch.messaging.chat.widget.PollViewAssistant;
import com.valrenex.firsttouch.messaging.media.MessageAttachment;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.config.AppFeatureQuerier;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.media.MediaDownloader;
import com.valrenex.tokknox.messaging.interactor.MessageRepository;
import com.valrenex.tokknox.messaging.interactor.PollHelper;
import com.valrenex.tokknox.messaging.interactor.request.GetMessageRequestId;
import com.valrenex.tokknox.messaging.interactor.request.UpdateMessageRequestId;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.model.MessagesSource;
import com.valrenex.tokknox.messaging.model.OutBox;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.model.PollOption;
import com.valrenex.tokknox.robospice.utils.CacheKeyUtils;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.interactor.UsersLoader;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The presenter is itself every listener it registers (message source, users loader, poll helper,
 * broadcast listener, downloader, outbox and the repository's Observable event source), so all
 * callbacks land on this one object and share its fields.
 */
public class ChatPresenterImpl extends MessagesSource.SimpleMessagesSourceListener
        implements ChatPresenter, ActivityLifeCycleListener, UsersLoader.Listener, PollHelper.Listener,
        MessageBroadcastListener.Listener, MediaDownloader.Listener,
        OutBox.OnNewMessageAddedListener, OutBox.OnNewMessageSentListener, Observer{
    /**
     * Page size for loading: the first loads ask for this many messages, and each load-more click
     * asks for the current count plus this many, always from offset 0.
     */
    public static final int NEXT_LOAD_MESSAGE_INCREMENT = 20;
    /**
     * Bundle key for the pending update or get request id, so a like update in flight can still be
     * matched to its repository event after the activity is recreated.
     */
    private static final String STATE_KEY_UPDATE_MESSAGE_REQUEST_ID
            = "ChatPresenterImpl.StateKey.updateMsgReqId";

    private final Context context;
    private final AppFeatureQuerier featureQuerier;
    private final PollViewAssistant pollViewAssistant;
    private final ClipboardManager clipboardManager;
    private final MessageRepository msgRepo;
    private final MessagesSource msgSource;
    private final UsersLoader usersLoader;
    private final PollHelper pollHelper;
    private final MessageBroadcastListener msgBroadcastListener;
    private final MediaDownloader downloader;
    private final Resources resources;
    /**
     * Closes expired polls on screen without a reload; timeChangedReceiverRegistered keeps
     * registration and unregistration paired across onStart and onStop.
     */
    private final BroadcastReceiver timeChangedBroadcastReceiver;
    private final IntentFilter timeChangedBcIntentFilter;

    private ChatView view;
    private boolean isGroupChat;
    private String otherPartyId;
    private OutBox outbox;
    /**
     * Maps user id to formatted display name; null until the first onUsersLoaded, and getUserName
     * falls back to the unknown-user text while it is null.
     */
    private Map<String, String> userNames;
    /**
     * Model messages sorted by creation time, pending outbox messages included; null until the
     * first list arrives, and several handlers skip their work while it is null.
     */
    private List<Message> messages;
    /**
     * Messages added to the outbox but not yet reported sent; they are merged into every rebuild
     * so they stay visible while the loaded list lacks them.
     */
    private List<Message> sendingMessages;
    /**
     * View items built from messages in the same order, so view position i maps to
     * messages.get(i); the same ArrayList is refilled on each rebuild.
     */
    private ArrayList<BaseMessage> viewMessages;
    /**
     * Holds either the UpdateMessageRequestId of a like toggle or the GetMessageRequestId of the
     * follow-up fetch, and null when neither is pending.
     */
    private RequestId updateMsgReqId;
    /**
     * Created on the first long click and sized to the message count at that moment; set to null
     * whenever the list is rebuilt or a message is updated or deleted, so its positions cannot go
     * stale.
     */
    private SelectionTracker selectionTracker;
    private SelectionActions selectionActions;
    private DateTimeFormatter dateTimeFormatter;
    /**
     * Id of the media download whose completion should open the viewer; -1 means none is pending.
     */
    private long downloadRequestId = -1;
    /**
     * False until the first source callback; the first list or cache-miss callback sets it and
     * starts a second load.
     */
    private boolean cachedMessagesLoaded;
    private boolean timeChangedReceiverRegistered;

    @Inject
    public ChatPresenterImpl(@NonNull Context context,
                             @NonNull MessagesSource msgSource,
                             @NonNull MessageRepository msgRepo, 
                             @NonNull UsersLoader usersLoader,
                             @NonNull PollHelper pollHelper,
                             @NonNull MessageBroadcastListener msgBroadcastListener,
                             @NonNull MediaDownloader downloader,
                             @NonNull AppFeatureQuerier featureQuerier) {
        // Only the application context is kept, and the receiver is registered and unregistered
        // through it.
        this.context = context.getApplicationContext();
        this.featureQuerier = featureQuerier;
        pollViewAssistant = new PollViewAssistant(context);
        clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.msgRepo = msgRepo;
        this.msgSource = msgSource;
        this.usersLoader = usersLoader;
        this.pollHelper = pollHelper;
        this.msgBroadcastListener = msgBroadcastListener;
        this.downloader = downloader;
        resources = context.getResources();
        timeChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Null until the first list arrives, so ticks before then do nothing.
                if(messages != null) {
                    int index = 0;
                    // index walks messages and viewMessages in step, relying on both lists keeping
                    // the order built in onMessagesLoaded.
                    for(Message m : messages) {
                        Poll p = m.getPoll();
                        // Only open polls that have an end time can expire; closed polls already
                        // show the closed text, and polls with no end time stay open.
                        if(p != null && !p.isClosed()) {
                            DateTime pollEnd = p.getEndTime();
                            if(pollEnd != null) {
                                BaseMessage msg = viewMessages.get(index);
                                PollMessage pollMsg;
                                if(msg instanceof SentPollMessage) {
                                    pollMsg = ((SentPollMessage) msg).getPollMessage();
                                } else if(msg instanceof ReceivedPollMessage) {
                                    pollMsg = ((ReceivedPollMessage) msg).getPollMessage();
                                } else {
                                    // A poll model must sit at the same index as a SentPollMessage
                                    // or ReceivedPollMessage; any other item there means the lists
                                    // are out of step, and the receiver throws.
                                    throw new UnsupportedOperationException(
                                            "Expect only poll message");
                                }
                                // Checking isVoteAllowed first makes the change happen once: after
                                // the first tick past the end time voting is off, so later ticks
                                // skip this poll. For example, a poll ending at 14:30 is flipped
                                // on the first tick at or after 14:30 and then left alone.
                                if(pollMsg.isVoteAllowed() && pollEnd.isBeforeNow()) {
                                    pollMsg.setClosingTimeText(
                                            ChatPresenterImpl.this.resources.getString(
                                                    R.string.poll_closed));
                                    pollMsg.setVoteAllowed(false);
                                    // Only the changed row is refreshed rather than the whole
                                    // list.
                                    view.notifyMessageUpdated(index, msg);
                                }
                            }
                        }
                        ++index;
                    }
                }
            }
        };
        // TIME_TICK arrives each minute, while TIME_CHANGED and TIMEZONE_CHANGED cover clock or
        // zone changes that can move a poll's end into the past at once.
        timeChangedBcIntentFilter = new IntentFilter();
        timeChangedBcIntentFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangedBcIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangedBcIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Saved state goes to each collaborator before this presenter reads its own key.
        usersLoader.onCreate(savedInstanceState);
        pollHelper.onCreate(savedInstanceState);
        msgBroadcastListener.onCreate(savedInstanceState);
        downloader.onCreate(savedInstanceState);
        // The repository and the source get lifecycle calls only if they implement
        // ActivityLifeCycleListener; otherwise they are skipped here and in the other lifecycle
        // methods.
        if(msgRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)msgRepo).onCreate(savedInstanceState);
        }
        if(msgSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)msgSource).onCreate(savedInstanceState);
        }
        if(savedInstanceState != null) {
            // Restores a pending like update so that its success or failure event is still
            // recognised in update().
            updateMsgReqId = savedInstanceState.getParcelable(STATE_KEY_UPDATE_MESSAGE_REQUEST_ID);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        usersLoader.onSaveInstanceState(outState);
        pollHelper.onSaveInstanceState(outState);
        msgBroadcastListener.onSaveInstanceState(outState);
        downloader.onSaveInstanceState(outState);
        if(msgRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)msgRepo).onSaveInstanceState(outState);
        }
        if(msgSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)msgSource).onSaveInstanceState(outState);
        }
        // Only a pending request is saved; with none, the key is absent and onCreate leaves
        // updateMsgReqId null.
        if(updateMsgReqId != null) {
            outState.putParcelable(STATE_KEY_UPDATE_MESSAGE_REQUEST_ID, updateMsgReqId);
        }
    }

    @Override
    public void onStart() {
        // Observers and listeners are attached before any load below starts, so results of loads
        // started here reach this presenter.
        msgRepo.getEventSource().addObserver(this);
        if(msgRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)msgRepo).onStart();
        }
        msgSource.addListener(this);
        if(msgSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)msgSource).onStart();
        }
        usersLoader.setListener(this);
        usersLoader.onStart();
        pollHelper.setListener(this);
        pollHelper.onStart();
        msgBroadcastListener.setListener(this);
        msgBroadcastListener.onStart();
        downloader.setListener(this);
        downloader.onStart();
        // outbox is set only through setOutBox; if it is still null here, outbox events are not
        // received until a later start.
        if(outbox != null) {
            outbox.addOnNewMessageAddedListener(this);
            outbox.addOnNewMessageSentListener(this);
        }
        // The flag stops a second onStart without an onStop from registering the receiver twice.
        if(!timeChangedReceiverRegistered) {
            context.registerReceiver(timeChangedBroadcastReceiver, timeChangedBcIntentFilter);
            timeChangedReceiverRegistered = true;
        }
        // Users are fetched once per presenter: after the first onUsersLoaded, userNames is
        // non-null and later starts skip the load.
        if(userNames == null && !usersLoader.isLoading()) {
            usersLoader.load();
        }
        // Loads again when nothing is held yet, or when the first source callback never came, for
        // example because the activity stopped before it.
        if(messages == null || !cachedMessagesLoaded) {
            loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
        }
    }

    @Override
    public void onStop() {
        // Teardown runs roughly in the reverse order of onStart, and each listener is set to null
        // so no callback reaches this presenter after it stops.
        if(timeChangedReceiverRegistered) {
            context.unregisterReceiver(timeChangedBroadcastReceiver);
            timeChangedReceiverRegistered = false;
        }
        if(outbox != null) {
            outbox.removeOnNewMessageAddedListener(this);
            outbox.removeOnNewMessageSentListener(this);
        }
        downloader.onStop();
        downloader.setListener(null);
        msgBroadcastListener.onStop();
        msgBroadcastListener.setListener(null);
        pollHelper.onStop();
        pollHelper.setListener(null);
        usersLoader.onStop();
        usersLoader.setListener(null);
        if(msgSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)msgSource).onStop();
        }
        msgSource.removeListener(this);
        if(msgRepo instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)msgRepo).onStop();
        }
        msgRepo.getEventSource().deleteObserver(this);
    }

    @Override
    public void onUsersLoaded(@NonNull List<User> users, boolean fromCache) {
        // Merges into the existing map, so repeated calls add or overwrite names without dropping
        // earlier ones.
        if(userNames == null) {
            userNames = new HashMap<>();
        }
        for(User u : users) {
            userNames.put(u.getUserId(), UserFormatter.formatName(u));
        }
        // Received items built before names arrived show the unknown-user text; they are renamed
        // in place and the whole list is pushed to the view again.
        if(viewMessages != null) {
            for(BaseMessage m : viewMessages) {
                if(m instanceof ReceivedMessage) {
                    ((ReceivedMessage)m).setSenderName(
                            getUserName(((ReceivedMessage)m).getSenderId()));
                }
            }
            notifyMessagesArrived();
        }
    }

    @Override
    public void onLoadUsersError(@Nullable Throwable error) {
        // The error text comes from resources, and the throwable, which may be null, is passed
        // through to the view.
        view.showError(resources.getString(R.string.error_msg_load_org_users), error);
    }

    /**
     * Always asks from offset 0 with a growing count, so each load replaces the whole list rather
     * than appending a page. The last argument is true only until the first source callback sets
     * cachedMessagesLoaded.
     */
    private void loadMoreMessages(int count) {
        if(isGroupChat) {
            msgSource.loadGroupMessagesList(otherPartyId, 0, count,
                    !cachedMessagesLoaded);
        } else {
            msgSource.loadUserMessagesList(otherPartyId, 0, count, !cachedMessagesLoaded);
        }
        // The button stays hidden while loading and is shown again by notifyMessagesArrived when a
        // list lands.
        view.showLoadMoreButton(false);
    }

    @Override
    public void onUserMessagesListLoaded(MessagesSource source, String userId, MessagesList list) {
        onMessagesLoaded(list);
        // The first callback shows its list and then issues a second request for 20 with the flag
        // now false; later lists only refresh the screen.
        if(!cachedMessagesLoaded) {
            cachedMessagesLoaded = true;
            loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
        }
    }

    @Override
    public void onUserMessagesListNotFoundInCache(MessagesSource source, String userId) {
        // With no cached list, the code goes straight to the second request so the screen still
        // fills.
        cachedMessagesLoaded = true;
        loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
    }

    @Override
    public void onGroupMessagesListLoaded(MessagesSource source, String groupId,
                                          MessagesList list) {
        // Same two-pass flow as the one-to-one case, for group conversations.
        onMessagesLoaded(list);
        if(!cachedMessagesLoaded) {
            cachedMessagesLoaded = true;
            loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
        }
    }

    @Override
    public void onGroupMessagesListNotFoundInCache(MessagesSource source, String groupId) {
        // Group cache miss: marks the first pass done and requests 20.
        cachedMessagesLoaded = true;
        loadMoreMessages(NEXT_LOAD_MESSAGE_INCREMENT);
    }

    /**
     * Rebuilds both lists from a loaded list plus pending messages, pushes them to the view, and
     * marks unread received messages as read.
     */
    private void onMessagesLoaded(List<Message> list) {
        // A rebuild shifts positions, so an active selection is ended and the tracker, sized to
        // the old count, is dropped.
        if(messages != null) {
            onCancelSelection(view);
            selectionTracker = null;
        }
        // Copies the input, which may be this.messages itself when called from the outbox
        // handlers, so it is not altered while the new list is built.
        messages = new ArrayList<>(list);
        // Pending outbox messages are added to every rebuild; callers remove them from messages
        // first so they are not doubled.
        if(sendingMessages != null) {
            messages.addAll(sendingMessages);
        }
        // Sorting by creation time places pending messages among loaded ones and fixes the order
        // shared with viewMessages.
        Collections.sort(messages, Message.CREATION_TIME_COMPARATOR);
        // An existing ArrayList is reused, so the instance passed to view.setMessages earlier is
        // refilled rather than replaced.
        if(viewMessages == null) {
            viewMessages = new ArrayList<>(messages.size());
        } else {
            viewMessages.clear();
            viewMessages.ensureCapacity(messages.size());
        }
        Map<String, Message.Status> newStatuses = null;
        for(Message m : messages) {
            BaseMessage bm = convertFromModelToView(m);
            viewMessages.add(bm);
            // Each unread received item gets a status marked read; for chat items its current
            // liked flag is copied so the update sends the like state along with read, while poll
            // items keep the default status.
            if(bm instanceof ReceivedMessage && !m.isRead()) {
                Message.Status status = new Message.Status();
                status.setRead(true);
                if(bm instanceof ReceivedChatMessage) {
                    status.setLiked(((ReceivedChatMessage)bm).isLiked());
                }
                if(newStatuses == null) {
                    newStatuses = new HashMap<>();
                }
                newStatuses.put(m.getId(), status);
            }
        }
        // The view is refreshed before any read update is sent.
        notifyMessagesArrived();
        // we don't wait for update status done event
        if(newStatuses != null) {
            // One updateMessage call per unread message; their request ids are not kept, so their
            // events never match updateMsgReqId in update().
            Session current = Session.getCurrent();
            for(String msgId : newStatuses.keySet()) {
                msgRepo.updateMessage(current, msgId, newStatuses.get(msgId));
            }
        }
    }

    /**
     * Chooses the view type by content and sender: poll or chat first, then sent or received by
     * comparing the sender id with the current session user.
     */
    private BaseMessage convertFromModelToView(Message m) {
        BaseMessage message;
        String senderId = m.getSenderId();
        String myId = Session.getCurrent().getUserId();
        Poll poll = m.getPoll();
        // Polls skip the attachment loop; their attachments are reached by index from each option
        // in constructPollMessage.
        if(poll != null) {
            if(StringUtils.equals(senderId, myId)) {
                message = new SentPollMessage(m.getId(), m.getCreationTime(),
                        formatTime(m.getCreationTime()), constructPollMessage(m));
            } else {
                message = new ReceivedPollMessage(m.getId(), m.getCreationTime(),
                        formatTime(m.getCreationTime()), senderId,
                        getUserName(senderId), constructPollMessage(m));
            }
        } else {
            Attachment preview = null;
            List<MessageAttachment> attachments = null;
            StringBuilder msgText = new StringBuilder();
            // Builds one text from all text attachments plus a list of media descriptors; types
            // are compared without regard to case.
            for(Attachment att : m.getAttachments()) {
                String type = att.getType();
                if (StringUtils.equalsIgnoreCase(type, "thumbnail")) {
                    // a thumbnail applies only to the attachment right after it
                    preview = att;
                    continue;
                } else if(StringUtils.equalsIgnoreCase(type, "text")) {
                    // Text parts are joined with the platform line separator, so "Hi" and "Bye"
                    // become two lines.
                    if(msgText.length() > 0) {
                        // System.lineSeparator is used from KitKat on; older releases read the
                        // same value from the line.separator property.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            msgText.append(System.lineSeparator());
                        } else {
                            msgText.append(System.getProperty("line.separator"));
                        }
                    }
                    msgText.append(att.getText());
                } else if(StringUtils.equalsIgnoreCase(type, "audio")) {
                    MessageAttachment info = new MessageAttachment();
                    info.setMediaType(type);
                    info.setMediaFileName(att.getInfo().getFileName());
                    // A zero or negative duration leaves the duration text unset; otherwise it is
                    // padded mm:ss, so 65000 ms gives 01:05 and 3725000 ms gives 62:05, since the
                    // pattern has no hours field.
                    if(att.getInfo().getDurationMs() > 0) {
                        info.setDuration(DurationFormatUtils.formatDuration(
                                att.getInfo().getDurationMs(), "mm:ss", true));
                    }
                    if(attachments == null) {
                        attachments = new LinkedList<>();
                    }
                    attachments.add(info);
                } else if(StringUtils.equalsIgnoreCase(type, "image")) {
                    MessageAttachment info = new MessageAttachment();
                    info.setMediaType(type);
                    // Images and videos take the preceding thumbnail's file name as their preview,
                    // or null when no thumbnail came right before.
                    info.setPreviewFileName(preview != null ? preview.getInfo().getFileName() : null);
                    info.setMediaFileName(att.getInfo().getFileName());
                    if(attachments == null) {
                        attachments = new LinkedList<>();
                    }
                    attachments.add(info);
                } else if(StringUtils.equalsIgnoreCase(type, "video")) {
                    MessageAttachment info = new MessageAttachment();
                    info.setMediaType(type);
                    info.setPreviewFileName(preview != null ? preview.getInfo().getFileName() : null);
                    info.setMediaFileName(att.getInfo().getFileName());
                    if(att.getInfo().getDurationMs() > 0) {
                        info.setDuration(DurationFormatUtils.formatDuration(
                                att.getInfo().getDurationMs(), "mm:ss", true));
                    }
                    if(attachments == null) {
                        attachments = new LinkedList<>();
                    }
                    attachments.add(info);
                }
                // Any non-thumbnail attachment, including an unrecognised type, uses up the
                // pending thumbnail.
                preview = null;
            }
            // Own messages are split by id: one starting with the cache key prefix becomes a
            // sending item without like or read state, and any other becomes a sent item.
            if(StringUtils.equals(senderId, myId)) {
                if(StringUtils.startsWith(m.getId(), CacheKeyUtils.getCacheKeyPrefix())) {
                    SendingChatMessage sendingMessage = new SendingChatMessage(m.getId(), m.getCreationTime(),
                            formatTime(m.getCreationTime()));
                    message = sendingMessage;
                    sendingMessage.setAttachments(attachments);
                    if(msgText.length() > 0) {
                        sendingMessage.setText(msgText.toString());
                    }
                } else {
                    Set<String> likedUserIds = m.getLikedUserIds();
                    // The likes text is built only in group chats with the like feature enabled,
                    // and is null otherwise; three liking users gives the numberOfLikes plural for
                    // 3.
                    SentChatMessage sentMessage = new SentChatMessage(m.getId(), m.getCreationTime(),
                            formatTime(m.getCreationTime()),
                            isGroupChat && featureQuerier.isFeatureEnabled(
                                    "like") ?
                                    ChatPresenterImpl.this.resources
                                    .getQuantityString(R.plurals.numberOfLikes, likedUserIds.size(),
                                            likedUserIds.size()) : null);
                    message = sentMessage;
                    // liked means the current user is among the users who liked the message.
                    sentMessage.setLiked(likedUserIds.contains(
                            Session.getCurrent().getUserId()));
                    sentMessage.setAttachments(attachments);
                    // Only sent items carry the read flag from the model.
                    sentMessage.setRead(m.isRead());
                    if(msgText.length() > 0) {
                        sentMessage.setText(msgText.toString());
                    }
                }
            } else {
                Set<String> likedUserIds = m.getLikedUserIds();
                ReceivedChatMessage receivedMessage = new ReceivedChatMessage(m.getId(), m.getCreationTime(),
                    formatTime(m.getCreationTime()), senderId,
                        getUserName(senderId),
                        isGroupChat && featureQuerier.isFeatureEnabled(
                                "like") ?
                            ChatPresenterImpl.this.resources.getQuantityString(
                                    R.plurals.numberOfLikes, likedUserIds.size(),
                                    likedUserIds.size()) : null);
                message = receivedMessage;
                receivedMessage.setLiked(likedUserIds.contains(
                        Session.getCurrent().getUserId()));
                receivedMessage.setAttachments(attachments);
                receivedMessage.setSenderName(getUserName(senderId));
                if(msgText.length() > 0) {
                    receivedMessage.setText(msgText.toString());
                }
            }
        }
        return message;
    }

    /**
     * Builds the poll view from per-option vote counts and texts, a distinct voter count, chart
     * data made from the counts, and the closing state.
     */
    private PollMessage constructPollMessage(Message message) {
        Poll poll = message.getPoll();
        // votes follows option order. For example, option A voted by u1 and u2 and option B voted
        // by u2 gives votes {2, 1}, while votedIds holds u1 and u2, so the voted-count text shows
        // 2.
        int[] votes = new int[poll.getOptions().size()];
        List<PollMessage.Option> options = new ArrayList<>(poll.getOptions().size());
        int optionIndex = 0;
        Set<String> votedIds = new StringSet();
        String myUserId = Session.getCurrent().getUserId();
        for(PollOption op : poll.getOptions()) {
            Set<String> userIds = op.getVotedUserIds();
            votedIds.addAll(userIds);
            votes[optionIndex++] = userIds.size();
            PollMessage.Option option = new PollMessage.Option();
            option.description = op.getText();
            option.votedByMe = userIds.contains(myUserId);
            option.voteCountText = String.valueOf(op.getVotedUserIds().size());
            // Option images are attachment indexes: a negative index means none, and an index past
            // the end or an attachment without info leaves the file name null.
            int tnIndex = op.getThumbnailAttachmentIndex();
            if(tnIndex >= 0) {
                List<Attachment> atts = message.getAttachments();
                if(atts.size() > tnIndex) {
                    Attachment.Info attInfo = atts.get(tnIndex).getInfo();
                    if(attInfo != null) {
                        option.previewFileName = attInfo.getFileName();
                    }
                }
            }
            int imgIndex = op.getImageAttachmentIndex();
            if(imgIndex >= 0) {
                List<Attachment> atts = message.getAttachments();
                if(atts.size() > imgIndex) {
                    Attachment.Info attInfo = atts.get(imgIndex).getInfo();
                    if(attInfo != null) {
                        option.imageFileName = attInfo.getFileName();
                    }
                }
            }
            options.add(option);
        }
        PollMessage pollMsg = new PollMessage(
                poll.getQuestion(),
                String.format(resources.getString(R.string.poll_voted_count_format),
                        votedIds.size()),
                pollViewAssistant.createChartData(votes),
                options);
        pollMsg.setResultPrivate(poll.isResultPrivate());
        // A closed poll, or an open one past its end time, shows the closed text and blocks
        // voting. An open poll with no end time has no text and allows voting, and any other open
        // poll shows its end time.
        if(!poll.isClosed()) {
            DateTime pollEndTime = poll.getEndTime();
            if(pollEndTime == null) {
                pollMsg.setClosingTimeText(null);
                pollMsg.setVoteAllowed(true);
            } else if(pollEndTime.isBeforeNow()) {
                pollMsg.setClosingTimeText(resources.getString(R.string.poll_closed));
                pollMsg.setVoteAllowed(false);
            } else {
                pollMsg.setClosingTimeText(String.format(
                        resources.getString(R.string.poll_closing_time_format),
                        formatTime(pollEndTime)));
                pollMsg.setVoteAllowed(true);
            }
        } else {
            pollMsg.setClosingTimeText(resources.getString(R.string.poll_closed));
            pollMsg.setVoteAllowed(false);
        }
        return pollMsg;
    }

    /**
     * Each call hands the whole list to the view and re-shows the load-more button that
     * loadMoreMessages hid.
     */
    private void notifyMessagesArrived() {
        view.setMessages(viewMessages);
        view.showLoadMoreButton(true);
    }

    /**
     * The formatter is created on first use in the default zone of that moment and reused by every
     * later call.
     */
    private String formatTime(@NonNull DateTime time) {
        if(dateTimeFormatter == null) {
            dateTimeFormatter = DateTimeFormat.shortDateTime().withZone(DateTimeZone.getDefault());
        }
        return dateTimeFormatter.print(time);
    }

    /**
     * A missing map, a missing entry or a blank name all fall back to the unknown-user text.
     */
    private String getUserName(@NonNull String userId) {
        String name = null;
        if(userNames != null) {
            name = userNames.get(userId);
        }
        if(StringUtils.isBlank(name)) {
            name = ChatPresenterImpl.this.resources.getString(R.string.user_name_unknown);
        }
        return name;
    }

    /**
     * Sets the conversation for this presenter and for the broadcast listener; it belongs before
     * onStart, which loads with this id.
     */
    @Override
    public void setOtherPartyId(@NonNull String id) {
        this.otherPartyId = id;
        msgBroadcastListener.setOtherPartyId(id);
    }

    /**
     * isGroupChat chooses group or user loading and gates the like and message-info features.
     */
    @Override
    public void setIsGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
        msgBroadcastListener.setIsGroupChat(isGroupChat);
    }

    @Override
    public void setView(@NonNull ChatView view) {
        this.view = view;
    }

    /**
     * Outbox listeners attach only in onStart, so an outbox set after onStart is not listened to
     * until the next start.
     */
    @Override
    public void setOutBox(@NonNull OutBox outbox) {
        this.outbox = outbox;
    }

    /**
     * In selection mode a click toggles that row; outside it, in a group chat with likes enabled,
     * a click on a received chat item toggles its like through the repository.
     */
    @Override
    public void onMessageClicked(@NonNull ChatView view, int position) {
        if(selectionTracker != null && selectionTracker.isSelecting()) {
            boolean selected = selectionTracker.toggleSelection(position);
            viewMessages.get(position).setSelected(selected);
            view.setMessageSelected(position, selected);
            if(updateSelectionActions()) {
                view.updateSelectionActions(selectionActions);
            }
            // Deselecting the last item leaves selection mode; otherwise the count title is
            // refreshed.
            if(selectionTracker.getSelectedCount() == 0) {
                selectionTracker.setSelecting(false);
                view.enableMessageSelection(false);
            } else {
                view.updateSelectedCountText(String.format(
                        ChatPresenterImpl.this.resources.getString(
                                R.string.contextual_action_bar_selected_count),
                        selectionTracker.getSelectedCount()));
            }
        } else if(isGroupChat && featureQuerier.isFeatureEnabled("like")) {
            BaseMessage m = viewMessages.get(position);
            if(m instanceof ReceivedChatMessage) {
                // Sends read true with the like flipped, and keeps the request id so update() can
                // fetch the message afterwards and replace its row.
                Message.Status newStatus = new Message.Status();
                newStatus.setRead(true);
                newStatus.setLiked(!((ReceivedChatMessage) m).isLiked());
                view.showProgress(true, resources.getString(R.string.progress_msg_update_message));
                updateMsgReqId = msgRepo.updateMessage(Session.getCurrent(), m.getId(),
                        newStatus);
            }
        }
    }

    @Override
    public void onMessageLongClicked(@NonNull ChatView view, int position) {
        // The tracker is sized from messages, so it assumes a list is loaded; it is reused until a
        // rebuild drops it.
        if(selectionTracker == null) {
            selectionTracker = new SelectionTracker(messages.size());
        }
        // A long click while already selecting does nothing; plain clicks handle toggling then.
        if(!selectionTracker.isSelecting()) {
            selectionTracker.setSelecting(true);
            selectionTracker.toggleSelection(position);
            viewMessages.get(position).setSelected(true);
            view.enableMessageSelection(true);
            view.setMessageSelected(position, true);
            view.updateSelectedCountText(String.format(
                    resources.getString(R.string.contextual_action_bar_selected_count),
                    selectionTracker.getSelectedCount()));
            if(selectionActions == null) {
                selectionActions = new SelectionActions();
            }
            if(updateSelectionActions()) {
                view.updateSelectionActions(selectionActions);
            }
        }
    }

    @Override
    public void onLoadMoreButtonClicked(@NonNull ChatView view) {
        // Ignored while selecting. With 35 messages loaded it asks for 55 from offset 0, and with
        // none loaded it asks for 20.
        if(selectionTracker == null || !selectionTracker.isSelecting()) {
            int size = messages != null ? messages.size() : 0;
            size += NEXT_LOAD_MESSAGE_INCREMENT;
            loadMoreMessages(size);
        }
    }

    @Override
    public void onAttachmentPreviewClicked(@NonNull ChatView view, int messagePosition,
                                           int previewPosition) {
        // Only chat items carry attachments here; other item types leave the file name null, and
        // nothing happens.
        if(selectionTracker == null || !selectionTracker.isSelecting()) {
            BaseMessage msg = viewMessages.get(messagePosition);
            String mediaFileName = null;
            String mediaType = null;
            if(msg instanceof ReceivedChatMessage) {
                mediaFileName =
                        ((ReceivedChatMessage)msg).getAttachments().get(previewPosition).getMediaFileName();
                mediaType =
                        ((ReceivedChatMessage)msg).getAttachments().get(previewPosition).getMediaType();
            } else if(msg instanceof SentChatMessage) {
                mediaFileName =
                        ((SentChatMessage)msg).getAttachments().get(previewPosition).getMediaFileName();
                mediaType =
                        ((SentChatMessage)msg).getAttachments().get(previewPosition).getMediaType();
            }
            if(StringUtils.isNotBlank(mediaFileName)) {
                Uri file = downloader.getDownloadedFile(mediaFileName, mediaType);
                if(file != null) {
                    onDownloadCompleted(downloadRequestId, file, mediaType + "/*");
                } else {
                    view.showDownloadingMessage(resources.getString(
                            R.string.progress_msg_download_media));
                    // Only the newest request id is kept, so a completion for an earlier tap is
                    // ignored.
                    downloadRequestId = downloader.download(mediaFileName, mediaType);
                }
            }
        }
    }

    @Override
    public void onViewAllAttachmentsButtonClicked(@NonNull ChatView view, int position) {
        // Shows the full attachment list of a received or sent chat item; other item types are
        // ignored.
        if(selectionTracker == null || !selectionTracker.isSelecting()) {
            BaseMessage msg = viewMessages.get(position);
            if(msg instanceof ReceivedChatMessage) {
                view.displayAttachments(((ReceivedChatMessage)msg).getAttachments());
            } else if(msg instanceof SentChatMessage) {
                view.displayAttachments(((SentChatMessage)msg).getAttachments());
            }
        }
    }

    @Override
    public void onPollOptionClicked(@NonNull ChatView view, int messagePosition,
                                    int optionPosition) {
        if(selectionTracker == null || !selectionTracker.isSelecting()) {
            // Reads the model at the same position as the view row, relying on the lists being
            // aligned; an option with neither file name opens nothing.
            Message msg = messages.get(messagePosition);
            List<Attachment> attachments = msg.getAttachments();
            PollOption op = msg.getPoll().getOptions().get(optionPosition);
            String previewFileName = null;
            int thumbIndex = op.getThumbnailAttachmentIndex();
            if(thumbIndex >= 0 && thumbIndex < attachments.size()) {
                Attachment.Info info = attachments.get(thumbIndex).getInfo();
                if(info != null) {
                    previewFileName = info.getFileName();
                }
            }
            String imageFileName = null;
            int imageIndex = op.getImageAttachmentIndex();
            if(imageIndex >= 0 && imageIndex < attachments.size()) {
                Attachment.Info info = attachments.get(imageIndex).getInfo();
                if(info != null) {
                    imageFileName = info.getFileName();
                }
            }
            if(StringUtils.isNotBlank(previewFileName)
                    || StringUtils.isNotBlank(imageFileName)) {
                view.displayPollOptionImage(previewFileName, imageFileName);
            }
        }
    }

    @Override
    public void onVoteButtonClicked(@NonNull ChatView v, int position) {
        if(selectionTracker == null || !selectionTracker.isSelecting()) {
            // The options are pre-checked from the current user's votes, and the view gets the
            // message id rather than the position for the later onVote.
            Message msg = messages.get(position);
            Poll poll = msg.getPoll();
            List<PollOption> pollOptions = poll.getOptions();
            String[] descriptions = new String[pollOptions.size()];
            boolean[] selections = new boolean[pollOptions.size()];
            String myUserId = Session.getCurrent().getUserId();
            int optionIndex = 0;
            for(PollOption op : pollOptions) {
                descriptions[optionIndex] = op.getText();
                selections[optionIndex] = op.getVotedUserIds().contains(myUserId);
                ++optionIndex;
            }
            v.displayVoteView(msg.getId(), descriptions, selections,
                    poll.isMultipleOptionsInAnswerAllowed());
        }
    }

    @Override
    public void onVote(@NonNull ChatView v, @NonNull String messageId,
                       @NonNull boolean[] selections) {
        // Progress stays on until onVoteSucceeded or onVoteFailed hides it.
        v.showProgress(true, resources.getString(R.string.progress_msg_vote));
        pollHelper.vote(messageId, Session.getCurrent().getUserId(), selections);
    }

    @Override
    public void onEndPollButtonClicked(@NonNull ChatView v, int position) {
        if(selectionTracker == null || !selectionTracker.isSelecting()) {
            // Only asks for confirmation with the message id; the poll is ended in onEndPoll once
            // the view confirms.
            v.askForEndPollConfirmation(messages.get(position).getId());
        }
    }

    @Override
    public void onEndPoll(@NonNull ChatView v, @NonNull String messageId) {
        // Progress is cleared by onEndPollSucceeded or onEndPollFailed.
        v.showProgress(true, resources.getString(R.string.progress_msg_end_poll));
        pollHelper.endPoll(messageId);
    }

    @Override
    public void onDeletePollButtonClicked(@NonNull ChatView v, int position) {
        if(selectionTracker == null || !selectionTracker.isSelecting()) {
            v.askForDeletePollConfirmation(messages.get(position).getId());
        }
    }

    @Override
    public void onDeletePoll(@NonNull ChatView view, @NonNull String messageId) {
        // Progress is cleared by onDeletePollSucceeded or onDeletePollFailed.
        view.showProgress(true, resources.getString(R.string.progress_msg_delete_poll));
        pollHelper.deletePoll(messageId);
    }

    @Override
    public void onCancelSelection(@NonNull ChatView view) {
        // Each selected index is cleared in its view item and in the tracker; toggleSelection
        // returns the new state, false for a selected index, and that is what the view receives.
        if(selectionTracker != null && selectionTracker.isSelecting()) {
            for(int index : selectionTracker.getSelectedIndices()) {
                viewMessages.get(index).setSelected(false);
                view.setMessageSelected(index, selectionTracker.toggleSelection(index));
            }
            if(updateSelectionActions()) {
                view.updateSelectionActions(selectionActions);
            }
            selectionTracker.setSelecting(false);
            view.enableMessageSelection(false);
        }
    }

    @Nullable
    @Override
    public SelectionActions getSelectionActions() {
        // Null until the first long click creates it.
        return selectionActions;
    }

    @Override
    public void onMessageAction(@NonNull ChatView view, MessageAction action) {
        // Both actions assume an active selection and an existing tracker.
        switch(action) {
            case COPY:
                // The selection is cleared only when at least one message had text; otherwise it
                // stays and no status is shown.
                int numMsgCopied = copySelectedMessageContent();
                if(numMsgCopied > 0) {
                    for(int index : selectionTracker.getSelectedIndices()) {
                        selectionTracker.toggleSelection(index);
                        viewMessages.get(index).setSelected(false);
                        view.setMessageSelected(index, false);
                    }
                    if(updateSelectionActions()) {
                        view.updateSelectionActions(selectionActions);
                    }
                    selectionTracker.setSelecting(false);
                    view.enableMessageSelection(false);
                    view.displayMessageCopyStatus(
                            resources.getQuantityString(R.plurals.numberOfMessagesCopied,
                                    numMsgCopied, numMsgCopied));
                }
                break;
            case SHOW_INFO:
                // SHOW_INFO is made available only with exactly one selection, so the first index
                // is that message.
                int index = selectionTracker.getSelectedIndices()[0];
                viewMessages.get(index).setSelected(false);
                view.setMessageSelected(index, selectionTracker.toggleSelection(index));
                if(updateSelectionActions()) {
                    view.updateSelectionActions(selectionActions);
                }
                selectionTracker.setSelecting(false);
                view.enableMessageSelection(false);
                view.showMessageInfo(messages.get(index));
                break;
        }
    }

    /**
     * Recomputes COPY and SHOW_INFO and returns whether the view needs the new actions. With none
     * or one selected it always returns true; with more it returns true only if info was on
     * before, since it is now off, or if copy availability changed. Going from two to three
     * text-only messages returns false.
     */
    private boolean updateSelectionActions() {
        boolean result = true;
        int numSelected = selectionTracker.getSelectedCount();
        if(numSelected == 0) {
            selectionActions.setAvailable(MessageAction.COPY, false);
            selectionActions.setAvailable(MessageAction.SHOW_INFO, false);
        } else if(1 == numSelected) {
            Message msg = messages.get(selectionTracker.getSelectedIndices()[0]);
            // For one message, copy needs a non-blank text part, and info needs a group chat, the
            // messageInfo feature and the current user as sender.
            selectionActions.setAvailable(MessageAction.COPY, hasText(msg));
            selectionActions.setAvailable(MessageAction.SHOW_INFO,
                    isGroupChat && featureQuerier.isFeatureEnabled(
                            "messageInfo") &&
                            StringUtils.equals(Session.getCurrent().getUserId(), msg.getSenderId()));
        } else {
            boolean oldInfoAllowed = selectionActions.isAvailable(MessageAction.SHOW_INFO);
            boolean oldCopyAllowed = selectionActions.isAvailable(MessageAction.COPY);
            boolean newCopyAllowed = true;
            // For several messages, copy stays on only if every one of them has text attachments
            // alone.
            for(int i : selectionTracker.getSelectedIndices()) {
                if(!hasTextOnly(messages.get(i))) {
                    newCopyAllowed = false;
                }
            }
            selectionActions.setAvailable(MessageAction.COPY, newCopyAllowed);
            selectionActions.setAvailable(MessageAction.SHOW_INFO, false);
            result = oldInfoAllowed || oldCopyAllowed != newCopyAllowed;
        }
        return result;
    }

    /**
     * Polls never count as having text; a chat message needs at least one text attachment that is
     * not blank.
     */
    private boolean hasText(Message msg) {
        boolean found = false;
        if(msg.getPoll() == null) {
            for(Attachment att : msg.getAttachments()) {
                if (StringUtils.equalsIgnoreCase(att.getType(), "text")
                        && StringUtils.isNotBlank(att.getText())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Returns true for a chat message whose attachments are all text, including one with no
     * attachments; a poll gives false because found stays false.
     */
    private boolean hasTextOnly(Message msg) {
        boolean found = false;
        if(msg.getPoll() == null) {
            for(Attachment att : msg.getAttachments()) {
                String type = att.getType();
                if(!StringUtils.equalsIgnoreCase(type, "text")) {
                    found = true;
                    break;
                }
            }
            return !found;
        }
        return found;
    }

    /**
     * Copies one line per selected message that has text: its time, sender name and first text
     * attachment, laid out by message_content_copy_format. A message whose first text part is
     * blank or missing is skipped and not counted.
     */
    private int copySelectedMessageContent() {
        StringBuilder content = new StringBuilder();
        // This formatter is separate from the cached one in formatTime.
        DateTimeFormatter timeFormatter = DateTimeFormat.shortDateTime();
        String lineSeparator;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            lineSeparator = System.lineSeparator();
        } else {
            lineSeparator = System.getProperty("line.separator");
        }
        int count = 0;
        for(int index : selectionTracker.getSelectedIndices()) {
            Message msg = messages.get(index);
            String senderName = null;
            if(userNames != null) {
                senderName = userNames.get(msg.getSenderId());
            }
            if(senderName == null) {
                senderName = resources.getString(R.string.user_name_unknown);
            }
            String text = null;
            for(Attachment att : msg.getAttachments()) {
                if(StringUtils.equalsIgnoreCase(att.getType(), "text")) {
                    text = att.getText();
                    break;
                }
            }
            if(StringUtils.isNotBlank(text)) {
                String s = String.format(
                        resources.getString(R.string.message_content_copy_format),
                        timeFormatter.print(msg.getCreationTime()), senderName, text);
                content.append(s).append(lineSeparator);
                ++count;
            }
        }
        // The clipboard is left untouched when no selected message had text.
        if(count > 0) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("Message",
                    content.toString()));
        }
        return count;
    }

    /**
     * The returned poll model replaces the old one in both lists, and the row is refreshed only if
     * it was found.
     */
    @Override
    public void onEndPollSucceeded(@NonNull Message pollMessage) {
        view.showProgress(false, null);
        view.showResult(resources.getString(R.string.info_msg_end_poll));
        int index = findAndReplace(pollMessage);
        if(index >= 0) {
            view.notifyMessageUpdated(index, viewMessages.get(index));
        }
    }

    @Override
    public void onEndPollFailed(@NonNull String messageId, @Nullable Exception e) {
        view.showProgress(false, null);
        view.showError(resources.getString(R.string.error_msg_end_poll), e);
    }

    @Override
    public void onDeletePollSucceeded(@NonNull String messageId) {
        view.showProgress(false, null);
        view.showResult(resources.getString(R.string.info_msg_delete_poll));
        // Removes the message from both lists and refreshes the row by its view position.
        int index = findAndRemove(messageId);
        if(index >= 0) {
            view.notifyMessageRemoved(index);
        }
    }

    @Override
    public void onDeletePollFailed(@NonNull String messageId, @Nullable Exception e) {
        view.showProgress(false, null);
        view.showError(resources.getString(R.string.error_msg_delete_poll), e);
    }

    @Override
    public void onVoteSucceeded(@NonNull Message pollMessage) {
        view.showProgress(false, null);
        view.showResult(resources.getString(R.string.info_msg_vote));
        int index = findAndReplace(pollMessage);
        if(index >= 0) {
            view.notifyMessageUpdated(index, viewMessages.get(index));
        }
    }

    @Override
    public void onVoteFailed(@NonNull String messageId, @Nullable Exception e) {
        view.showProgress(false, null);
        view.showError(resources.getString(R.string.error_msg_vote), e);
    }

    /**
     * Matches by id, and only where the held copy's creation time is not after the incoming one's,
     * so an incoming copy created earlier than the held one is not applied. Held 10:00 with
     * incoming 10:00 matches; held 10:05 with incoming 10:00 does not. Returns the view index, or
     * -1.
     */
    private int findAndReplace(Message msg) {
        String msgId = msg.getId();
        int k = 0;
        for(Message m : messages) {
            if(StringUtils.equals(m.getId(), msgId)
                    && !m.getCreationTime().isAfter(msg.getCreationTime())) {
                break;
            }
            ++k;
        }
        // k equal to the list size means there was no match, and nothing changes.
        if(k < messages.size()) {
            messages.remove(k);
            messages.add(k, msg);
            int j = 0;
            for (BaseMessage m : viewMessages) {
                // The view list is searched separately by id and time, and the new view item is
                // built from the incoming model.
                if (StringUtils.equals(m.getId(), msgId)
                        && !m.getTime().isAfter(msg.getCreationTime())) {
                    break;
                }
                ++j;
            }
            if(j < viewMessages.size()) {
                viewMessages.remove(j);
                viewMessages.add(j, convertFromModelToView(msg));
                return j;
            }
        }
        return -1;
    }

    /**
     * Removes the first model and the first view item with this id, searched separately; returns
     * the view index, or -1 when no view item matched, even if a model was removed.
     */
    private int findAndRemove(String msgId) {
        int k = 0;
        for(Message m : messages) {
            if(StringUtils.equals(m.getId(), msgId)) {
                break;
            }
            ++k;
        }
        if(k < messages.size()) {
            messages.remove(k);
        }
        int j = 0;
        for (BaseMessage m : viewMessages) {
            if (StringUtils.equals(m.getId(), msgId)) {
                break;
            }
            ++j;
        }
        if(j < viewMessages.size()) {
            viewMessages.remove(j);
        } else {
            j = -1;
        }
        return j;
    }

    @Override
    public void onNewMessage(@NonNull MessageBroadcastListener listener, boolean silent) {
        // Before the first list there is nothing to extend. Otherwise one more than the current
        // count is requested from offset 0, so 40 held asks for 41, and the tone plays unless the
        // broadcast was silent.
        if(messages != null) {
            loadMoreMessages(messages.size() + 1);
            if(!silent) {
                view.playNotificationTone();
            }
        }
    }

    @Override
    public void onMessageUpdated(@NonNull MessageBroadcastListener listener,
                                 @NonNull Message message) {
        if(messages != null) {
            // Positions may change, so the selection ends and the tracker is dropped before the
            // replace.
            onCancelSelection(view);
            selectionTracker = null;
            int index = findAndReplace(message);
            if(index >= 0) {
                view.notifyMessageUpdated(index, viewMessages.get(index));
            }
        }
    }

    @Override
    public void onMessageDeleted(@NonNull MessageBroadcastListener listener,
                                 @NonNull String messageId) {
        if(messages != null) {
            onCancelSelection(view);
            selectionTracker = null;
            int index = findAndRemove(messageId);
            if(index >= 0) {
                view.notifyMessageRemoved(index);
            }
        }
    }

    @Override
    public void onDownloadCompleted(long requestId, @NonNull Uri file,
                                    @NonNull String downloadMediaType) {
        // Completions for other requests are ignored, and after a match the id is reset to -1.
        if(downloadRequestId == requestId) {
            view.displayAttachment(file, downloadMediaType);
            downloadRequestId = -1;
        }
    }

    @Override
    public void onNewMessageAdded(@NonNull OutBox outbox, @NonNull Message message) {
        // Pending messages are removed from messages before the new one is queued because
        // onMessagesLoaded adds the whole pending list back; without this, each earlier pending
        // message would appear twice.
        if(sendingMessages == null) {
            sendingMessages = new LinkedList<>();
        }
        if(messages != null) {
            messages.removeAll(sendingMessages);
        }
        sendingMessages.add(message);
        if(messages != null) {
            // Before the first list arrives the message is only queued, and the first rebuild then
            // includes it.
            onMessagesLoaded(messages);
        }
    }

    @Override
    public void onNewMessageSent(@NonNull OutBox outbox, @NonNull String messageId,
                                 @NonNull Message message) {
        // The sent message leaves the pending list; its old entry is then removed from messages by
        // id and the sent model appended, with ordering left to the sort in onMessagesLoaded.
        if(sendingMessages != null) {
            Message m = null;
            for(Message msg : sendingMessages) {
                if(StringUtils.equals(messageId, msg.getId())) {
                    m = msg;
                    break;
                }
            }
            if(m != null) {
                sendingMessages.remove(m);
            }
        }
        if(messages != null) {
            // replace sending message with sent message
            Message m = null;
            for(Message msg : messages) {
                if(StringUtils.equals(messageId, msg.getId())) {
                    m = msg;
                    break;
                }
            }
            if(m != null) {
                messages.remove(m);
            }
            messages.add(message);
        }
        if(viewMessages != null) {
            BaseMessage bm = null;
            for(BaseMessage msg : viewMessages) {
                if(StringUtils.equals(messageId, msg.getId())) {
                    bm = msg;
                    break;
                }
            }
            if(bm != null) {
                viewMessages.remove(bm);
            }
        }
        if(messages != null) {
            // Remaining pending messages are removed so that onMessagesLoaded adds each of them
            // back exactly once.
            if(sendingMessages != null) {
                messages.removeAll(sendingMessages);
            }
            onMessagesLoaded(messages);
        }
    }

    /**
     * Completes the two-step like update: when the update request succeeds, the message is fetched
     * by id, and when that fetch succeeds the fresh model replaces the row. Events for any other
     * request id, including the read updates from onMessagesLoaded, are ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        if(o instanceof SuccessEvent) {
            SuccessEvent event = (SuccessEvent)o;
            if(event.getRequestId().equals(updateMsgReqId)) {
                if(updateMsgReqId instanceof UpdateMessageRequestId) {
                    // The fetch id replaces the update id, so the next matching success takes the
                    // GetMessageRequestId branch; progress stays on through both steps.
                    updateMsgReqId = msgRepo.getMessage(Session.getCurrent(),
                            ((UpdateMessageRequestId) updateMsgReqId).getMessageId(), false);
                } else if(updateMsgReqId instanceof GetMessageRequestId) {
                    updateMsgReqId = null;
                    view.showProgress(false, null);
                    int index = findAndReplace((Message)event.getResult());
                    // A message not found in the lists gets no row update and no success text,
                    // though progress is still cleared.
                    if(index >= 0) {
                        view.notifyMessageUpdated(index, viewMessages.get(index));
                        view.showResult(resources.getString(R.string.info_msg_update_message));
                    }
                } else {
                    throw new UnsupportedOperationException("Unexpected request ID type");
                }
            }
        } else if(o instanceof FailureEvent) {
            FailureEvent event = (FailureEvent)o;
            // A failure in either step clears the pending id and the progress and shows the same
            // update error.
            if(event.getRequestId().equals(updateMsgReqId)) {
                updateMsgReqId = null;
                view.showProgress(false, null);
                view.showError(resources.getString(R.string.error_msg_update_message),
                        event.getError());
            }
        }
    }
}
