/*
 * Assembles a new message and hands it to the hosting activity's OutBox when send is tapped. Audio
 * is added at once, while image and video become RoboSpice requests keyed by the composer view key
 * and tracked in attReqListeners until success merges their results into the attachments list or
 * failure removes the view. The message text is folded into the same list as a single "text"
 * attachment just before sending. Across recreation, running request keys and finished attachments
 * go into the state bundle; onCreateView rebuilds the views and onStart reattaches listeners.
 */
package com.valrenex.tokknox.messaging.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.OutBox;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewImageAttachmentRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewVideoAttachmentRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * A fragment for creating a new message.
 */
public class MessageComposerFragment extends Fragment {
    private static final String TAG = "NewMessageFrag";

    /**
     * Bundle keys: one for the cache keys of requests still running, one for the attachments list
     * as Gson JSON.
     */
    private static final String STATE_KEY_NEW_ATTACHMENT_REQUEST_CACHE_KEYS = "StateKey.newAttReqCacheKeys";
    private static final String STATE_KEY_NEW_MSG_ATTACHMENTS = "StateKey.newMsgAtts";

    /**
     * The hosting activity, which must implement OutBox; set in onAttach.
     */
    private OutBox outbox;

    private MessageComposer msgComposer;

    private SpiceManager spiceMgr;
    /**
     * Listeners of running attachment requests, keyed by the composer view key that also serves as
     * the request cache key; created lazily.
     */
    private Map<String, PendingRequestListener<AttachmentsList>> attReqListeners;

    /**
     * Cache keys restored from saved state, consumed and cleared by the next onStart.
     */
    private String[] attKeys;
    /**
     * Every finished attachment of the message being written, in insertion order; null or empty
     * when there is none.
     */
    private AttachmentsList attachments;

    public MessageComposerFragment() {
        super();

        // Created here but started and stopped with the fragment's onStart and onStop.
        spiceMgr = new SpiceManager(MessagingApiService.class);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        outbox = (OutBox)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Either value may be absent, since onSaveInstanceState writes each only when it is
            // not empty.
            attKeys = savedInstanceState.getStringArray(STATE_KEY_NEW_ATTACHMENT_REQUEST_CACHE_KEYS);

            String json = savedInstanceState.getString(STATE_KEY_NEW_MSG_ATTACHMENTS);
            if (json != null) {
                attachments = GsonFactory.obtain().fromJson(json, AttachmentsList.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_message_composer, container, false);
        msgComposer = (MessageComposer)layout.findViewById(R.id.newMessageView);
        msgComposer.setOnSendButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps at most one text attachment: an existing one is updated, so a send the
                // outbox rejects followed by another tap does not add a second; blank text removes
                // it.
                String msgText = msgComposer.getMessageText();

                if (StringUtils.isNotBlank(msgText)) {
                    Attachment text = null;
                    if (attachments != null && attachments.size() > 0) {
                        for(Attachment a : attachments) {
                            if (StringUtils.equals("text", a.getType())) {
                                text = a;
                                break;
                            }
                        }
                    }

                    if (text == null) {
                        text = new Attachment();
                        text.setType("text");
                        text.setText(msgText);

                        if (attachments == null) {
                            attachments = new AttachmentsList();
                        }

                        attachments.add(text);
                    }
                    else {
                        text.setText(msgText);
                    }
                }
                else {
                    Attachment text = null;
                    if (attachments != null && attachments.size() > 0) {
                        for(Attachment a : attachments) {
                            if (StringUtils.equals("text", a.getType())) {
                                text = a;
                                break;
                            }
                        }
                    }

                    if (text != null && attachments != null) {
                        attachments.remove(text);
                    }
                }

                // Nothing is sent when the list is empty, e.g. blank text and no media; when
                // addNewMessage returns false the list and views are kept for another try.
                if (attachments != null && attachments.size() > 0) {
                    if (outbox.addNewMessage(attachments)) {
                        attachments = null;
                        msgComposer.clear();
                    }
                }
            }
        });

        msgComposer.setOnAttachmentRemovedListener(new MessageComposer.OnAttachmentRemovedListener() {
            @Override
            public void onAttachmentRemoved(MessageComposer bar, AttachmentsList attList) {
                // Removes the attachments from the message, then deletes the temporary files made
                // for them; the user's own files stay. A failed delete is only logged.
                attachments.removeAll(attList);

                for (Attachment a : attList) {
                    Attachment.Info info = a.getInfo();
                    String fileName = info != null && info.isCleanupRequired() ? info.getFileName() : null;
                    if (StringUtils.isNotBlank(fileName)) {
                        try {
                            if (! new File(fileName).delete()) {
                                TokKnoxLog.w(TAG, "Failed to delete file %s after removing the corresponding attachment!", fileName);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        if (attachments != null && attachments.size() > 0) {
            // Restore the attachment views; a thumbnail is grouped with the attachment that follows it
            int i = 0;
            Attachment preview = null;
            for (Attachment a : attachments) {
                final String type = a.getType();
                if (StringUtils.equalsIgnoreCase(type, "thumbnail")) {
                    preview = a;
                }
                else {
                    // Example: [thumbnail T, video V, audio A] gives view 0 the list [T, V] and
                    // view 1 [A]; i works as a position because the composer starts empty here and
                    // each call appends one view.
                    final AttachmentsList attList = new AttachmentsList(2);

                    if (preview != null) {
                        attList.add(preview);
                        preview = null;
                    }

                    attList.add(a);
                    msgComposer.addAttachmentView(type);
                    msgComposer.setAttachments(i++, attList);
                }
            }
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only requests still running are saved; their keys let onStart reattach listeners after
        // recreation.
        if (attReqListeners != null && attReqListeners.size() > 0) {
            Set<String> keys = attReqListeners.keySet();
            String[] arr = new String[keys.size()];
            int i = 0;
            for (String k : keys) {
                arr[i++] = k;
            }

            outState.putStringArray(STATE_KEY_NEW_ATTACHMENT_REQUEST_CACHE_KEYS, arr);
        }

        if (attachments != null && attachments.size() > 0) {
            // Finished attachments are saved as JSON and rebuilt into views in onCreateView.
            outState.putString(STATE_KEY_NEW_MSG_ATTACHMENTS, GsonFactory.obtain().toJson(attachments));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        spiceMgr.start(getActivity());

        // Reattaches a listener for each restored key not already tracked; if the request is no
        // longer pending, the listener's onRequestNotFound reads the result from the cache
        // instead.
        if (attKeys != null) {
            if (attReqListeners == null) {
                attReqListeners = new HashMap<>();
            }

            for (String key : attKeys) {
                if (! attReqListeners.containsKey(key)) {
                    PendingRequestListener<AttachmentsList> l = new AttachmentRequestListener(key);
                    attReqListeners.put(key, l);
                    spiceMgr.addListenerIfPending(AttachmentsList.class, key, l);
                }
            }

            // Cleared so that later starts do not reattach keys whose requests have since finished
            // and left the map.
            attKeys = null;
        }
    }

    @Override
    public void onStop() {
        // Stops the spice manager before the fragment's own stop.
        spiceMgr.shouldStop();

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_message_composer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Opens the source picker as a child fragment; the chosen source goes to the hosting
        // activity, which implements its listener.
        if (R.id.action_add_attachment == item.getItemId()) {
            AddAttachmentDialog attachDlg = new AddAttachmentDialog();
            attachDlg.show(getChildFragmentManager(), "addAttachDlg");

            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Adds a loading image view, then runs the request under that view's key, so its result or
     * failure reaches the matching view; the extension defaults to jpg when the resolver gives
     * none.
     */
    public void addImageAttachment(@NonNull Uri uri) {
        String key = msgComposer.addAttachmentView("image");
        PendingRequestListener<AttachmentsList> listener = new AttachmentRequestListener(key);
        if (attReqListeners == null) {
            attReqListeners = new HashMap<>();
        }
        attReqListeners.put(key, listener);

        String extension = MimeTypeUtils.getExtension(getActivity().getContentResolver(), uri);
        if (extension == null) {
            extension = "jpg";
        }

        spiceMgr.execute(new NewImageAttachmentRequest(getActivity(), uri, extension), key, -1L, listener);
    }

    /**
     * Audio needs no request: the recorded file becomes one attachment that goes into the message
     * list and fills a new view at once, so sending is not held back. A duration of zero or less
     * throws IllegalArgumentException.
     */
    public void addAudioAttachment(@NonNull Uri uri, @NonNull String format, long durationMs) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("Must supply a positive duration");
        }

        Attachment.Info info = new Attachment.Info();
        info.setDurationMs(durationMs);
        info.setFormat(format);
        info.setFileName(uri.getPath());
        // The recorder's file is a temporary one, removed once sent or discarded.
        info.setCleanupRequired(true);

        Attachment att = new Attachment();
        att.setType("audio");
        att.setInfo(info);

        AttachmentsList attList = new AttachmentsList(1);
        attList.add(att);

        if (attachments == null) {
            attachments = new AttachmentsList();
        }

        attachments.addAll(attList);

        String key = msgComposer.addAttachmentView("audio");
        msgComposer.setAttachments(key, attList);
    }

    /**
     * Same flow as addImageAttachment, but the request takes no file extension.
     */
    public void addVideoAttachment(@NonNull Uri uri) {
        String key = msgComposer.addAttachmentView("video");
        PendingRequestListener<AttachmentsList> listener = new AttachmentRequestListener(key);
        if (attReqListeners == null) {
            attReqListeners = new HashMap<>();
        }
        attReqListeners.put(key, listener);

        spiceMgr.execute(new NewVideoAttachmentRequest(getActivity(), uri), key, -1L, listener);
    }

    /**
     * Finds the MIME type from the content resolver for content URIs or from the file extension
     * for file URIs; other schemes leave it null, and a null or non-image, non-video type only
     * logs and shows an error toast.
     */
    public void addGalleryAttachment(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        String mimeType = null;

        if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, scheme)) {
            mimeType = getActivity().getContentResolver().getType(uri);
        }
        else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_FILE, scheme)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }

        if (StringUtils.startsWithIgnoreCase(mimeType, "image/")) {
            addImageAttachment(uri);
        }
        else if (StringUtils.startsWithIgnoreCase(mimeType, "video/")) {
            addVideoAttachment(uri);
        }
        else {
            TokKnoxLog.e(TAG, "Unsupported MIME type %s of URI %s!", mimeType, uri);
            Toast.makeText(getActivity(), getString(R.string.error_msg_unsupported_message_attachment), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Completion handler for one image or video request, tied to one composer view key; it works
     * on the fragment's own fields, so it sees the current attachments list and views.
     */
    private class AttachmentRequestListener implements PendingRequestListener<AttachmentsList> {
        private String key;

        public AttachmentRequestListener(String key) {
            this.key = key;
        }

        @Override
        public void onRequestNotFound() {
            // The request is no longer pending, e.g. it finished while the fragment was recreated,
            // so the result is read from the cache under the same key and arrives at
            // onRequestSuccess or onRequestFailure.
            spiceMgr.getFromCache(AttachmentsList.class, key, 0L, this);
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // Stops tracking the key and removes the loading view, so it no longer holds back
            // sending.
            attReqListeners.remove(key);

            if (e != null) {
                e.printStackTrace();
            }

            msgComposer.removeAttachmentView(key);

            ProgressUtils.showErrorToast(
                    getActivity(),
                    e,
                    R.string.error_msg_new_message_attachment
            );
        }

        @Override
        public void onRequestSuccess(AttachmentsList result) {
            // A null result is handled as a failure; in both cases the cached entry is removed
            // afterwards.
            if (result != null) {
                attReqListeners.remove(key);

                if (attachments == null) {
                    attachments = new AttachmentsList();
                }

                // Results go both into the message list and into the view's Info, so deleting the
                // view later removes these same entries from the list.
                attachments.addAll(result);

                msgComposer.setAttachments(key, result);
            }
            else {
                TokKnoxLog.w(TAG, "Cache key %s found but result not found. Treat as error.", key);

                onRequestFailure(null);
            }

            clearCache();
        }

        /**
         * Waits up to one second for the cache removal; a timeout or error is only printed, and
         * the entry may stay.
         */
        private void clearCache() {
            Future<?> future = spiceMgr.removeDataFromCache(AttachmentsList.class, key);
            try {
                future.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
