/*
 * Runs single-message fetches and status updates through RoboSpice in step with the host
 * activity's lifecycle, and publishes each outcome as a success, failure or cache-miss event on an
 * Observable event source. Each call builds a RequestId that also serves as the RoboSpice cache
 * key and is kept in requestIds while in flight. The id list is saved in the instance state
 * bundle. After recreation, onCreate restores it and onStart reattaches listeners to requests
 * still pending, or reads the cache when a request has already finished.
 */
package com.valrenex.tokknox.messaging.robospice;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.messaging.interactor.MessageRepository;
import com.valrenex.tokknox.messaging.interactor.request.GetMessageRequestId;
import com.valrenex.tokknox.messaging.interactor.request.UpdateMessageRequestId;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.request.GetMessageRequest;
import com.valrenex.tokknox.messaging.robospice.request.UpdateMessageStatusRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;

import java.util.ArrayList;
import java.util.Observable;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class SpiceMessageRepository implements MessageRepository, ActivityLifeCycleListener {
    private static final String STATE_KEY_REQUEST_IDS = "SpiceMsgRepo.StateKey.requestIds";
    private final ApiEventsSource eventSource = new ApiEventsSource();
    private final Context context;
    private final MessagingSpiceManager spiceManager;
    /**
     * Ids of requests started and not yet finished; an ArrayList because
     * Bundle.putParcelableArrayList needs one. Null until the first request or a restore.
     */
    private ArrayList<RequestId> requestIds;

    @Inject
    public SpiceMessageRepository(@NonNull Context context, @NonNull MessagingSpiceManager spiceManager) {
        this.context = context;
        this.spiceManager = spiceManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Must run before onStart, which reads this list to reattach listeners.
            requestIds = savedInstanceState.getParcelableArrayList(STATE_KEY_REQUEST_IDS);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // An empty list is not saved, so a restore then yields null instead of an empty list; the
        // methods below create the list when it is null.
        if (requestIds != null && !requestIds.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_REQUEST_IDS, requestIds);
        }
    }

    @Override
    public void onStart() {
        // Listeners are reattached only when this call actually starts the manager, so repeated
        // onStart calls while it runs add no duplicate listeners.
        if (!spiceManager.isStarted()) {
            spiceManager.start(context);

            if (requestIds != null) {
                for (RequestId requestId : requestIds) {
                    // The id's type picks the result class and listener to reattach; ids of any
                    // other type are ignored.
                    if (requestId instanceof GetMessageRequestId) {
                        spiceManager.addListenerIfPending(
                                Message.class, requestId,
                                new GetMessageRequestListener((GetMessageRequestId) requestId));
                    } else if (requestId instanceof UpdateMessageRequestId) {
                        spiceManager.addListenerIfPending(
                                ApiResponse.class, requestId,
                                new UpdateMessageRequestListener((UpdateMessageRequestId) requestId));
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (spiceManager.isStarted()) {
            // Ids stay in requestIds across a stop, so the next onStart can reattach listeners to
            // requests still running.
            spiceManager.shouldStop();
        }
    }

    @NonNull
    @Override
    public Observable getEventSource() {
        return eventSource;
    }

    @NonNull
    @Override
    public GetMessageRequestId getMessage(@NonNull Session session, @NonNull String messageId, boolean fromCache) {
        GetMessageRequestId requestId = new GetMessageRequestId(session, messageId, fromCache);

        if (requestIds == null) {
            requestIds = new ArrayList<>();
        }

        // A call equal, by RequestId.equals, to one still in flight starts nothing and only
        // returns the existing id.
        if (!requestIds.contains(requestId)) {
            requestIds.add(requestId);
            PendingRequestListener<Message> listener = new GetMessageRequestListener(requestId);
            if (fromCache) {
                // ALWAYS_RETURNED accepts a cached entry of any age; ALWAYS_EXPIRED below skips
                // the cache and goes to the network, and RoboSpice stores the result under
                // requestId.
                spiceManager.getFromCache(Message.class, requestId, DurationInMillis.ALWAYS_RETURNED, listener);
            } else {
                GetMessageRequest req = new GetMessageRequest(session, messageId);
                spiceManager.execute(req, requestId, DurationInMillis.ALWAYS_EXPIRED, listener);
            }
        }

        return requestId;
    }

    @NonNull
    @Override
    public UpdateMessageRequestId updateMessage(@NonNull Session session, @NonNull String messageId, @NonNull Message.Status newStatus) {
        UpdateMessageRequestId requestId = new UpdateMessageRequestId(session, messageId, newStatus);

        if (requestIds == null) {
            requestIds = new ArrayList<>();
        }

        if (!requestIds.contains(requestId)) {
            requestIds.add(requestId);

            // Both the read and the liked flag of newStatus are sent in one request.
            UpdateMessageStatusRequest req =
                    new UpdateMessageStatusRequest
                            .Builder(session, messageId)
                            .read(newStatus.isRead())
                            .liked(newStatus.isLiked())
                            .build();

            spiceManager.execute(req, requestId, DurationInMillis.ALWAYS_EXPIRED, new UpdateMessageRequestListener(requestId));
        }

        return requestId;
    }

    private class GetMessageRequestListener implements PendingRequestListener<Message> {
        private final GetMessageRequestId requestId;

        public GetMessageRequestListener(@NonNull GetMessageRequestId requestId) {
            this.requestId = requestId;
        }

        /**
         * Called when reattaching finds no pending request for this key; the cached result stored
         * under the same key is fetched and goes through onRequestSuccess as usual.
         */
        @Override
        public void onRequestNotFound() {
            spiceManager.getFromCache(Message.class, requestId, DurationInMillis.ALWAYS_RETURNED, this);
        }

        @Override
        public void onRequestSuccess(Message message) {
            // A null message is a cache miss for cache lookups but a failure with no exception for
            // network fetches, including the fallback cache lookup after onRequestNotFound.
            if (message == null) {
                if (requestId.isFromCache()) {
                    requestIds.remove(requestId);
                    eventSource.notifyCacheMiss(requestId);
                } else {
                    onRequestFailure(null);
                }
            } else {
                requestIds.remove(requestId);
                eventSource.notifySuccess(requestId, message);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Every final outcome removes the id, so the same request can be issued again later.
            requestIds.remove(requestId);
            eventSource.notifyFailure(requestId, spiceException);
        }
    }

    private class UpdateMessageRequestListener implements PendingRequestListener<ApiResponse> {
        private final UpdateMessageRequestId requestId;

        public UpdateMessageRequestListener(@NonNull UpdateMessageRequestId requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onRequestNotFound() {
            spiceManager.getFromCache(ApiResponse.class, requestId, DurationInMillis.ALWAYS_RETURNED, this);
        }

        @Override
        public void onRequestSuccess(ApiResponse apiResponse) {
            // Success needs a non-null response whose isSucceeded is true, and its event carries
            // no payload. Anything else, including a null from the fallback cache lookup, is
            // reported as a failure with a null exception.
            if (apiResponse != null && apiResponse.isSucceeded()) {
                requestIds.remove(requestId);
                eventSource.notifySuccess(requestId, null);
            } else {
                onRequestFailure(null);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            requestIds.remove(requestId);
            eventSource.notifyFailure(requestId, spiceException);
        }
    }
}
