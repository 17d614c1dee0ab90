/*
 * Sends group changes, covering name, description, avatar, membership and mute, through the
 * injected spice manager. Every public method follows one pattern: build a request id holding all
 * of its arguments, and only when isRequestInQueue returns false enqueue it and execute the
 * matching request under that id with an ApiResponseListener. The id is returned either way, so
 * callers can match later results to it. restoreRequestListeners reattaches ApiResponse listeners
 * to pending ids of the three update types, and subscribe and unsubscribe just forward to the base
 * class.
 */
package com.valrenex.tokknox.groups.robospice;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.SpiceManager;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.groups.interactor.GroupUpdater;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupMembersRequestId;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupMuteRequestId;
import com.valrenex.tokknox.groups.interactor.request.UpdateGroupRequestId;
import com.valrenex.tokknox.groups.robospice.request.AddGroupMembersRequest;
import com.valrenex.tokknox.groups.robospice.request.DeleteGroupMembersRequest;
import com.valrenex.tokknox.groups.robospice.request.UpdateGroupMuteRequest;
import com.valrenex.tokknox.groups.robospice.request.UpdateGroupRequest;
import com.valrenex.tokknox.robospice.BaseSpiceInteractor;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiSpiceManager;

import java.util.List;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice creates one instance of this class per Context.
 */
@ContextSingleton
public class SpiceGroupUpdater
        extends BaseSpiceInteractor
        implements GroupUpdater {

    @Inject
    public SpiceGroupUpdater(@NonNull Context context,
                             @NonNull UserApiSpiceManager spiceManager) {
        super(context, spiceManager);
    }

    @Override
    protected void restoreRequestListeners(@NonNull List<RequestId> requestIds) {
        SpiceManager spiceManager = getSpiceManager();

        for (RequestId reqId : requestIds) {
            // Both member api names get the same listener; an UpdateGroupMembersRequestId built
            // with any other api name gets none, so a new name passed to its constructor must be
            // added here as well.
            if(reqId instanceof UpdateGroupMembersRequestId){
                String apiName = reqId.getApiName();
                if (StringUtils.equals(apiName, "deleteGroupUser")) {
                    spiceManager.addListenerIfPending(ApiResponse.class, reqId, new ApiResponseListener(reqId));
                }else if (StringUtils.equals(apiName, "addGroupUser")) {
                    spiceManager.addListenerIfPending(ApiResponse.class, reqId, new ApiResponseListener(reqId));
                }
            } else if (reqId instanceof UpdateGroupMuteRequestId) {
                spiceManager.addListenerIfPending(ApiResponse.class, reqId, new ApiResponseListener(reqId));
            } else if (reqId instanceof UpdateGroupRequestId) {
                spiceManager.addListenerIfPending(ApiResponse.class, reqId, new ApiResponseListener(reqId));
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
    public UpdateGroupRequestId updateInfo(@NonNull Session session,
                                               @NonNull String groupId,
                                               @NonNull String groupName,
                                               @Nullable String description,
                                               @Nullable Uri avatar) {
        // Since equals on this id compares every field, a call that differs in name, description
        // or avatar yields an id not equal to an earlier pending one for the same group.
        UpdateGroupRequestId requestId = new UpdateGroupRequestId(
                session, groupId, groupName, description, avatar);

        if (!isRequestInQueue(requestId)) {
            enqueueRequest(requestId);

            getSpiceManager().execute(new UpdateGroupRequest(session, getContext(), groupId,
                    groupName, description, avatar), requestId, -1L,
                    new ApiResponseListener(requestId));
        }

        return requestId;
    }

    @Override
    @NonNull
    public UpdateGroupMembersRequestId addMembers(@NonNull Session session,
                                                      @NonNull String groupId,
                                                      @NonNull Set<String> userIds) {
        // The api name given here must be one that restoreRequestListeners checks, "addGroupUser"
        // or "deleteGroupUser", or a pending call loses its listener on restore.
        UpdateGroupMembersRequestId requestId =
                new UpdateGroupMembersRequestId("addGroupUser", session, groupId, userIds);

        if (!isRequestInQueue(requestId)) {
            enqueueRequest(requestId);

            getSpiceManager().execute(new AddGroupMembersRequest(
                    session, groupId, userIds), requestId, -1L,
                    new ApiResponseListener(requestId));
        }

        return requestId;
    }

    @Override
    @NonNull
    public UpdateGroupMembersRequestId deleteMembers(@NonNull Session session,
                                                         @NonNull String groupId,
                                                         @NonNull Set<String> userIds) {
        // Built from the same group and users as an add, this id is still unequal to it because
        // the api name differs, so the two are not taken for one request.
        UpdateGroupMembersRequestId requestId =
                new UpdateGroupMembersRequestId("deleteGroupUser", session, groupId, userIds);

        if (!isRequestInQueue(requestId)) {
            enqueueRequest(requestId);

            getSpiceManager().execute(new DeleteGroupMembersRequest(
                    session, groupId, userIds), requestId, -1L,
                    new ApiResponseListener(requestId));
        }

        return requestId;
    }

    @Override
    @NonNull
    public UpdateGroupMuteRequestId setMute(@NonNull Session session,
                                                @NonNull String groupId,
                                                boolean mute) {
        // Muting and unmuting the same group build ids with different api names, "enableMute" and
        // "disableMute", so the two calls are told apart.
        UpdateGroupMuteRequestId requestId = new UpdateGroupMuteRequestId(session, groupId, mute);

        if (!isRequestInQueue(requestId)) {
            enqueueRequest(requestId);

            // The id passed here is the key under which the spice manager tracks this call, which
            // is what addListenerIfPending looks up when listeners are restored.
            getSpiceManager().execute(new UpdateGroupMuteRequest(
                    session, groupId, mute), requestId, -1L,
                    new ApiResponseListener(requestId));
        }

        return requestId;
    }
}
