/*
 * Message calls of the stand-in for the app's REST server (see StandInServer), for chats, alerts
 * (messages to the organisation's alert group) and the shared album and documents (a group's
 * messages whose parts carry the files): sending a message to a user or a group and adding its
 * parts (sendMessageToUser, sendMessageToGroup, addTextToMessage, addEventToMessage,
 * addFileToMessage), reading conversations (getUserHistoryByRange, getGroupHistoryByRange,
 * getAlertHistoryByRange, getRecentMessages, getUnreadMessages, getUnreadMessageIds,
 * getMessageByMessageId), changing messages (updateMessageStatus, updateMessageInfo,
 * updateMessageFileInfo, deleteMessage), files (getFile) and ad hoc groups (addGroup). Parameter
 * names and answer fields follow the app's request classes (messaging/robospice/request,
 * document/robospice/request, firsttouch/alerts/robospice/request) and the classes they parse
 * answers into (MessageApiResponse, MessagesListResponse, the alerts' Alert).
 *
 * Every message belongs to the organisation its sender was signed in to, and each call sees the
 * messages of the caller's current organisation only; a message is in no list before its last part
 * (finalRequest) has arrived. A new message, and each part added to it, is pushed to every device
 * of its receivers as the GCM data "message-received" = {"mid":id} (Store.pushes).
 */
package com.valrenex.gps.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

import java.net.URLConnection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MessagingApis {

    static final String MESSAGE_NOT_FOUND = "Message not found";
    static final String GROUP_NOT_FOUND = "Group not found";
    static final String FILE_NOT_FOUND = "File not found";
    static final String NOT_A_GROUP_MEMBER = "User is not a member of the group";
    static final String NOT_THE_SENDER = "Only the sender or a group admin can change or delete the message";
    static final String PART_NOT_FOUND = "Message part not found";

    /** Creation times are unique and rise, so the app's time order is the sending order. */
    private static long lastTime;
    private static int lastId;

    private MessagingApis() {
    }

    static void register(StandInServer server) {
        Store store = server.store();

        // receiverUid, messageText (only with finalRequest=1), finalRequest -> the new message
        server.userApi("sendMessageToUser", call -> {
            Store.User receiver = store.user(call.require("receiverUid"));
            if (receiver == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.USER_NOT_FOUND);
            }
            if (store.member(call.session.orgId, receiver.userId) == null) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, UserApis.NOT_A_MEMBER);
            }
            Store.Message m = newMessage(store, call);
            m.receiverUid = receiver.userId;
            m.status.put(receiver.userId, new Store.Status());
            return send(store, call, m);
        });

        // receiverGid, messageText, info (JSON, polls), finalRequest -> the new message
        server.userApi("sendMessageToGroup", call -> {
            Store.Group group = memberGroup(store, call, call.require("receiverGid"));
            Store.Message m = newMessage(store, call);
            m.receiverGid = group.groupId;
            if (call.param("info") != null) {
                m.info = JsonParser.parseString(call.param("info")).getAsJsonObject();
            }
            for (String userId : group.userIds) {
                if (!userId.equals(m.senderUid)) {
                    m.status.put(userId, new Store.Status());
                }
            }
            return send(store, call, m);
        });

        // multipart: messageId, messageType=text, messageText, finalRequest -> the message
        server.userApi("addTextToMessage", call -> {
            JsonObject part = part(call);
            part.addProperty("messageText", call.require("messageText"));
            return addPart(store, call, part);
        });

        // multipart: messageId, messageType=calendar, eventData (iCalendar), finalRequest -> the message
        server.userApi("addEventToMessage", call -> {
            JsonObject part = part(call);
            part.addProperty("messageText", call.require("eventData"));
            return addPart(store, call, part);
        });

        // multipart: messageId, messageType, fileFormat, [duration, width, height, folder, tags],
        // file, finalRequest -> the message; the file is kept under a name of the server's
        server.userApi("addFileToMessage", call -> {
            byte[] file = call.files.get("file");
            if (file == null) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Missing parameter file");
            }
            Store.Message m = ownMessage(store, call);
            String format = call.require("fileFormat");
            String fileName = m.messageId + "-" + (m.messageParts.size() + 1) + "." + format;
            JsonObject info = new JsonObject();
            info.addProperty("fileName", fileName);
            info.addProperty("fileFormat", format);
            for (String name : new String[] { "duration", "width", "height", "folder", "tags" }) {
                if (call.param(name) != null) {
                    info.addProperty(name, call.param(name));
                }
            }
            JsonObject part = part(call);
            part.add("fileInfo", info);
            store.files.put(fileName, file);
            return addPart(store, call, part);
        });

        // userId, index, count -> {totalNoOfHistory, messages: that chunk of the private conversation}
        server.userApi("getUserHistoryByRange", call -> {
            String me = call.session.userId;
            String other = call.require("userId");
            List<Store.Message> history = new ArrayList<>();
            for (Store.Message m : visible(store, call)) {
                if (m.receiverGid == null && (me.equals(m.senderUid) && other.equals(m.receiverUid)
                        || other.equals(m.senderUid) && me.equals(m.receiverUid))) {
                    history.add(m);
                }
            }
            return range(call, history);
        });

        // groupId, index, count -> {totalNoOfHistory, messages: that chunk of the group's
        // conversation}; the alerts list asks for its alert group's history by the second name
        StandInServer.Handler groupHistory = call -> range(call, groupMessages(store, call, call.require("groupId")));
        server.userApi("getGroupHistoryByRange", groupHistory);
        server.userApi("getAlertHistoryByRange", groupHistory);

        // (empty) -> {messages: the latest message of each of the caller's conversations}
        server.userApi("getRecentMessages", call -> {
            Map<String, Store.Message> latest = new LinkedHashMap<>();
            for (Store.Message m : chats(store, call)) {
                String conversation = m.receiverGid != null ? m.receiverGid
                        : call.session.userId.equals(m.senderUid) ? m.receiverUid : m.senderUid;
                latest.put(conversation, m);
            }
            return messagesAnswer(call, new ArrayList<>(latest.values()));
        });

        // (empty) -> {messages: the messages the caller received and has not read}
        server.userApi("getUnreadMessages", call -> {
            List<Store.Message> unread = new ArrayList<>();
            for (Store.Message m : chats(store, call)) {
                Store.Status status = m.status.get(call.session.userId);
                if (status != null && !status.read) {
                    unread.add(m);
                }
            }
            return messagesAnswer(call, unread);
        });

        // groupIds (JSON array) -> {messageIds: the messages of those groups the caller has not read}
        server.userApi("getUnreadMessageIds", call -> {
            JsonArray ids = new JsonArray();
            for (String groupId : UserApis.idList(call.require("groupIds"))) {
                for (Store.Message m : groupMessages(store, call, groupId)) {
                    Store.Status status = m.status.get(call.session.userId);
                    if (status != null && !status.read) {
                        ids.add(m.messageId);
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("messageIds", ids);
            return answer;
        });

        // messageId -> the message
        server.userApi("getMessageByMessageId", call ->
                messageJson(call.session.userId, visibleMessage(store, call)));

        // messageId, isRead, isLiked, isDownloaded, isForwarded, isReplied -> {}; the caller's
        // status of a message the caller received
        server.userApi("updateMessageStatus", call -> {
            Store.Message m = visibleMessage(store, call);
            Store.Status status = m.status.get(call.session.userId);
            if (status == null && call.session.userId.equals(m.senderUid)) {
                return null; // the sender's own message stays read
            }
            if (status == null) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, "Not a receiver of the message");
            }
            if (call.param("isRead") != null) {
                status.read = call.flag("isRead");
            }
            if (call.param("isLiked") != null) {
                status.liked = call.flag("isLiked");
            }
            return null;
        });

        // messageId, info (JSON: votes, a closed poll) -> the message
        server.userApi("updateMessageInfo", call -> {
            Store.Message m = visibleMessage(store, call);
            m.info = JsonParser.parseString(call.require("info")).getAsJsonObject();
            return messageJson(call.session.userId, m);
        });

        // messageId, messagePart (a part type), fileInfo (JSON; its fields replace those of the
        // part, e.g. folder for a move) -> {}; the sender or an admin of the receiving group
        server.userApi("updateMessageFileInfo", call -> {
            Store.Message m = visibleMessage(store, call);
            if (!senderOrAdmin(store, call, m)) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_THE_SENDER);
            }
            JsonObject update = JsonParser.parseString(call.require("fileInfo")).getAsJsonObject();
            boolean found = false;
            for (JsonElement e : m.messageParts) {
                JsonObject part = e.getAsJsonObject();
                if (call.require("messagePart").equalsIgnoreCase(part.get("messageType").getAsString())
                        && part.has("fileInfo")) {
                    for (Map.Entry<String, JsonElement> field : update.entrySet()) {
                        part.getAsJsonObject("fileInfo").add(field.getKey(), field.getValue());
                    }
                    found = true;
                }
            }
            if (!found) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, PART_NOT_FOUND);
            }
            return null;
        });

        // messageId -> {}; the sender or an admin of the receiving group deletes it for everyone,
        // another receiver of a chat message for himself; alerts and shared files stay
        server.userApi("deleteMessage", call -> {
            Store.Message m = visibleMessage(store, call);
            Store.Group group = store.groups.get(m.receiverGid);
            if (senderOrAdmin(store, call, m)) {
                store.messages.remove(m.messageId);
            } else if (group != null && "true".equals(group.hidden)) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_THE_SENDER);
            } else {
                m.status.get(call.session.userId).deleted = true;
            }
            return null;
        });

        // fileName (query) -> the file's bytes
        server.userApi("getFile", call -> {
            byte[] file = store.files.get(call.require("fileName"));
            if (file == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, FILE_NOT_FOUND);
            }
            call.rawAnswer = file;
            String type = URLConnection.guessContentTypeFromName(call.param("fileName"));
            if (type != null) {
                call.rawContentType = type;
            }
            return null;
        });

        // displayName, type, userIds (JSON array), [description], profilePicture -> {groupId};
        // the caller is a member and the admin of the new group
        server.userApi("addGroup", call -> {
            Store.Group group = new Store.Group();
            group.groupId = "grp-" + nextId();
            group.orgId = call.session.orgId;
            group.creator = call.session.userId;
            group.displayName = call.require("displayName");
            group.description = call.param("description");
            group.type = call.require("type");
            group.hidden = "false";
            group.lastModified = nextTime();
            group.userIds.add(call.session.userId);
            for (String userId : UserApis.idList(call.require("userIds"))) {
                if (store.member(call.session.orgId, userId) == null) {
                    throw new ApiError(StandInServer.ERR_FORBIDDEN, UserApis.NOT_A_MEMBER);
                }
                if (!group.userIds.contains(userId)) {
                    group.userIds.add(userId);
                }
            }
            group.adminIds.add(call.session.userId);
            store.groups.put(group.groupId, group);
            JsonObject answer = new JsonObject();
            answer.addProperty("groupId", group.groupId);
            return answer;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Messages

    private static synchronized String nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return Instant.ofEpochMilli(lastTime).toString();
    }

    private static synchronized int nextId() {
        return ++lastId;
    }

    /** A message from the caller, with the text part when the call carries one. */
    private static Store.Message newMessage(Store store, Call call) throws ApiError {
        if (call.session.orgId == null) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, UserApis.NOT_A_MEMBER);
        }
        Store.Message m = new Store.Message();
        m.messageId = "msg-" + nextId();
        m.senderUid = call.session.userId;
        m.orgId = call.session.orgId;
        m.createTime = nextTime();
        m.finalRequest = call.flag("finalRequest");
        String text = call.param("messageText");
        if (text != null) {
            JsonObject part = new JsonObject();
            part.addProperty("messageType", "text");
            part.addProperty("messageText", text);
            m.messageParts.add(part);
        }
        return m;
    }

    private static JsonObject send(Store store, Call call, Store.Message m) {
        store.messages.put(m.messageId, m);
        push(store, m);
        return messageJson(call.session.userId, m);
    }

    /** A part of the message type the call names. */
    private static JsonObject part(Call call) throws ApiError {
        JsonObject part = new JsonObject();
        part.addProperty("messageType", call.require("messageType"));
        return part;
    }

    private static JsonObject addPart(Store store, Call call, JsonObject part) throws ApiError {
        Store.Message m = ownMessage(store, call);
        m.messageParts.add(part);
        m.finalRequest = call.flag("finalRequest");
        push(store, m);
        return messageJson(call.session.userId, m);
    }

    /** Tells each device of each receiver about the message. */
    private static void push(Store store, Store.Message m) {
        for (String userId : m.status.keySet()) {
            Store.User u = store.user(userId);
            if (u != null) {
                for (Store.Device device : u.devices.values()) {
                    Store.Push push = new Store.Push();
                    push.deviceId = device.deviceId;
                    push.data.put("message-received", "{\"mid\":\"" + m.messageId + "\"}");
                    store.pushes.add(push);
                }
            }
        }
    }

    /**
     * The complete messages of the caller's organisation the caller sent or received, oldest first.
     */
    private static List<Store.Message> visible(Store store, Call call) {
        List<Store.Message> result = new ArrayList<>();
        for (Store.Message m : store.messages.values()) {
            if (m.finalRequest && m.orgId != null && m.orgId.equals(call.session.orgId)
                    && canSee(call.session.userId, m)) {
                result.add(m);
            }
        }
        result.sort(Comparator.comparing(m -> Instant.parse(m.createTime)));
        return result;
    }

    /**
     * The visible messages of the caller's conversations: not those to a hidden group (the
     * organisation's alerts, shared album and documents).
     */
    private static List<Store.Message> chats(Store store, Call call) {
        List<Store.Message> result = visible(store, call);
        result.removeIf(m -> store.groups.containsKey(m.receiverGid)
                && "true".equals(store.groups.get(m.receiverGid).hidden));
        return result;
    }

    private static boolean canSee(String userId, Store.Message m) {
        Store.Status status = m.status.get(userId);
        return userId.equals(m.senderUid) || status != null && !status.deleted;
    }

    private static Store.Message visibleMessage(Store store, Call call) throws ApiError {
        Store.Message m = store.messages.get(call.require("messageId"));
        if (m == null || !canSee(call.session.userId, m)) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, MESSAGE_NOT_FOUND);
        }
        return m;
    }

    /** Whether the caller sent the message or is an admin of the group it went to. */
    private static boolean senderOrAdmin(Store store, Call call, Store.Message m) {
        Store.Group group = store.groups.get(m.receiverGid);
        return call.session.userId.equals(m.senderUid)
                || group != null && group.adminIds.contains(call.session.userId);
    }

    /** A message the caller sent, to add a part to. */
    private static Store.Message ownMessage(Store store, Call call) throws ApiError {
        Store.Message m = store.messages.get(call.require("messageId"));
        if (m == null || !call.session.userId.equals(m.senderUid)) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, MESSAGE_NOT_FOUND);
        }
        return m;
    }

    /** The visible messages of a group the caller belongs to, oldest first. */
    private static List<Store.Message> groupMessages(Store store, Call call, String groupId) throws ApiError {
        Store.Group group = memberGroup(store, call, groupId);
        List<Store.Message> history = new ArrayList<>();
        for (Store.Message m : visible(store, call)) {
            if (group.groupId.equals(m.receiverGid)) {
                history.add(m);
            }
        }
        return history;
    }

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

    /** The newest messages of a conversation, skipping index of them and taking count. */
    private static JsonObject range(Call call, List<Store.Message> history) throws ApiError {
        int index;
        int count;
        try {
            index = Integer.parseInt(call.require("index"));
            count = Integer.parseInt(call.require("count"));
        } catch (NumberFormatException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "index and count must be numbers");
        }
        int end = Math.max(history.size() - index, 0);
        List<Store.Message> chunk = history.subList(Math.max(end - count, 0), end);
        JsonObject answer = messagesAnswer(call, chunk);
        answer.addProperty("totalNoOfHistory", String.valueOf(history.size()));
        return answer;
    }

    private static JsonObject messagesAnswer(Call call, List<Store.Message> messages) {
        JsonArray array = new JsonArray();
        for (Store.Message m : messages) {
            array.add(messageJson(call.session.userId, m));
        }
        JsonObject answer = new JsonObject();
        answer.add("messages", array);
        return answer;
    }

    /**
     * The fields Message reads, as the user sees them: readStatus is whether the user read it, or
     * for its sender whether every receiver did.
     */
    static JsonObject messageJson(String userId, Store.Message m) {
        JsonObject json = new JsonObject();
        json.addProperty("messageId", m.messageId);
        json.addProperty("senderUid", m.senderUid);
        json.addProperty("receiverUid", m.receiverUid);
        json.addProperty("receiverGid", m.receiverGid);
        json.addProperty("orgId", m.orgId);
        boolean read;
        if (userId.equals(m.senderUid)) {
            read = !m.status.isEmpty();
            for (Store.Status s : m.status.values()) {
                read &= s.read;
            }
        } else {
            read = m.status.get(userId) != null && m.status.get(userId).read;
        }
        json.addProperty("readStatus", String.valueOf(read));
        json.addProperty("createTime", m.createTime);
        json.addProperty("finalRequest", m.finalRequest);
        if (m.info != null) {
            json.add("info", m.info.deepCopy());
        }
        json.add("messageParts", m.messageParts.deepCopy());
        JsonArray uidInfo = new JsonArray();
        JsonArray likes = new JsonArray();
        for (Map.Entry<String, Store.Status> e : m.status.entrySet()) {
            JsonObject status = new JsonObject();
            status.addProperty("userId", e.getKey());
            status.addProperty("readStatus", e.getValue().read);
            status.addProperty("likeStatus", e.getValue().liked);
            status.addProperty("deleteStatus", e.getValue().deleted);
            uidInfo.add(status);
            if (e.getValue().liked) {
                likes.add(e.getKey());
            }
        }
        json.add("uidInfo", uidInfo);
        json.add("likes", likes);
        return json;
    }
}
