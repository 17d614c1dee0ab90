/*
 * Runs three poll actions as RoboSpice requests and reports each outcome to one optional Listener:
 * ending a poll, deleting a poll message and voting. Each action has one listener field that also
 * marks a request of that kind as in flight, and starting a second request of the same kind throws
 * until the first reports back. The owner must forward lifecycle calls: onSaveInstanceState stores
 * the in-flight message ids, onCreate rebuilds the listeners from them, and onStart restarts the
 * spice manager and reattaches them.
 */
package com.valrenex.tokknox.messaging.interactor;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingSpiceManager;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.EndPollRequest;
import com.valrenex.tokknox.messaging.robospice.request.VoteRequest;
import com.valrenex.tokknox.utils.StringSet;

public class PollHelper implements ActivityLifeCycleListener {

    /**
     * Only the message id is saved per action, because each listener derives its cache key from
     * that id, so the key survives recreation.
     */
    private static final String STATE_KEY_END_POLL_MESSAGE_ID = "PollHelper.StateKey.endPollMsgId";
    private static final String STATE_KEY_DELETE_POLL_MESSAGE_ID = "PollHelper.StateKey.delPollMsgId";
    private static final String STATE_KEY_VOTE_MESSAGE_ID = "PollHelper.StateKey.voteMsgId";

    private final Context context;
    private final MessagingSpiceManager spiceMgr;

    private Listener listener;

    /**
     * Non-null while a request of that kind has not yet delivered its outcome. It is set in the
     * action methods or in onCreate, and cleared only in the listeners' success and failure
     * callbacks.
     */
    private EndPollRequestListener endPollReqListener;
    private DeletePollRequestListener delPollReqListener;
    private VoteRequestListener voteReqListener;


    @Inject
    public PollHelper(@NonNull Context context, @NonNull MessagingSpiceManager spiceMgr) {
        this.context = context.getApplicationContext();
        this.spiceMgr = spiceMgr;
    }


    /**
     * May be null; outcomes that arrive while it is null are dropped, though the in-flight field
     * is still cleared.
     */
    public void setListener(@Nullable Listener l) {
        listener = l;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Rebuilds listeners without running any request; they are attached only in onStart, so
        // this must come first.
        if (savedInstanceState != null) {
            String value = savedInstanceState.getString(STATE_KEY_END_POLL_MESSAGE_ID);
            if (value != null) {
                endPollReqListener = new EndPollRequestListener(value);
            }
            value = savedInstanceState.getString(STATE_KEY_DELETE_POLL_MESSAGE_ID);
            if (value != null) {
                delPollReqListener = new DeletePollRequestListener(value);
            }
            value = savedInstanceState.getString(STATE_KEY_VOTE_MESSAGE_ID);
            if (value != null) {
                voteReqListener = new VoteRequestListener(value);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (endPollReqListener != null) {
            outState.putString(STATE_KEY_END_POLL_MESSAGE_ID, endPollReqListener.getMessageId());
        }
        if (delPollReqListener != null) {
            outState.putString(STATE_KEY_DELETE_POLL_MESSAGE_ID, delPollReqListener.getMessageId());
        }
        if (voteReqListener != null) {
            outState.putString(STATE_KEY_VOTE_MESSAGE_ID, voteReqListener.getMessageId());
        }
    }

    @Override
    public void onStart() {
        if (!spiceMgr.isStarted()) {
            spiceMgr.start(context);
        }

        if (endPollReqListener != null) {
            // If a request under this key is still running, the listener receives its result;
            // otherwise onRequestNotFound runs. The class argument matches each request's result
            // type: Message for ending a poll and voting, StringSet for deleting.
            spiceMgr.addListenerIfPending(
                    Message.class, endPollReqListener.getRequestCacheKey(), endPollReqListener);
        }
        if (delPollReqListener != null) {
            spiceMgr.addListenerIfPending(
                    StringSet.class, delPollReqListener.getRequestCacheKey(), delPollReqListener);
        }
        if (voteReqListener != null) {
            spiceMgr.addListenerIfPending(
                    Message.class, voteReqListener.getRequestCacheKey(), voteReqListener);
        }
    }

    @Override
    public void onStop() {
        if (spiceMgr.isStarted()) {
            spiceMgr.shouldStop();
        }
    }


    public void endPoll(@NonNull String messageId) {
        // Only one end-poll request is allowed at a time, across all message ids.
        if (endPollReqListener != null) {
            throw new UnsupportedOperationException("Another end poll request is in progress");
        }

        endPollReqListener = new EndPollRequestListener(messageId);
        // -1L is RoboSpice's always-expired duration, so an earlier cached result never replaces
        // the network call. The new result is still stored under the cache key, where
        // onRequestNotFound can read it.
        spiceMgr.execute(
                new EndPollRequest(messageId),
                endPollReqListener.getRequestCacheKey(),
                -1L,
                endPollReqListener);
    }

    public void deletePoll(@NonNull String messageId) {
        if (delPollReqListener != null) {
            throw new UnsupportedOperationException("Another delete message request is in progress");
        }

        // build the message id list
        StringSet msgIds = new StringSet();
        msgIds.add(messageId);

        delPollReqListener = new DeletePollRequestListener(messageId);
        spiceMgr.execute(
                new DeleteMessagesRequest(msgIds),
                delPollReqListener.getRequestCacheKey(),
                -1L,
                delPollReqListener);
    }

    public void vote(@NonNull String messageId,
                     @NonNull String userId,
                     @NonNull boolean[] selections) {
        if (voteReqListener != null) {
            throw new UnsupportedOperationException("Another vote request is in progress");
        }
        // This check runs before the listener is set, so a rejected call leaves no request marked
        // in flight. An empty or one-element array throws.
        if (selections.length <= 1) {
            throw new IllegalArgumentException("Must have at least two options in selections");
        }

        voteReqListener = new VoteRequestListener(messageId);
        spiceMgr.execute(
                new VoteRequest(messageId, userId, selections),
                voteReqListener.getRequestCacheKey(),
                -1L,
                voteReqListener);
    }

    public interface Listener {
        void onEndPollSucceeded(@NonNull Message message);

        void onEndPollFailed(@NonNull String messageId, @Nullable Exception ex);

        void onDeletePollSucceeded(@NonNull String messageId);

        void onDeletePollFailed(@NonNull String messageId, @Nullable Exception ex);

        void onVoteSucceeded(@NonNull Message message);

        void onVoteFailed(@NonNull String messageId, @Nullable Exception ex);
    }


    private class EndPollRequestListener implements PendingRequestListener<Message> {
        /**
         * Keys are prefixed per action. For message 42 they are EndPoll-42, DeleteMsg-42 and
         * Vote-42, so the three actions on one message never share a cached result.
         */
        private final String messageId, cacheKey;

        public EndPollRequestListener(@NonNull String messageId) {
            this.messageId = messageId;
            this.cacheKey = "EndPoll-" + messageId;
        }

        public String getMessageId() {
            return messageId;
        }

        public Object getRequestCacheKey() {
            return cacheKey;
        }

        @Override
        public void onRequestNotFound() {
            // The request finished while no listener was attached. 0L accepts a cached entry of
            // any age, and a value read this way arrives in onRequestSuccess, where null counts as
            // failure.
            spiceMgr.getFromCache(Message.class, cacheKey, 0L, this);
        }

        @Override
        public void onRequestSuccess(Message message) {
            // A null result is reported as a failure with a null exception, so the Listener's
            // failure methods can receive null.
            if (message == null) {
                onRequestFailure(null);
            }
            else {
                // The field is cleared before notifying, so the Listener may start another
                // end-poll request from inside the callback without hitting the in-progress check.
                endPollReqListener = null;
                if (listener != null) {
                    listener.onEndPollSucceeded(message);
                }
            }
        }

        @Override
        public void onRequestFailure(SpiceException ex) {
            endPollReqListener = null;
            if (listener != null) {
                listener.onEndPollFailed(messageId, ex);
            }
        }
    }

    private class DeletePollRequestListener implements PendingRequestListener<StringSet> {
        private String messageId, cacheKey;

        public DeletePollRequestListener(@NonNull String messageId) {
            this.messageId = messageId;
            this.cacheKey = "DeleteMsg-" + messageId;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getRequestCacheKey() {
            return cacheKey;
        }

        @Override
        public void onRequestNotFound() {
            spiceMgr.getFromCache(
                    StringSet.class, cacheKey, 0L, this);
        }

        @Override
        public void onRequestSuccess(StringSet result) {
            // Success needs a non-empty returned set, and its contents are not compared with
            // messageId. A null or empty set goes to onRequestFailure with a null exception.
            if (result == null || result.isEmpty()) {
                onRequestFailure(null);
            }
            else {
                delPollReqListener = null;
                if (listener != null) {
                    listener.onDeletePollSucceeded(messageId);
                }
            }
        }

        @Override
        public void onRequestFailure(SpiceException ex) {
            delPollReqListener = null;
            if (listener != null) {
                listener.onDeletePollFailed(messageId, ex);
            }
        }
    }

    private class VoteRequestListener implements PendingRequestListener<Message> {
        private final String messageId, cacheKey;

        public VoteRequestListener(@NonNull String messageId) {
            this.messageId = messageId;
            this.cacheKey = "Vote-" + messageId;
        }

        public String getMessageId() {
            return messageId;
        }

        public Object getRequestCacheKey() {
            return cacheKey;
        }

        @Override
        public void onRequestNotFound() {
            spiceMgr.getFromCache(Message.class, cacheKey, 0L, this);
        }

        @Override
        public void onRequestSuccess(Message message) {
            // Handled the same way as ending a poll: null counts as failure, and the field is
            // cleared before the Listener is told.
            if (message == null) {
                onRequestFailure(null);
            }
            else {
                voteReqListener = null;
                if (listener != null) {
                    listener.onVoteSucceeded(message);
                }
            }
        }

        @Override
        public void onRequestFailure(SpiceException ex) {
            voteReqListener = null;
            if (listener != null) {
                listener.onVoteFailed(messageId, ex);
            }
        }
    }
}
