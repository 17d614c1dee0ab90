/*
 * Turns picked media into message attachments. Image and video URIs become RoboSpice requests run
 * through a SpiceManager bound to MessagingApiService, and each request is tracked by a generated
 * key in reqListeners until it finishes. The pending requests are saved to a Bundle and rebuilt in
 * onCreate, and onStart reattaches their listeners, so results can still arrive after the host is
 * recreated. Results go to one ResultListener. onStart must run before any add call, because
 * execution needs a started manager; audio is built locally without a request.
 */
package com.valrenex.firsttouch.alerts;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.NewImageAttachmentRequest;
import com.valrenex.tokknox.messaging.robospice.request.NewVideoAttachmentRequest;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AttachmentProcessor {
    private static final String TAG = "AttachmentProcessor";

    /**
     * These three keys store parallel arrays; index i in each describes the same request.
     */
    private static final String STATE_KEY_REQUEST_KEYS = "StateKey.reqKeys";
    private static final String STATE_KEY_REQUEST_MEDIA_TYPES = "StateKey.mediaTypes";
    private static final String STATE_KEY_REQUEST_URIS = "StateKey.uris";

    private SpiceManager spiceMgr;
    private Context context;
    private LinkedList<AttachmentRequestListener> reqListeners;
    private ResultListener listener;
    /**
     * Counts keys generated by this instance and makes keys created in the same millisecond
     * different.
     */
    private int count;

    public AttachmentProcessor(@NonNull Context context) {
        spiceMgr = new SpiceManager(MessagingApiService.class);
        // Only the application context is kept, so the processor does not hold the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    private String generateKey() {
        // For example, the third key made at millisecond T is "T-3".
        return String.format("%d-%d", System.currentTimeMillis(), ++count);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String[] keys = savedInstanceState.getStringArray(STATE_KEY_REQUEST_KEYS);
            String[] mediaTypes = savedInstanceState.getStringArray(STATE_KEY_REQUEST_MEDIA_TYPES);
            Uri[] uris = (Uri[])savedInstanceState.getParcelableArray(STATE_KEY_REQUEST_URIS);
            // Restore happens only when all three arrays are present. The arrays must have equal
            // lengths, because they are indexed by the keys' length.
            if (keys != null && mediaTypes != null && uris != null) {
                reqListeners = new LinkedList<AttachmentRequestListener>();
                // The loop runs backwards, so saved order [A, B] is restored as [B, A].
                for (int i = keys.length - 1; i >= 0; --i) {
                    Request req = new Request(keys[i], mediaTypes[i], uris[i]);
                    AttachmentRequestListener l = new AttachmentRequestListener(req);
                    reqListeners.add(l);
                }
            }
        }
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is written when no request is pending, so onCreate then leaves reqListeners
        // null.
        if (reqListeners != null && reqListeners.size() > 0) {
            String[] keys = new String[reqListeners.size()];
            String[] mediaTypes = new String[keys.length];
            Uri[] uris = new Uri[keys.length];
            int i = 0;
            for (AttachmentRequestListener l : reqListeners) {
                Request req = l.getRequest();
                keys[i] = req.getKey();
                mediaTypes[i] = req.getMediaType();
                uris[i] = req.getUri();
                ++i;
            }
            outState.putStringArray(STATE_KEY_REQUEST_KEYS, keys);
            outState.putStringArray(STATE_KEY_REQUEST_MEDIA_TYPES, mediaTypes);
            outState.putParcelableArray(STATE_KEY_REQUEST_URIS, uris);
        }
    }

    public void onStart() {
        spiceMgr.start(context);
        if (reqListeners != null) {
            for (AttachmentRequestListener l : reqListeners) {
                // Rebuilt listeners are reattached by key. If the request is no longer pending,
                // RoboSpice calls onRequestNotFound, which reads the result from the cache
                // instead.
                spiceMgr.addListenerIfPending(AttachmentsList.class, l.getRequest().getKey(), l);
            }
        }
    }

    public void onStop() {
        spiceMgr.shouldStop();
    }

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Linear search by key; returns null when no pending request matches.
     */
    public Request findRequest(@NonNull String key) {
        Request result = null;
        if (reqListeners != null && reqListeners.size() > 0) {
            for (AttachmentRequestListener l : reqListeners) {
                Request req = l.getRequest();
                if (StringUtils.equals(key, req.getKey())) {
                    result = req;
                    break;
                }
            }
        }
        return result;
    }

    public AttachmentsList addAudioAttachment(@NonNull Uri uri, @NonNull String format, long durationMs) {
        // For example, a duration of 0 throws, so the caller must measure a positive length.
        if (durationMs <= 0) {
            throw new IllegalArgumentException("Must supply a positive duration");
        }
        Attachment.Info info = new Attachment.Info();
        info.setDurationMs(durationMs);
        info.setFormat(format);
        // The URI path is stored as the file name.
        info.setFileName(uri.getPath());

        Attachment att = new Attachment();
        att.setType("audio");
        att.setInfo(info);

        AttachmentsList attList = new AttachmentsList(1);
        attList.add(att);
        return attList;
    }

    public Request addImageAttachment(@NonNull Uri uri) {
        Request req = new Request(generateKey(), "image", uri);
        AttachmentRequestListener listener = new AttachmentRequestListener(req);
        if (reqListeners == null) {
            reqListeners = new LinkedList<AttachmentRequestListener>();
        }
        reqListeners.add(listener);

        // The content resolver supplies the extension, with "jpg" used when none is found.
        String extension = MimeTypeUtils.getExtension(context.getContentResolver(), uri);
        if (extension == null) {
            extension = "jpg";
        }
        // The request key is also the cache key, which lets a recreated processor find the result
        // later.
        spiceMgr.execute(new NewImageAttachmentRequest(context, uri, extension), req.getKey(), -1L, listener);
        return req;
    }

    public Request addVideoAttachment(@NonNull Uri uri) {
        Request req = new Request(generateKey(), "video", uri);
        AttachmentRequestListener listener = new AttachmentRequestListener(req);
        if (reqListeners == null) {
            reqListeners = new LinkedList<AttachmentRequestListener>();
        }
        reqListeners.add(listener);

        spiceMgr.execute(new NewVideoAttachmentRequest(context, uri), req.getKey(), -1L, listener);
        return req;
    }

    public Request addGalleryAttachment(@NonNull Uri uri) {
        Request request = null;
        String mimeType = null;
        String scheme = uri.getScheme();
        // For content URIs the MIME type comes from the resolver, and for file URIs it comes from
        // the file extension. Any other scheme leaves it null.
        if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, scheme)) {
            mimeType = context.getContentResolver().getType(uri);
        } else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_FILE, scheme)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        // A null or unmatched type, such as "audio/mpeg", falls through to the log and null is
        // returned.
        if (StringUtils.startsWithIgnoreCase(mimeType, "image/")) {
            request = addImageAttachment(uri);
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "video/")) {
            request = addVideoAttachment(uri);
        } else {
            TokKnoxLog.e(TAG, "Unsupported MIME type %s of URI %s!", mimeType, uri);
        }
        return request;
    }

    /**
     * Identifies one tracked request. The constructor is private, so only the processor creates
     * instances.
     */
    public static class Request {
        private String key;
        private String mediaType;
        private Uri uri;

        private Request(@NonNull String key, @NonNull String mediaType, @NonNull Uri uri) {
            this.key = key;
            this.mediaType = mediaType;
            this.uri = uri;
        }

        public String getKey() {
            return key;
        }

        public String getMediaType() {
            return mediaType;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /**
     * An inner class, because its callbacks update the outer reqListeners list and notify the
     * outer ResultListener.
     */
    private class AttachmentRequestListener implements PendingRequestListener<AttachmentsList> {
        private Request request;

        public AttachmentRequestListener(@NonNull Request req) {
            this.request = req;
        }

        public Request getRequest() {
            return request;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // The request is dropped from tracking before the result listener is told, so
            // findRequest no longer returns it during the callback.
            reqListeners.remove(this);
            if (e != null) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onRequestFailed(AttachmentProcessor.this, request, e);
            }
        }

        @Override
        public void onRequestSuccess(AttachmentsList result) {
            if (result != null) {
                reqListeners.remove(this);
                if (listener != null) {
                    listener.onRequestSucceeded(AttachmentProcessor.this, request, result);
                }
            } else {
                // A null result is reported as a failure with a null cause.
                onRequestFailure(null);
            }
            // The cached result is removed after success and after a null result, but not after a
            // failure that RoboSpice reports directly.
            clearCache();
        }

        @Override
        public void onRequestNotFound() {
            spiceMgr.getFromCache(AttachmentsList.class, request.getKey(), 0L, this);
        }

        private void clearCache() {
            Future<?> future = spiceMgr.removeDataFromCache(AttachmentsList.class, request.getKey());
            try {
                // This blocks the callback thread for at most one second. A timeout or any other
                // error is only printed.
                future.get(1L, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface ResultListener {
        /**
         * The cause is null when the request returned no result.
         */
        void onRequestFailed(@NonNull AttachmentProcessor processor, @NonNull Request request, Exception cause);
        void onRequestSucceeded(@NonNull AttachmentProcessor processor, @NonNull Request request, @NonNull AttachmentsList attachments);
    }
}
