/*
 * Base for interactors that run RoboSpice requests and report results to java.util.Observer
 * subscribers through an ApiEventsSource. Subclasses add a request id with enqueueRequest when
 * they issue a request; the listener classes below remove it and notify success, failure or cache
 * miss when the result arrives. Pending ids outlive activity recreation: they are saved to the
 * bundle, read back in onCreate, and handed to restoreRequestListeners on the next onStart so
 * results are still delivered. The lifecycle methods must be driven from the matching activity
 * callbacks.
 */
package com.valrenex.tokknox.robospice;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.ApiEventsSource;
import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.model.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Base implementation of an interactor.
 */
public abstract class BaseSpiceInteractor implements ActivityLifeCycleListener {
    private static final String STATE_KEY_REQUEST_IDS = "SpiceGroupRepo.StateKey.requestIds";

    /**
     * Application context, so the interactor keeps no reference to the activity passed in and can
     * start the SpiceManager on any later onStart.
     */
    private final Context context;
    private final SpiceManager spiceManager;
    /**
     * Ids of requests issued but not yet completed; null until the first enqueue or restore. It is
     * an ArrayList because Bundle stores parcelable lists as ArrayList.
     */
    private ArrayList<RequestId> requestIds;
    private final ApiEventsSource eventSource = new ApiEventsSource();

    protected BaseSpiceInteractor(@NonNull final Context context, @NonNull final SpiceManager spiceManager) {
        this.context = context.getApplicationContext();
        this.spiceManager = spiceManager;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // On a fresh start the list is left untouched; after recreation it is replaced by the
        // saved ids, or by null if none were saved.
        if (savedInstanceState != null) {
            this.requestIds = savedInstanceState.getParcelableArrayList(STATE_KEY_REQUEST_IDS);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        // A null or empty list is not written, so onCreate then reads null for the key.
        if (this.requestIds != null && !this.requestIds.isEmpty()) {
            outState.putParcelableArrayList(STATE_KEY_REQUEST_IDS, this.requestIds);
        }
    }

    @Override
    public void onStart() {
        // If SpiceManager is already running, do not start again.
        if (!this.spiceManager.isStarted()) {
            this.spiceManager.start(this.context);

            // Listeners are reattached only when this call actually started the manager, so a
            // repeated onStart on a running manager does not attach them twice.
            if (this.requestIds != null) {
                this.restoreRequestListeners(this.requestIds);
            }
        }
    }

    @Override
    public void onStop() {
        if (this.spiceManager.isStarted()) {
            // shouldStop detaches from the service; ids still in requestIds get their listeners
            // reattached on the next onStart.
            this.spiceManager.shouldStop();
        }
    }

    /**
     * Restores RequestListeners upon activity restarting
     *
     * @param requestIds list to iterate thru
     */
    protected abstract void restoreRequestListeners(@NonNull final List<RequestId> requestIds);

    @NonNull
    protected final Context getContext() {
        return this.context;
    }

    @NonNull
    protected final SpiceManager getSpiceManager() {
        return this.spiceManager;
    }

    protected final boolean isRequestInQueue(@NonNull final RequestId requestId) {
        // Membership uses RequestId.equals, so an equal id restored from the bundle still matches.
        return (this.requestIds != null) && this.requestIds.contains(requestId);
    }

    protected final void enqueueRequest(@NonNull final RequestId requestId) {
        if (this.requestIds == null) {
            this.requestIds = new ArrayList<>();
        }

        // Duplicates are not checked; an id added twice stays queued until it is removed twice,
        // since remove drops one entry.
        this.requestIds.add(requestId);
    }

    protected final void dequeueRequest(@NonNull final RequestId requestId) {
        if (this.requestIds != null) {
            this.requestIds.remove(requestId);
        }
    }

    protected final void addSubscriber(@NonNull final Observer o) {
        this.eventSource.addObserver(o);
    }

    protected final void removeSubscriber(@NonNull final Observer o) {
        this.eventSource.deleteObserver(o);
    }

    protected final void notifySuccess(@NonNull final RequestId requestId, @Nullable final Object result) {
        this.eventSource.notifySuccess(requestId, result);
    }

    protected final void notifyFailure(@NonNull final RequestId requestId, @Nullable final Throwable error) {
        this.eventSource.notifyFailure(requestId, error);
    }

    protected final void notifyCacheMiss(@NonNull final CachingRequestId requestId) {
        this.eventSource.notifyCacheMiss(requestId);
    }

    /**
     * Listener for requests returning a bare ApiResponse: a succeeded response notifies success
     * with a null result, while a failed or null response becomes a failure.
     */
    public class ApiResponseListener implements PendingRequestListener<ApiResponse> {
        private final RequestId requestId;

        public ApiResponseListener(@NonNull final RequestId requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onRequestNotFound() {
            // Called when the request is no longer pending, as when it finished while detached;
            // the result is then looked up in the cache under the same request id and delivered to
            // this listener.
            BaseSpiceInteractor.this.getSpiceManager().getFromCache(ApiResponse.class, this.requestId, 0L, this);
        }

        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            BaseSpiceInteractor.this.dequeueRequest(this.requestId);
            BaseSpiceInteractor.this.notifyFailure(this.requestId, spiceException);
        }

        @Override
        public void onRequestSuccess(final ApiResponse apiResponse) {
            if (apiResponse != null) {
                if (apiResponse.isSucceeded()) {
                    BaseSpiceInteractor.this.dequeueRequest(this.requestId);
                    BaseSpiceInteractor.this.notifySuccess(this.requestId, null);
                } else {
                    // Routing through onRequestFailure keeps the dequeue and notification in one
                    // place; the TokKnoxApiException carries the API name, error code and message.
                    this.onRequestFailure(new SpiceException(new TokKnoxApiException(this.requestId.getApiName(), apiResponse.errorCode, apiResponse.errorMessage)));
                }
            } else {
                // A null response is reported as a failure with a null exception.
                this.onRequestFailure(null);
            }
        }
    }
    
    /**
     * Listener for requests returning data of type T, which is passed on to subscribers as the
     * success result.
     */
    public class DataListener<T> implements PendingRequestListener<T> {
        private final Class<T> dataType;
        private final RequestId requestId;

        public DataListener(@NonNull final Class<T> clazz, @NonNull final RequestId requestId) {
            this.dataType = clazz;
            this.requestId = requestId;
        }

        @Override
        public void onRequestNotFound() {
            BaseSpiceInteractor.this.getSpiceManager().getFromCache(this.dataType, this.requestId, 0L, this);
        }

        @Override
        public void onRequestSuccess(final T result) {
            if (result == null) {
                // A null result from a cache read of a CachingRequestId is a cache miss, not an
                // error; any other null result counts as a failure with a null exception.
                if (this.requestId instanceof CachingRequestId && ((CachingRequestId) this.requestId).isFromCache()) {
                    BaseSpiceInteractor.this.dequeueRequest(this.requestId);
                    BaseSpiceInteractor.this.notifyCacheMiss((CachingRequestId) this.requestId);
                } else {
                    this.onRequestFailure(null);
                }
            } else {
                BaseSpiceInteractor.this.dequeueRequest(this.requestId);
                BaseSpiceInteractor.this.notifySuccess(this.requestId, result);
            }
        }

        @Override
        public void onRequestFailure(final SpiceException spiceException) {
            BaseSpiceInteractor.this.dequeueRequest(this.requestId);
            BaseSpiceInteractor.this.notifyFailure(this.requestId, spiceException);
        }
    }
}
