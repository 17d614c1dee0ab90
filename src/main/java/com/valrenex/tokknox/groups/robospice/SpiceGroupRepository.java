/*
 * Serves group reads and deletes through the injected spice manager. Each public method builds a
 * request id and, only when isRequestInQueue returns false, enqueues it and starts a cache read or
 * network call with a listener for the expected result type. The id is returned whether or not
 * work was started, so a caller repeating a call gets an id for the request already queued.
 * restoreRequestListeners reattaches listeners to ids still pending, matching them by the same api
 * names the public methods use; subscribe and unsubscribe only forward to the base class.
 */
package com.valrenex.tokknox.groups.robospice;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.app.request.StringRequestId;
import com.valrenex.tokknox.groups.interactor.GroupRepository;
import com.valrenex.tokknox.groups.interactor.request.GetAllGroupsRequestId;
import com.valrenex.tokknox.robospice.BaseSpiceInteractor;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiSpiceManager;
import com.valrenex.tokknox.users.robospice.request.DeleteGroupRequest;
import com.valrenex.tokknox.users.robospice.request.GetGroupRequest;
import com.valrenex.tokknox.users.robospice.request.GetGroupsRequest;

import java.util.List;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice creates one instance of this class per Context.
 */
@ContextSingleton
public class SpiceGroupRepository
        extends BaseSpiceInteractor
        implements GroupRepository {

    @Inject
    public SpiceGroupRepository(@NonNull Context context,
                                @NonNull UserApiSpiceManager spiceManager) {
        super(context, spiceManager);
    }

    @Override
    protected void restoreRequestListeners(@NonNull List<RequestId> requestIds) {
        SpiceManager spiceManager = getSpiceManager();

        for (RequestId reqId : requestIds) {
            // The api names checked here must stay in step with the strings used in get and
            // delete; renaming one there leaves a pending request without a listener after
            // restore.
            if(reqId instanceof StringRequestId){
                String apiName = reqId.getApiName();
                if (StringUtils.equals(apiName, "getGroupInfo")) {
                    // The result class given here must match what the original call produces:
                    // Group for one group, GroupsList for all groups, ApiResponse for a delete.
                    spiceManager.addListenerIfPending(Group.class, reqId, new DataListener<>(Group.class, reqId));
                }else if (StringUtils.equals(apiName, "deleteGroup")) {
                    spiceManager.addListenerIfPending(ApiResponse.class, reqId, new ApiResponseListener(reqId));
                }
            }else if(reqId instanceof GetAllGroupsRequestId){
                spiceManager.addListenerIfPending(GroupsList.class, reqId, new DataListener<>(GroupsList.class, reqId));
            }
        }
    }

    @Override
    public void subscribe(@NonNull Observer subscriber) {
        addSubscriber(subscriber);
    }

    @Override
    public void unsubscribe(@NonNull Observer subscriber) {
        removeSubscriber(subscriber);
    }

    @Override
    @NonNull
    public StringRequestId get(@NonNull Session session, @NonNull String id, boolean fromCache) {
        StringRequestId requestId = new StringRequestId("getGroupInfo", id, fromCache);

        if (!isRequestInQueue(requestId)) {
            enqueueRequest(requestId);

            final DataListener<Group> listener = new DataListener<>(Group.class, requestId);

            // With fromCache true only the stored Group is read under this request id; otherwise
            // GetGroupRequest fetches it from the network under the same key.
            if (fromCache) {
                getSpiceManager().getFromCache(Group.class, requestId, 0, listener);
            } else {
                getSpiceManager().execute(new GetGroupRequest(getContext(), id), requestId, -1L, listener);
            }
        }

        return requestId;
    }

    @Override
    @NonNull
    public GetAllGroupsRequestId getAll(@NonNull Session session, boolean fromCache) {
        GetAllGroupsRequestId requestId = new GetAllGroupsRequestId(session, fromCache);

        if (!isRequestInQueue(requestId)) {
            enqueueRequest(requestId);

            final DataListener<GroupsList> listener = new DataListener<>(GroupsList.class, requestId);

            if (fromCache) {
                getSpiceManager().getFromCache(GroupsList.class, requestId, 0, listener);
            } else {
                getSpiceManager().execute(new GetGroupsRequest(getContext(), session), requestId, -1L, listener);
            }
        }

        return requestId;
    }

    @Override
    @NonNull
    public StringRequestId delete(@NonNull Session session, @NonNull String id) {
        StringRequestId requestId = new StringRequestId("deleteGroup", session, id, false);

        if (!isRequestInQueue(requestId)) {
            enqueueRequest(requestId);

            // Deletion always goes to the network, and its listener expects an ApiResponse rather
            // than group data.
            getSpiceManager().execute(new DeleteGroupRequest(session, id), requestId,
                    -1L, new ApiResponseListener(requestId));
        }

        return requestId;
    }
}
