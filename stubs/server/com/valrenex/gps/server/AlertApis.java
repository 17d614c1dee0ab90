/*
 * Alert calls of the stand-in for the app's REST server (see StandInServer): the alert groups
 * (getGroupInfo, listAllGroup; queryOrgs is in UserApis), the senders' names (queryOrgUsers), the alert history
 * (getAlertHistoryByRange), unread ids (getUnreadMessageIds), the group-message calls an alert
 * is sent, read and deleted with (sendMessageToGroup, addTextToMessage, addEventToMessage,
 * addFileToMessage, updateMessageStatus, deleteMessage) and the attachment download (getFile).
 * Parameter names and answer fields follow the app's request classes (firsttouch/alerts and
 * messaging robospice requests) and the classes they parse answers into (Group, GroupsListResponse,
 * MessageApiResponse, firsttouch alerts Alert). Messages and files are seeded from the "messages"
 * and "files" entries of seed.json.
 */
package com.valrenex.gps.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class AlertApis {

    static final String GROUP_NOT_FOUND = "Group not found";
    static final String NOT_A_GROUP_MEMBER = "User is not a member of the group";
    static final String MESSAGE_NOT_FOUND = "Message not found";
    static final String NOT_THE_SENDER = "Only the sender can add to the message";
    static final String MESSAGE_COMPLETED = "The message is already complete";
    static final String NOT_A_GROUP_ADMIN = "Only an admin of the group can delete its messages";
    static final String FILE_NOT_FOUND = "File not found";

    private static final Gson GSON = new Gson();

    /** A message sent to a group; its parts are kept in the JSON shape the app reads. */
    static final class Message {
        String messageId;
        String orgId;
        String senderUid;
        String receiverGid;
        String createTime;
        /** Set once the last part has arrived; incomplete messages are in no history. */
        boolean finalRequest = true;
        JsonObject info;
        List<JsonObject> messageParts = new ArrayList<>();
        /** The users who read the message; the sender counts as one. */
        Set<String> readBy = new LinkedHashSet<>();
    }

    private static final class Seed {
        List<Message> messages;
        Map<String, String> files;
    }

    /** Messages by id and attachment files by name. */
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Store store;

    private AlertApis(Store store) {
        this.store = store;
    }

    static void register(StandInServer server) {
        final AlertApis apis = new AlertApis(server.store());
        apis.loadSeed();

        // groupId, returnPicture -> the group's fields
        server.userApi("getGroupInfo", call -> groupJson(apis.orgGroup(call, call.require("groupId"))));

        // (empty) -> {groups: the caller's visible groups in the current organisation}
        server.userApi("listAllGroup", call -> {
            JsonArray groups = new JsonArray();
            for (Store.Group g : apis.store.groupsOf(String.valueOf(call.session.orgId))) {
                if (!"true".equals(g.hidden) && g.userIds.contains(call.session.userId)) {
                    groups.add(groupJson(g));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("groups", groups);
            return answer;
        });

        // (empty) -> {users: the members of the current organisation}; the alerts show their names
        server.userApi("queryOrgUsers", call -> {
            JsonArray users = new JsonArray();
            Store.Org org = apis.store.org(call.session.orgId);
            if (org != null) {
                for (Store.Member m : org.members) {
                    Store.User u = apis.store.user(m.userId);
                    if (u != null) {
                        users.add(UserApis.userJson(u, m, false));
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("users", users);
            return answer;
        });

        // groupId, index, count -> {messages: completed messages, newest first, totalNoOfHistory}
        server.userApi("getAlertHistoryByRange", call -> {
            Store.Group group = apis.memberGroup(call, call.require("groupId"));
            List<Message> history = apis.history(group.groupId);
            int index = intParam(call, "index", 0);
            int count = intParam(call, "count", history.size());
            JsonArray page = new JsonArray();
            for (int i = Math.max(index, 0); i < history.size() && i < index + count; i++) {
                page.add(apis.messageJson(history.get(i), call.session.userId));
            }
            JsonObject answer = new JsonObject();
            answer.add("messages", page);
            answer.addProperty("totalNoOfHistory", String.valueOf(history.size()));
            return answer;
        });

        // groupIds (JSON array) -> {messageIds: completed messages of those groups the caller has
        // not read}
        server.userApi("getUnreadMessageIds", call -> {
            JsonArray ids = new JsonArray();
            for (String groupId : UserApis.idList(call.require("groupIds"))) {
                for (Message m : apis.history(apis.memberGroup(call, groupId).groupId)) {
                    if (!m.readBy.contains(call.session.userId)) {
                        ids.add(m.messageId);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("messageIds", ids);
            return answer;
        });

        // receiverGid, messageText (optional), finalRequest, info (optional JSON) -> the message
        server.userApi("sendMessageToGroup", call -> {
            Store.Group group = apis.memberGroup(call, call.require("receiverGid"));
            Message m = new Message();
            m.messageId = "msg-" + UUID.randomUUID();
            m.orgId = group.orgId;
            m.senderUid = call.session.userId;
            m.receiverGid = group.groupId;
            m.createTime = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
            m.readBy.add(call.session.userId);
            if (call.param("info") != null) {
                m.info = JsonParser.parseString(call.param("info")).getAsJsonObject();
            }
            if (call.param("messageText") != null) {
                m.messageParts.add(textPart("text", call.param("messageText")));
            }
            m.finalRequest = call.flag("finalRequest");
            apis.messages.put(m.messageId, m);
            return apis.messageJson(m, call.session.userId);
        });

        // messageId, messageType, finalRequest, messageText -> the message
        server.userApi("addTextToMessage", call -> apis.addPart(call,
                textPart(call.require("messageType"), call.require("messageText"))));

        // messageId, messageType, finalRequest, eventData (iCalendar) -> the message
        server.userApi("addEventToMessage", call -> apis.addPart(call,
                textPart(call.require("messageType"), call.require("eventData"))));

        // messageId, messageType, finalRequest, fileFormat, duration, width, height, file -> the
        // message; the file is kept under a new name that getFile serves
        server.userApi("addFileToMessage", call -> {
            byte[] bytes = call.files.get("file");
            if (bytes == null) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Missing parameter file");
            }
            String format = call.require("fileFormat");
            String fileName = UUID.randomUUID() + "." + format;
            JsonObject fileInfo = new JsonObject();
            fileInfo.addProperty("fileName", fileName);
            fileInfo.addProperty("fileFormat", format);
            for (String optional : new String[] {"duration", "width", "height"}) {
                if (call.param(optional) != null) {
                    fileInfo.addProperty(optional, call.param(optional));
                }
            }
            JsonObject part = new JsonObject();
            part.addProperty("messageType", call.require("messageType"));
            part.add("fileInfo", fileInfo);
            JsonObject answer = apis.addPart(call, part);
            apis.files.put(fileName, bytes);
            return answer;
        });

        // messageId, isRead -> {}; the caller must be a member of the receiving group
        server.userApi("updateMessageStatus", call -> {
            Message m = apis.message(call.require("messageId"));
            apis.memberGroup(call, m.receiverGid);
            if (call.flag("isRead")) {
                m.readBy.add(call.session.userId);
            } else {
                m.readBy.remove(call.session.userId);
            }
            return null;
        });

        // messageId -> {}; only an admin of the receiving group may delete
        server.userApi("deleteMessage", call -> {
            Message m = apis.message(call.require("messageId"));
            Store.Group group = apis.store.groups.get(m.receiverGid);
            if (group == null || !group.adminIds.contains(call.session.userId)) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_A_GROUP_ADMIN);
            }
            apis.messages.remove(m.messageId);
            return null;
        });

        // fileName (query) -> the file's bytes, or HTTP 404
        server.userApi("getFile", call -> {
            call.answersFile = true;
            byte[] bytes = apis.files.get(call.require("fileName"));
            if (bytes == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, FILE_NOT_FOUND);
            }
            call.fileAnswer = bytes;
            return null;
        });
    }

    private void loadSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Seed seed = GSON.fromJson(reader, Seed.class);
            if (seed.messages != null) {
                for (Message m : seed.messages) {
                    m.readBy.add(m.senderUid);
                    messages.put(m.messageId, m);
                }
            }
            if (seed.files != null) {
                for (Map.Entry<String, String> f : seed.files.entrySet()) {
                    files.put(f.getKey(), Base64.getDecoder().decode(f.getValue()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed.json", e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Look-ups

    /** A group of the caller's current organisation. */
    private Store.Group orgGroup(Call call, String groupId) throws ApiError {
        Store.Group group = store.groups.get(groupId);
        if (group == null || !group.orgId.equals(call.session.orgId)) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, GROUP_NOT_FOUND);
        }
        return group;
    }

    /** A group of the caller's current organisation that the caller belongs to. */
    private Store.Group memberGroup(Call call, String groupId) throws ApiError {
        Store.Group group = orgGroup(call, groupId);
        if (!group.userIds.contains(call.session.userId)) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_A_GROUP_MEMBER);
        }
        return group;
    }

    private Message message(String messageId) throws ApiError {
        Message m = messages.get(messageId);
        if (m == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, MESSAGE_NOT_FOUND);
        }
        return m;
    }

    /** The completed messages sent to the group, newest first. */
    private List<Message> history(String groupId) {
        List<Message> result = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.finalRequest && groupId.equals(m.receiverGid)) {
                result.add(m);
            }
        }
        result.sort((a, b) -> Instant.parse(b.createTime).compareTo(Instant.parse(a.createTime)));
        return result;
    }

    /** Adds a part to the caller's incomplete message; finalRequest=1 completes it. */
    private JsonObject addPart(Call call, JsonObject part) throws ApiError {
        Message m = message(call.require("messageId"));
        if (!m.senderUid.equals(call.session.userId)) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_THE_SENDER);
        }
        if (m.finalRequest) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, MESSAGE_COMPLETED);
        }
        m.messageParts.add(part);
        m.finalRequest = call.flag("finalRequest");
        return messageJson(m, call.session.userId);
    }

    private static int intParam(Call call, String name, int fallback) throws ApiError {
        String value = call.param(name);
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Not a number: " + name);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON shapes

    private static JsonObject textPart(String type, String text) {
        JsonObject part = new JsonObject();
        part.addProperty("messageType", type);
        part.addProperty("messageText", text);
        return part;
    }

    /** The fields MessageApiResponse and the alerts' Alert read; readStatus is the caller's. */
    private JsonObject messageJson(Message m, String callerId) {
        JsonObject json = new JsonObject();
        json.addProperty("messageId", m.messageId);
        json.addProperty("orgId", m.orgId);
        json.addProperty("senderUid", m.senderUid);
        json.addProperty("receiverGid", m.receiverGid);
        json.addProperty("createTime", m.createTime);
        json.addProperty("finalRequest", m.finalRequest);
        json.addProperty("readStatus", String.valueOf(m.readBy.contains(callerId)));
        if (m.info != null) {
            json.add("info", m.info.deepCopy());
        }
        JsonArray parts = new JsonArray();
        for (JsonObject part : m.messageParts) {
            parts.add(part.deepCopy());
        }
        json.add("messageParts", parts);
        return json;
    }

    /** The fields Group reads. */
    static JsonObject groupJson(Store.Group g) {
        return GSON.toJsonTree(g).getAsJsonObject();
    }
}
