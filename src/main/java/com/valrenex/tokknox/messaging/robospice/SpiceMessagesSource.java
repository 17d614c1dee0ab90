/*
 * Loads message lists for one user, one group, unread messages and recent messages through a
 * RoboSpice manager, and reports the results through the notify methods inherited from
 * BaseMessagesSource. Each load either reads the cache under a key, limited by cacheExpiry, or
 * runs a network request whose result is cached under that same key. Unread and recent results go
 * to two listeners shared by all calls. User and group results get a new listener per call that
 * remembers the ID. onStart and onStop start and stop the manager, so loads belong between those
 * calls.
 */
package com.valrenex.tokknox.messaging.robospice;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.messaging.model.BaseMessagesSource;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.robospice.request.GetGroupHistoryRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetRecentMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetUnreadMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetUserHistoryRequest;

import roboguice.inject.ContextSingleton;

/**
 * An instance of {@link BaseMessagesSource} based on RoboSpice.
 * 
 */
@ContextSingleton
public class SpiceMessagesSource extends BaseMessagesSource implements ActivityLifeCycleListener {
    /**
     * Fixed cache keys for unread and recent lists; the network loads write under these keys and
     * the fromCache reads look them up, so both sides must use the same constant.
     */
    private static final String CACHE_KEY_UNREAD_MESSAGES = "UnreadMessages";
    private static final String CACHE_KEY_RECENT_MESSAGES = "RecentMessages";

    /**
     * Used only as the maximum age for cache reads. It starts at 0, which the setter's doc
     * describes as always needing the network.
     */
    private long cacheExpiry = 0L;
    private final Context context;
    private final MessagingSpiceManager spiceMgr;
    private RequestListener<MessagesList> unreadMsgListener;
    private RequestListener<MessagesList> recentMsgListener;

    @Inject
    public SpiceMessagesSource(@NonNull Context context, @NonNull MessagingSpiceManager spiceMgr) {
        // The application context is kept so this context-scoped object does not hold the caller's
        // context; spiceMgr.start uses it.
        this.context = context.getApplicationContext();
        this.spiceMgr = spiceMgr;
        // A success with a null result is taken as an empty cache and routed to the not-in-cache
        // notification. Failures are only printed, so no subscriber is notified on error.
        this.unreadMsgListener = new RequestListener<MessagesList>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (spiceException != null) {
                    spiceException.printStackTrace();
                }
            }

            @Override
            public void onRequestSuccess(MessagesList result) {
                if (result != null) {
                    notifyUnreadMessages(result);
                } else {
                    notifyUnreadMessagesNotInCache();
                }
            }
        };
        // Same handling as the unread listener, but for the recent-messages notifications.
        this.recentMsgListener = new RequestListener<MessagesList>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (spiceException != null) {
                    spiceException.printStackTrace();
                }
            }

            @Override
            public void onRequestSuccess(MessagesList result) {
                if (result != null) {
                    notifyRecentMessages(result);
                } else {
                    notifyRecentMessagesNotInCache();
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Nothing needs be to done here
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing needs be to done here
    }

    @Override
    public void onStart() {
        // The isStarted check lets onStart run repeatedly without starting the manager twice.
        if (!spiceMgr.isStarted()) {
            spiceMgr.start(context);
        }
    }

    @Override
    public void onStop() {
        if (spiceMgr.isStarted()) {
            spiceMgr.shouldStop();
        }
    }

    /**
     * @param milliseconds Overrides the default cache expiry duration. A value of -1 means the cache never expires; whilst
     *        zero always requires the data to be loaded from network. Other negative values are rejected.
     */
    public void setCacheExpiryDuration(long milliseconds) {
        // Accepts zero, any positive value, or exactly -1. For example, 5000 allows cached data up
        // to 5 seconds old, while -2 throws.
        if (milliseconds > 0 || 0 == milliseconds || -1L == milliseconds) {
            cacheExpiry = milliseconds;
        } else {
            throw new IllegalArgumentException("Argument out of range");
        }
    }

    @Override
    public void loadUserMessagesList(String userId, int start, int count) {
        loadUserMessagesList(userId, start, count, false);
    }

    @Override
    public void loadUserMessagesList(String userId, int start, int count, boolean fromCache) {
        // The ID is both the request parameter and the cache key, so it is checked before either
        // use.
        if (userId == null) {
            throw new IllegalArgumentException("Must supply the user ID");
        }
        if (fromCache) {
            // The cache is keyed by userId alone, so start and count are ignored here and the read
            // returns whichever page was last cached for this user.
            spiceMgr.getFromCache(MessagesList.class, userId, cacheExpiry, new MessagesListRequestListener(userId, false));
        } else {
            GetUserHistoryRequest request = new GetUserHistoryRequest(userId, start, count);
            // Every page is stored under the bare userId, so loading a different start or count
            // replaces what a later fromCache read returns.
            CachedSpiceRequest<MessagesList> spiceRequest = new CachedSpiceRequest<MessagesList>(request, userId, -1L);
            spiceRequest.setAcceptingDirtyCache(true);
            // A new listener per call carries the ID, so concurrent loads for different users
            // notify with their own IDs.
            spiceMgr.execute(spiceRequest, new MessagesListRequestListener(userId, false));
        }
    }

    @Override
    public void loadGroupMessagesList(String groupId, int start, int count) {
        loadGroupMessagesList(groupId, start, count, false);
    }

    @Override
    public void loadGroupMessagesList(String groupId, int start, int count, boolean fromCache) {
        if (groupId == null) {
            throw new IllegalArgumentException("Must supply the group ID");
        }
        if (fromCache) {
            // The listener's group flag is true, so results go to the group notifications; the
            // cache key is the group ID alone, as for users.
            spiceMgr.getFromCache(MessagesList.class, groupId, cacheExpiry, new MessagesListRequestListener(groupId, true));
        } else {
            GetGroupHistoryRequest request = new GetGroupHistoryRequest(groupId, start, count);
            CachedSpiceRequest<MessagesList> spiceRequest = new CachedSpiceRequest<MessagesList>(request, groupId, -1L);
            spiceRequest.setAcceptingDirtyCache(true);
            spiceMgr.execute(spiceRequest, new MessagesListRequestListener(groupId, true));
        }
    }

    @Override
    public void getUnreadMessages() {
        getUnreadMessages(false);
    }

    @Override
    public void getUnreadMessages(boolean fromCache) {
        if (fromCache) {
            // Reads the shared "UnreadMessages" key written by the network branch below; the
            // result goes to the shared unread listener.
            spiceMgr.getFromCache(MessagesList.class, CACHE_KEY_UNREAD_MESSAGES, cacheExpiry, unreadMsgListener);
        } else {
            GetUnreadMessagesRequest op = new GetUnreadMessagesRequest();
            CachedSpiceRequest<MessagesList> spiceRequest = new CachedSpiceRequest<MessagesList>(op, CACHE_KEY_UNREAD_MESSAGES, -1L);
            spiceRequest.setAcceptingDirtyCache(true);
            spiceMgr.execute(spiceRequest, unreadMsgListener);
        }
    }

    @Override
    public void getRecentMessages() {
        getRecentMessages(false);
    }

    @Override
    public void getRecentMessages(boolean fromCache) {
        if (fromCache) {
            // Reads the key written by the network branch below, using the same expiry as the
            // other cache reads.
            spiceMgr.getFromCache(MessagesList.class, CACHE_KEY_RECENT_MESSAGES, cacheExpiry, recentMsgListener);
        } else {
            GetRecentMessagesRequest op = new GetRecentMessagesRequest();
            CachedSpiceRequest<MessagesList> spiceRequest = new CachedSpiceRequest<MessagesList>(op, CACHE_KEY_RECENT_MESSAGES, -1L);
            spiceRequest.setAcceptingDirtyCache(true);
            spiceMgr.execute(spiceRequest, recentMsgListener);
        }
    }

    /**
     * Per-request listener that picks group or user notifications from isGroup and sends them with
     * the stored ID. A null success becomes a not-in-cache notification.
     */
    private class MessagesListRequestListener implements RequestListener<MessagesList> {
        private String id;
        private boolean isGroup;

        public MessagesListRequestListener(String id, boolean isGroup) {
            this.id = id;
            this.isGroup = isGroup;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            if (spiceException != null) {
                spiceException.printStackTrace();
            }
        }

        @Override
        public void onRequestSuccess(MessagesList result) {
            if (isGroup) {
                if (result != null) {
                    notifyGroupMessagesListLoaded(id, result);
                } else {
                    notifyGroupMessagesListNotInCache(id);
                }
            } else {
                if (result != null) {
                    notifyUserMessagesListLoaded(id, result);
                } else {
                    notifyUserMessagesListNotInCache(id);
                }
            }
        }
    }
}
