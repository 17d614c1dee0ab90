/*
 * Shows the users tied to one message's statuses in a list, filled in from the user repository.
 * onStart checks that a message and view are set, subscribes to repository events and either shows
 * the list built earlier or starts loading all users with a progress indicator. update matches
 * each event's request id against the pending all-users request or the per-user requests. A cached
 * result is shown at once and then refreshed by a second request. Users missing from the fresh
 * list are fetched one by one, and each arrival replaces its placeholder row.
 */
package com.valrenex.firsttouch.messaging.messageinfo;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.tokknox.app.event.CacheMissEvent;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.users.interactor.UserRepository;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.viewmodel.UserFormatter;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.viewmodel.UserListItemComparator;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseMessageStatusPresenter extends BaseUserListPresenter
        implements MessageStatusPresenter, Observer {
    private final Comparator<UserListItem> comparator;
    private final UserFormatter userFormatter;
    private final UserRepository userRepository;
    private final String loadUsersErrorMessage;
    private final String unknownUserName;
    /**
     * Set through setMessage and required by onStart; its statuses decide which user ids make up
     * the list.
     */
    private Message message;
    /**
     * Null until the first all-users result arrives. It is kept across onStop/onStart, so a
     * restart shows the built list again without reloading.
     */
    private List<UserListItem> userInfos;
    /**
     * The all-users request still waiting for an answer, or null once a non-cache answer has been
     * handled. onStart checks it so that a pending request is not issued twice.
     */
    private CachingRequestId getAllUsersRequest;
    /**
     * Ids of the per-user lookups issued for unknown users. Each id is removed when its success or
     * failure event arrives.
     */
    private ArrayList<RequestId> getUserRequests;

    protected BaseMessageStatusPresenter(@NonNull final Context context,
                                         @NonNull final UserRepository userRepository,
                                         @NonNull final UserFormatter userFormatter,
                                         @NonNull final UserListItemComparator comparator) {
        this.comparator = comparator;
        this.userRepository = userRepository;
        this.userFormatter = userFormatter;

        final Resources res = context.getResources();
        this.unknownUserName = res.getString(R.string.user_name_unknown);
        this.loadUsersErrorMessage = res.getString(R.string.error_msg_load_org_users);
    }

    @Override
    public void onStart() {
        // This check runs before super.onStart, so a missing message is reported even when the
        // view is also missing.
        if (message == null) {
            throw new UnsupportedOperationException("Must call setMessage() before onStart()");
        }

        super.onStart();
        userRepository.getEventSource().addObserver(this);

        if (userInfos == null) {
            if (getAllUsersRequest == null) {
                getAllUsersRequest = userRepository.getAll(Session.getCurrent(), true);
            }
            presentProgress(true);
        } else {
            presentUserList(userInfos);
        }
    }

    @Override
    public void onStop() {
        userRepository.getEventSource().deleteObserver(this);
        super.onStop();
    }

    @Override
    public void setMessage(@NonNull final Message message) {
        this.message = message;
    }

    @Override
    public void update(final Observable observable, final Object data) {
        if (data instanceof SuccessEvent) {
            final SuccessEvent success = (SuccessEvent) data;
            final RequestId requestId = success.getRequestId();
            if (requestId.equals(getAllUsersRequest)) {
                // The flag is read before the field is reassigned below, because the refresh
                // request replaces it.
                boolean fromCache = getAllUsersRequest.isFromCache();
                // noinspection unchecked
                onUsersLoaded((List<User>) success.getResult(), fromCache);
                if (fromCache) {
                    // A cached list is followed by a request with false. The list is then rebuilt
                    // from the second result, and only that rebuild looks up unknown users.
                    getAllUsersRequest = userRepository.getAll(Session.getCurrent(), false);
                } else {
                    getAllUsersRequest = null;
                }
            } else if (getUserRequests != null && getUserRequests.contains(requestId)) {
                Object object = success.getResult();
                if (object instanceof User) {
                    onUserLoaded((User) object);
                }
                getUserRequests.remove(requestId);
            }
        } else if (data instanceof CacheMissEvent) {
            final CacheMissEvent cacheMiss = (CacheMissEvent) data;
            final RequestId requestId = cacheMiss.getRequestId();
            if (requestId.equals(getAllUsersRequest)) {
                getAllUsersRequest = userRepository.getAll(Session.getCurrent(), false);
            }
        } else if (data instanceof FailureEvent) {
            final FailureEvent failure = (FailureEvent) data;
            final RequestId requestId = failure.getRequestId();
            if (requestId.equals(getAllUsersRequest)) {
                // A failure of the cache-backed request falls back to a request with false. Only a
                // failure of that later request is shown as an error.
                if (getAllUsersRequest.isFromCache()) {
                    getAllUsersRequest = userRepository.getAll(Session.getCurrent(), false);
                } else {
                    onLoadUsersError(failure.getError());
                    getAllUsersRequest = null;
                }
            } else if (getUserRequests != null && getUserRequests.contains(requestId)) {
                onLoadUserError(failure.getError());
                getUserRequests.remove(requestId);
            }
        }
    }

    /**
     * Builds one row per status that the subclass accepts, sorts the rows and presents them. For
     * example, with statuses for A, B and C and a user list holding A and C, B gets the
     * unknown-user name. When fromCache is false, getById is also issued for B.
     */
    private void onUsersLoaded(final List<User> users, final boolean fromCache) {
        final Map<String, User> idToUserMap = new HashMap<>();
        for (final User usr : users) {
            idToUserMap.put(usr.getUserId(), usr);
        }

        // Stays null unless a fresh list lacks some user, so no lookups start in the common case.
        // Because it is a set, a user id repeated across statuses is requested only once.
        Set<String> unknownUsers = null;
        userInfos = new ArrayList<>();
        for (final Message.Status status : message.getStatus()) {
            if (includeUserInList(status)) {
                final UserListItem info = new UserListItem(status.getUserId());
                userInfos.add(info);

                final User user = idToUserMap.get(status.getUserId());
                if (user != null) {
                    info.setName(userFormatter.formatName(user));
                    info.setDescription(userFormatter.formatDescription(user));
                } else {
                    info.setName(unknownUserName);
                    if (!fromCache) {
                        if (unknownUsers == null) {
                            unknownUsers = new StringSet();
                        }
                        unknownUsers.add(status.getUserId());
                    }
                }
            }
        }

        Collections.sort(userInfos, comparator);

        // This replaces any earlier list of per-user requests. Events for requests no longer in
        // the list are ignored.
        if (unknownUsers != null) {
            final Session session = Session.getCurrent();
            getUserRequests = new ArrayList<>(unknownUsers.size());
            for (final String uid : unknownUsers) {
                getUserRequests.add(userRepository.getById(session, uid, false));
            }
        }

        presentUserList(userInfos);
    }

    protected void onLoadUsersError(@Nullable final Throwable e) {
        presentError(loadUsersErrorMessage, e);
    }

    /**
     * Finds the row by linear search. If the uid is absent, index ends equal to the size and
     * nothing changes. For rows [A, B, C] and user B, the loop breaks at 1, and a new item for B
     * takes index 1. The list is not re-sorted, so the row keeps the position that its placeholder
     * name earned.
     */
    protected void onUserLoaded(@NonNull final User user) {
        final String uid = user.getUserId();

        int index = 0;
        for (final UserListItem info : userInfos) {
            if (StringUtils.equals(uid, info.getUserId())) {
                break;
            }
            index++;
        }

        if (index < userInfos.size()) {
            final UserListItem info = new UserListItem(uid);
            info.setName(userFormatter.formatName(user));
            info.setDescription(userFormatter.formatDescription(user));
            userInfos.remove(index);
            userInfos.add(index, info);
            presentUserList(userInfos);
        }
    }

    protected void onLoadUserError(@Nullable final Throwable e) {
        // NOOP
    }

    /**
     * Determines whether the specified status should be included in the displayed user list.
     */
    protected abstract boolean includeUserInList(@NonNull final Message.Status status);
}
