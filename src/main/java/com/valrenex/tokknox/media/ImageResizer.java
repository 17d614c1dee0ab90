/*
 * Runs photo resize jobs on a RoboSpice manager tied to an activity's lifecycle and reports each
 * outcome to one optional Listener. Requests made while the manager is stopped are queued in
 * pendingOperations and run in onStart(). Submitted ones are tracked in requestIds and also passed
 * as their cache keys. Both lists are kept across recreation in the saved-instance Bundle, and on
 * restart listeners are re-attached to jobs still pending. With deleteOnDone set, a file: source
 * is removed once the job ends, whether it succeeds or fails.
 */
package com.valrenex.tokknox.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.media.robospice.request.ResizePhotoRequest;
import com.valrenex.tokknox.robospice.LocalTaskSpiceManager;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ImageResizer implements ActivityLifeCycleListener {
    private static final String STATE_KEY_PENDING_OPERATIONS = "ImageResizer.pendingOps";
    private static final String STATE_KEY_REQUEST_IDS = "ImageResizer.requestIds";
    private final Context context;
    private final LocalTaskSpiceManager spiceMgr;
    private Listener listener;
    private ArrayList<ImageResizerRequestId> pendingOperations;
    private ArrayList<ImageResizerRequestId> requestIds;

    @Inject
    public ImageResizer(@NonNull Context context, @NonNull LocalTaskSpiceManager spiceMgr) {
        // The application context is kept so that this instance does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.spiceMgr = spiceMgr;
    }

    public void setListener(@Nullable Listener newListener) {
        listener = newListener;
    }

    @NonNull
    public ImageResizerRequestId resize(@NonNull Uri uri, int size, boolean deleteOnDone) {
        final ImageResizerRequestId requestId = new ImageResizerRequestId(uri, size, deleteOnDone);
        // Before onStart(), the id is only queued. Queuing the same uri, size and flag twice
        // stores them once, because ImageResizerRequestId compares by value.
        if (spiceMgr.isStarted()) {
            resize(requestId);
        } else {
            if (pendingOperations == null) {
                pendingOperations = new ArrayList<>();
            }
            if (!pendingOperations.contains(requestId)) {
                pendingOperations.add(requestId);
            }
        }
        return requestId;
    }

    private void resize(ImageResizerRequestId requestId) {
        if (requestIds == null) {
            requestIds = new ArrayList<>();
        }
        // An id that is already in flight is not submitted again. The caller still gets back an
        // equal id and shares the one result.
        if (!requestIds.contains(requestId)) {
            requestIds.add(requestId);
            spiceMgr.execute(new ResizePhotoRequest(context, requestId.getUri(), requestId.getSize()),
                             requestId,
                             -1L,
                             new ResizePhotoRequestListener(requestId));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the lists saved by onSaveInstanceState(). A list that was empty was not
            // saved and comes back null, and the rest of the class treats null as empty.
            requestIds = savedInstanceState.getParcelableArrayList(STATE_KEY_REQUEST_IDS);
            pendingOperations = savedInstanceState.getParcelableArrayList(STATE_KEY_PENDING_OPERATIONS);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (requestIds != null && !requestIds.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_REQUEST_IDS, requestIds);
        }
        if (pendingOperations != null && !pendingOperations.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_PENDING_OPERATIONS, pendingOperations);
        }
    }

    @Override
    public void onStart() {
        // Listeners are re-attached before the queue is drained. The queue is then set to null, so
        // each queued id is submitted once.
        if (!spiceMgr.isStarted()) {
            spiceMgr.start(context);

            if (requestIds != null) {
                for (ImageResizerRequestId requestId : requestIds) {
                    // Reconnects to jobs that kept running while the manager was stopped. A job
                    // the manager no longer knows about leads to onRequestNotFound().
                    spiceMgr.addListenerIfPending(Uri.class, requestId, new ResizePhotoRequestListener(requestId));
                }
            }

            if (pendingOperations != null) {
                for (ImageResizerRequestId requestId : pendingOperations) {
                    resize(requestId);
                }
                pendingOperations = null;
            }
        }
    }

    @Override
    public void onStop() {
        if (spiceMgr.isStarted()) {
            // Ids stay in requestIds while the manager is stopped, so onStart() can re-attach to
            // them.
            spiceMgr.shouldStop();
        }
    }

    public interface Listener {
        void onImageResizeFailed(@NonNull ImageResizer sender, @NonNull ImageResizerRequestId requestId, @Nullable Throwable error);

        void onImageResizeSucceeded(@NonNull ImageResizer sender, @NonNull ImageResizerRequestId requestId, @NonNull Uri result);
    }

    private class ResizePhotoRequestListener implements PendingRequestListener<Uri> {
        private final ImageResizerRequestId requestId;

        public ResizePhotoRequestListener(@NonNull ImageResizerRequestId requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // The id is removed before the Listener is called, so the Listener can submit the same
            // id again from inside its callback.
            requestIds.remove(requestId);
            if (requestId.isDeleteOnDone()) {
                deleteProcessedPhoto();
            }

            if (listener != null) {
                listener.onImageResizeFailed(ImageResizer.this, requestId, spiceException);
            }
        }

        @Override
        public void onRequestSuccess(Uri uri) {
            if (uri != null) {
                requestIds.remove(requestId);
                if (requestId.isDeleteOnDone()) {
                    deleteProcessedPhoto();
                }

                if (listener != null) {
                    listener.onImageResizeSucceeded(ImageResizer.this, requestId, uri);
                }
            } else {
                // A null result is treated as a failure with a null error, which
                // Listener.onImageResizeFailed accepts.
                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestNotFound() {
            // When the job is no longer pending, the result is looked up in the cache under the
            // same key and delivered to this listener.
            spiceMgr.getFromCache(Uri.class, requestId, 0L, this);
        }

        private void deleteProcessedPhoto() {
            // Only file: URIs are deleted, with the scheme compared case-insensitively; other
            // schemes are left alone. A failed delete is only logged.
            if (StringUtils.equalsIgnoreCase(requestId.getUri().getScheme(), ContentResolver.SCHEME_FILE)) {
                final String path = requestId.getUri().getPath();
                final boolean deleted = new File(path).delete();
                if (!deleted) {
                    TokKnoxLog.w("ImageProcessing", "Failed to delete processed photo at %s", path);
                }
            }
        }
    }
}
