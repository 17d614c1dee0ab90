/*
 * Alert calls of the stand-in for the app's REST server (see StandInServer). An alert is a message
 * to the organisation's alert group; it is kept in the message store of GalleryApis, which also
 * answers the calls an alert is sent, read, deleted and downloaded with (sendMessageToGroup,
 * addTextToMessage, addFileToMessage, updateMessageStatus, deleteMessage, getFile). The alert
 * groups come from UserApis (queryOrgs) and ContactApis (getGroupInfo, listAllGroup), the senders'
 * names from queryOrgUsers. Here: getAlertHistoryByRange, getUnreadMessageIds and
 * addEventToMessage. Parameter names and answer fields follow the app's request classes
 * (firsttouch/alerts/robospice/request, GetUnreadMessageIdsRequest, NewMessageRequest) and the
 * classes they parse answers into (the alerts' Alert, StringSet, MessageApiResponse). The seeded
 * alerts and their files are among the "messages" and "files" of seed.json.
 */
package com.valrenex.gps.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class AlertApis {

    static final String GROUP_NOT_FOUND = "Group not found";
    static final String NOT_A_GROUP_MEMBER = "User is not a member of the group";

    private AlertApis() {
    }

    static void register(StandInServer server, final GalleryApis messages) {
        final Store store = server.store();

        // groupId, index, count -> {messages: completed messages, newest first, totalNoOfHistory}
        server.userApi("getAlertHistoryByRange", call -> {
            List<GalleryApis.Message> history = history(messages, memberGroup(store, call, call.require("groupId")));
            int index = intParam(call, "index", 0);
            int count = intParam(call, "count", history.size());
            JsonArray page = new JsonArray();
            for (int i = Math.max(index, 0); i < history.size() && i < index + count; i++) {
                page.add(GalleryApis.messageJson(history.get(i), call.session.userId));
            }
            JsonObject answer = new JsonObject();
            answer.add("messages", page);
            answer.addProperty("totalNoOfHistory", String.valueOf(history.size()));
            return answer;
        });

        // groupIds (JSON array) -> {messageIds: the completed messages of those groups the caller
        // has not read}
        server.userApi("getUnreadMessageIds", call -> {
            JsonArray ids = new JsonArray();
            for (String groupId : UserApis.idList(call.require("groupIds"))) {
                for (GalleryApis.Message m : history(messages, memberGroup(store, call, groupId))) {
                    if (!m.readBy.contains(call.session.userId)) {
                        ids.add(m.messageId);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("messageIds", ids);
            return answer;
        });

        // messageId, messageType (calendar), finalRequest, eventData (iCalendar, multipart) -> the
        // message
        server.userApi("addEventToMessage", call -> {
            GalleryApis.Message m = messages.ownMessage(store, call);
            GalleryApis.Part event = new GalleryApis.Part();
            event.messageType = call.require("messageType");
            event.messageText = call.require("eventData");
            m.messageParts.add(event);
            m.finalRequest = call.flag("finalRequest");
            return GalleryApis.messageJson(m, call.session.userId);
        });
    }

    /** A group of the caller's current organisation that the caller belongs to. */
    private static Store.Group memberGroup(Store store, Call call, String groupId) throws ApiError {
        Store.Group group = store.groups.get(groupId);
        if (group == null || !group.orgId.equals(call.session.orgId)) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, GROUP_NOT_FOUND);
        }
        if (!group.userIds.contains(call.session.userId)) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_A_GROUP_MEMBER);
        }
        return group;
    }

    /** The completed messages sent to the group, newest first. */
    private static List<GalleryApis.Message> history(GalleryApis messages, Store.Group group) {
        List<GalleryApis.Message> result = new ArrayList<>();
        for (GalleryApis.Message m : messages.messages.values()) {
            if (m.finalRequest && group.groupId.equals(m.receiverGid)) {
                result.add(m);
            }
        }
        result.sort((a, b) -> Instant.parse(b.createTime).compareTo(Instant.parse(a.createTime)));
        return result;
    }

    private static int intParam(Call call, String name, int fallback) throws ApiError {
        String value = call.param(name);
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Not a number: " + name);
        }
    }
}
