/*
 * Runs the two kinds of background requests of a poll editor on a SpiceManager that is started in
 * onStart and told to stop in onStop. Each request is tracked by its cache key, kept in fields
 * that are saved with the instance state. onStart hands a fresh listener to every tracked key, and
 * a listener that finds no running request reads the result from the cache instead. A listener's
 * forget drops the key and the cached result, and only a listener that still finds its key
 * reports. This way each outcome reaches the subclass once, even across recreation.
 */
package com.valrenex.gps.messaging;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.Poll;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewImageAttachmentRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewPollRequest;
import com.valrenex.tokknox.robospice.utils.CacheKeyUtils;

import java.util.ArrayList;

/**
 * Base of the poll editors of one group, named by the argument "ArgsKey.groupId". It does the
 * background work of the editor: an option image is prepared (NewImageAttachmentRequest gives its
 * thumbnail and image) and the poll is sent (NewPollRequest); subclasses hear the outcome through
 * the protected hooks. A created poll goes to the activity, which must implement {@link Listener}.
 * Requests still running when the fragment is recreated are picked up again by their cache keys.
 */
public abstract class BaseCreatePollFragment extends Fragment {

    public interface Listener {
        void onPollCreated(@NonNull BaseCreatePollFragment fragment, @NonNull Message pollMessage);
    }

    private static final String STATE_KEY_OPTION_ATT_REQ_KEYS = "StateKey.optionAttReqKeys";
    private static final String STATE_KEY_OPTION_ATT_REQ_INDEXES = "StateKey.optionAttReqIndexes";
    private static final String STATE_KEY_NEW_POLL_REQ_KEY = "StateKey.newPollReqKey";

    private final SpiceManager spiceMgr = new SpiceManager(MessagingApiService.class);
    private Listener listener;
    /** Cache keys of the option image requests in flight, with the option index of each. */
    private ArrayList<String> optionAttReqKeys = new ArrayList<>();
    /**
     * Kept parallel to optionAttReqKeys: entry i here belongs to key i, so both lists are always
     * changed together.
     */
    private ArrayList<Integer> optionAttReqIndexes = new ArrayList<>();
    /**
     * Key of the poll request in flight, or null; only one poll request is tracked at a time.
     */
    private String newPollReqKey;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the activity does not implement Listener.
        listener = (Listener) activity;
    }

    @Override
    public void onDetach() {
        // With the listener cleared, a poll that completes while detached is not handed to any
        // activity.
        listener = null;

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            ArrayList<String> keys = savedInstanceState.getStringArrayList(STATE_KEY_OPTION_ATT_REQ_KEYS);
            ArrayList<Integer> indexes = savedInstanceState.getIntegerArrayList(STATE_KEY_OPTION_ATT_REQ_INDEXES);
            // Both lists are restored together or not at all, so their positions stay paired.
            if (keys != null && indexes != null) {
                optionAttReqKeys = keys;
                optionAttReqIndexes = indexes;
            }
            newPollReqKey = savedInstanceState.getString(STATE_KEY_NEW_POLL_REQ_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!optionAttReqKeys.isEmpty()) {
            outState.putStringArrayList(STATE_KEY_OPTION_ATT_REQ_KEYS, optionAttReqKeys);
            outState.putIntegerArrayList(STATE_KEY_OPTION_ATT_REQ_INDEXES, optionAttReqIndexes);
        }
        if (newPollReqKey != null) {
            outState.putString(STATE_KEY_NEW_POLL_REQ_KEY, newPollReqKey);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Started before the listeners are added, because they are attached through this manager.
        spiceMgr.start(getActivity());

        // A request that finished while the fragment was stopped is not pending any more; its
        // listener then reads the result from the cache.
        for (int i = 0; i < optionAttReqKeys.size(); i++) {
            spiceMgr.addListenerIfPending(AttachmentsList.class, optionAttReqKeys.get(i),
                    new OptionAttachmentRequestListener(optionAttReqKeys.get(i), optionAttReqIndexes.get(i)));
        }
        if (newPollReqKey != null) {
            spiceMgr.addListenerIfPending(Message.class, newPollReqKey, new NewPollRequestListener(newPollReqKey));
        }
    }

    @Override
    public void onStop() {
        // The tracked keys are not cleared here, so onStart can find the requests again.
        spiceMgr.shouldStop();

        super.onStop();
    }

    /**
     * Tells whether the user has entered anything that leaving the screen would lose.
     */
    public boolean hasEdits() {
        // Subclasses override this; the base has no input of its own.
        return false;
    }

    /**
     * Prepares the image at the uri for the option at the index: its thumbnail and a copy of the
     * image, both temporary files. The outcome comes through
     * {@link #onOptionAttachmentPreparationSucceeded(int, AttachmentsList)} or
     * {@link #onOptionAttachmentPreparationFailed(int, Exception)}.
     */
    protected void prepareOptionAttachment(@NonNull Uri uri, int index) {
        String extension = MimeTypeUtils.getExtension(getActivity().getContentResolver(), uri);
        if (extension == null) {
            // jpg is used when no extension can be found for the uri.
            extension = "jpg";
        }

        String key = CacheKeyUtils.generateFromCurrentTime("PollOptionAttachment" + index);
        // The key is recorded before execute so that forget can find it whenever the result
        // arrives. Several images picked for the same index each get their own key, and each
        // reports.
        optionAttReqKeys.add(key);
        optionAttReqIndexes.add(index);
        spiceMgr.execute(new NewImageAttachmentRequest(getActivity(), uri, extension), key, -1L,
                new OptionAttachmentRequestListener(key, index));
    }

    protected abstract void onOptionAttachmentPreparationSucceeded(int index, @NonNull AttachmentsList attachments);

    protected abstract void onOptionAttachmentPreparationFailed(int index, Exception e);

    /**
     * Sends the poll to the group with the option images, in the order their indexes in the poll
     * options refer to. The outcome comes through {@link #onCreatePollSucceeded(Message)} or
     * {@link #onCreatePollFailed(SpiceException)}.
     */
    protected void sendPoll(@NonNull Poll poll, AttachmentsList attachments) {
        // Bundle.getString yields null if the argument is missing.
        String groupId = getArguments().getString("ArgsKey.groupId");
        // Apps that know no polls show this text instead.
        String fallbackText = getString(R.string.poll_compatibility_message_format, poll.getQuestion());

        // Replacing the key means that an earlier poll request still running finds its key gone in
        // forget and reports nothing.
        newPollReqKey = CacheKeyUtils.generateFromCurrentTime("NewPoll");
        spiceMgr.execute(new NewPollRequest(groupId, poll, attachments, fallbackText), newPollReqKey, -1L,
                new NewPollRequestListener(newPollReqKey));
    }

    /**
     * Hands the created poll to the activity.
     */
    protected void onCreatePollSucceeded(@NonNull Message pollMessage) {
        if (listener != null) {
            listener.onPollCreated(this, pollMessage);
        }
    }

    protected void onCreatePollFailed(SpiceException e) {
        if (e != null) {
            // Only logs. A subclass that overrides this must allow a null e, which is passed when
            // no result could be found.
            e.printStackTrace();
        }
    }

    private class OptionAttachmentRequestListener implements PendingRequestListener<AttachmentsList> {
        private final String key;
        private final int index;

        OptionAttachmentRequestListener(String key, int index) {
            this.key = key;
            this.index = index;
        }

        @Override
        public void onRequestNotFound() {
            // Reached when the request is no longer running; the result, if it finished, is read
            // from the cache and comes back to this same listener.
            spiceMgr.getFromCache(AttachmentsList.class, key, 0L, this);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            if (forget()) {
                onOptionAttachmentPreparationFailed(index, e);
            }
        }

        @Override
        public void onRequestSuccess(AttachmentsList result) {
            // A successful list must hold at least the thumbnail and the image, so fewer than two
            // items is reported as a failure with a null exception.
            if (result == null || result.size() < 2) {
                // Nothing in the cache either: the result is lost.
                onRequestFailure(null);
            } else if (forget()) {
                onOptionAttachmentPreparationSucceeded(index, result);
            }
        }

        /**
         * Drops the request and its cached result; returns whether it was still awaited, so each
         * outcome is reported once.
         */
        private boolean forget() {
            // The cached result is dropped even when the key is already gone, so no finished
            // result stays in the cache.
            spiceMgr.removeDataFromCache(AttachmentsList.class, key);
            int i = optionAttReqKeys.indexOf(key);
            if (i < 0) {
                return false;
            }
            optionAttReqKeys.remove(i);
            optionAttReqIndexes.remove(i);
            return true;
        }
    }

    private class NewPollRequestListener implements PendingRequestListener<Message> {
        private final String key;

        NewPollRequestListener(String key) {
            this.key = key;
        }

        @Override
        public void onRequestNotFound() {
            spiceMgr.getFromCache(Message.class, key, 0L, this);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            if (forget()) {
                onCreatePollFailed(e);
            }
        }

        @Override
        public void onRequestSuccess(Message result) {
            if (result == null) {
                onRequestFailure(null);
            } else if (forget()) {
                onCreatePollSucceeded(result);
            }
        }

        private boolean forget() {
            spiceMgr.removeDataFromCache(Message.class, key);
            // A key other than the current one belongs to a replaced or already reported request.
            if (!key.equals(newPollReqKey)) {
                return false;
            }
            newPollReqKey = null;
            return true;
        }
    }
}
