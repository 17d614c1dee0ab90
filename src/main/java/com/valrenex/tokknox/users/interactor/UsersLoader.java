/*
 * Loads the current session's users in two phases, first from the local cache and then from the
 * backend. load() submits a cache-only getAll request and keeps its ID. update() takes events from
 * the repository's event source, ignores those for other requests, and either reports to the
 * Listener or submits the next request. Events reach this loader only between onStart and onStop,
 * while it is registered as an observer.
 */
package com.valrenex.tokknox.users.interactor;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.CacheMissEvent;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UsersLoader implements Observer, ActivityLifeCycleListener {
    private final UserRepository repository;
    private Listener listener;

    /**
     * ID of the request in flight. Non-null means a load is running, and only events carrying an
     * equal ID are handled.
     */
    private CachingRequestId requestId;
    /**
     * Set once the cache phase has ended. It is never reset, so later load() calls skip the cache
     * and go straight to the backend.
     */
    private boolean cacheLoaded;


    @Inject
    public UsersLoader(@NonNull UserRepository repository) {
        this.repository = repository;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Determines whether the users are being loaded.
     * @return {@code true} when users are being loaded; otherwise {@code false}.
     */
    public boolean isLoading() {
        return requestId != null;
    }

    /**
     * Initiates users loading.
     * <p>
     *     You should monitor whether the users loading is in progress or not by calling
     *     {@link #isLoading} method. As soon as the loading is complete (and successful),
     *     {@link Listener#onUsersLoaded} will be notified.
     * </p>
     */
    public void load() {
        if (isLoading()) {
            throw new UnsupportedOperationException("Loading is in progress");
        }

        loadUsers();
    }


    private void loadUsers() {
        // cachedOnly is the inverse of cacheLoaded. On the first call cacheLoaded is false, so the
        // request is cache-only. After a cache result, miss or failure it is true, so the request
        // goes to the backend.
        requestId = repository.getAll(Session.getCurrent(), !cacheLoaded);
    }


    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof SuccessEvent) {
            SuccessEvent e = (SuccessEvent) data;

            if (e.getRequestId().equals(this.requestId)) {
                Object res = e.getResult();

                // A success event with a null result changes nothing, so requestId stays set and
                // isLoading() keeps returning true.
                if (res != null) {
                    if (this.requestId.isFromCache()) {
                        cacheLoaded = true;

                        // On a cache hit the listener is called twice per load: first with
                        // fromCache true, then with the backend result. Exceptions thrown by the
                        // listener are printed rather than propagated, so they cannot stop the
                        // chained request.
                        if (listener != null) {
                            try {
                                listener.onUsersLoaded((List<User>) res, true);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }

                        loadUsers();
                    } else {
                        if (listener != null) {
                            try {
                                listener.onUsersLoaded((List<User>) res, false);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }

                        this.requestId = null;
                    }
                }
            }
        } else if (data instanceof FailureEvent) {
            FailureEvent e = (FailureEvent) data;

            if (e.getRequestId().equals(this.requestId)) {
                // A failed cache phase is not reported; the loader moves on to the backend. Only
                // backend failures reach onLoadUsersError, and exceptions thrown there are not
                // caught.
                if (this.requestId.isFromCache()) {
                    cacheLoaded = true;
                    loadUsers();
                } else {
                    if (listener != null) {
                        listener.onLoadUsersError(e.getError());
                    }

                    this.requestId = null;
                }
            }
        } else if (data instanceof CacheMissEvent) {
            CacheMissEvent e = (CacheMissEvent) data;

            // A cache miss also moves on to the backend request.
            if (e.getRequestId().equals(this.requestId)) {
                cacheLoaded = true;
                loadUsers();
            }
        }
    }



    ///////////////////////////////////////////////////////////////////////////
    // IMPLEMENTATION: ActivityLifeCycleListener
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @Override
    public void onStart() {
        // requestId is not touched here or in onStop. Events fired while stopped are simply not
        // seen by this loader.
        this.repository.getEventSource().addObserver(this);
    }

    @Override
    public void onStop() {
        this.repository.getEventSource().deleteObserver(this);
    }



    ///////////////////////////////////////////////////////////////////////////
    // EVENTS
    ///////////////////////////////////////////////////////////////////////////
    public interface Listener {
        void onUsersLoaded(@NonNull List<User> users, boolean fromCache);
        void onLoadUsersError(@Nullable Throwable error);
    }
}
