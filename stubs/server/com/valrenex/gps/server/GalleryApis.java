/*
 * Shared album and shared documents calls of the stand-in for the app's REST server (see
 * StandInServer): a drive is a group's message history, each shared item or folder a message
 * whose parts carry the files. getGroupHistoryByRange, sendMessageToGroup, addTextToMessage,
 * addFileToMessage, deleteMessage, updateMessageFileInfo, updateMessageStatus and getFile; the
 * browsers' user names come from queryOrgUsers in ContactApis. Parameter names and answer fields
 * follow the app's request classes (document/robospice/request, messaging/robospice/request) and
 * the classes they parse answers into (MessagesListResponse, MessageApiResponse, Message,
 * Attachment, ApiResponse). Seed messages and their files come from the "messages" and "files"
 * of seed.json.
 */
package com.valrenex.gps.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GalleryApis {

    /** The texts DeleteMessagesRequest recognises as an already deleted message. */
    static final String MESSAGE_NOT_FOUND = "Message not found";
    static final String GROUP_NOT_FOUND = "Group not found";
    static final String NOT_IN_GROUP = "User is not a member of the group";
    static final String NOT_THE_SENDER = "Only the sender or a group admin can change the message";
    static final String PART_NOT_FOUND = "Message part not found";
    static final String FILE_NOT_FOUND = "File not found";

    private static final Gson GSON = new Gson();

    /** A message to a group; field names are the app's Message keys (readBy is the stand-in's). */
    static final class Message {
        String messageId;
        String senderUid;
        String receiverGid;
        String orgId;
        String createTime;
        boolean finalRequest;
        List<Part> messageParts = new ArrayList<>();
        /** Users who have read it; the sender counts as one. */
        Set<String> readBy = new LinkedHashSet<>();
    }

    /** One part of a message: a text, or a file with its fileInfo. */
    static final class Part {
        String messageType;
        String messageText;
        JsonObject fileInfo;
    }

    private static final class Seed {
        List<Message> messages;
        /** File contents by server file name, in Base64. */
        Map<String, String> files;
    }

    /** The messages, oldest first, and the uploaded files by the name the server gave them. */
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, byte[]> files;
    private int nextId = 1;

    private GalleryApis(Store store) {
        files = store.files;
    }

    static void register(StandInServer server) {
        final Store store = server.store();
        final GalleryApis apis = new GalleryApis(store);
        apis.seed();

        // groupId, index, count -> {messages: [completed messages, newest first], totalNoOfHistory}
        server.userApi("getGroupHistoryByRange", call -> {
            Store.Group group = memberGroup(store, call, call.require("groupId"));
            List<Message> history = new ArrayList<>();
            for (Message m : apis.messages.values()) {
                if (m.finalRequest && group.groupId.equals(m.receiverGid)) {
                    history.add(m);
                }
            }
            Collections.reverse(history);
            int index = intParam(call, "index", 0);
            int count = intParam(call, "count", history.size());
            JsonArray list = new JsonArray();
            for (int i = Math.max(index, 0); i < history.size() && i < index + count; i++) {
                list.add(messageJson(history.get(i), call.session.userId));
            }
            JsonObject answer = new JsonObject();
            answer.add("messages", list);
            answer.addProperty("totalNoOfHistory", String.valueOf(history.size()));
            return answer;
        });

        // receiverGid, finalRequest, [messageText] -> the new message
        server.userApi("sendMessageToGroup", call -> {
            Store.Group group = memberGroup(store, call, call.require("receiverGid"));
            Message m = new Message();
            m.messageId = "msg-" + apis.nextId++;
            m.senderUid = call.session.userId;
            m.receiverGid = group.groupId;
            m.orgId = group.orgId;
            m.createTime = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
            m.readBy.add(call.session.userId);
            if (call.param("messageText") != null) {
                Part text = new Part();
                text.messageType = "text";
                text.messageText = call.param("messageText");
                m.messageParts.add(text);
            }
            m.finalRequest = call.flag("finalRequest");
            apis.messages.put(m.messageId, m);
            return messageJson(m, call.session.userId);
        });

        // messageId, messageType (text), finalRequest, messageText (multipart) -> the message
        server.userApi("addTextToMessage", call -> {
            Message m = apis.ownMessage(store, call);
            Part text = new Part();
            text.messageType = call.require("messageType");
            text.messageText = call.require("messageText");
            m.messageParts.add(text);
            m.finalRequest = call.flag("finalRequest");
            return messageJson(m, call.session.userId);
        });

        // messageId, messageType, finalRequest, fileFormat, [width, height, duration, folder,
        // tags], file (multipart) -> the message; the file is kept under a name of its own
        server.userApi("addFileToMessage", call -> {
            Message m = apis.ownMessage(store, call);
            Multipart.FilePart file = call.files.get("file");
            if (file == null) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Missing file");
            }
            String fileName = "f" + apis.nextId++ + "-" + file.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            apis.files.put(fileName, file.bytes);
            JsonObject info = new JsonObject();
            info.addProperty("fileName", fileName);
            for (String key : new String[] {"fileFormat", "width", "height", "duration", "folder", "tags"}) {
                if (call.param(key) != null) {
                    info.addProperty(key, call.param(key));
                }
            }
            Part part = new Part();
            part.messageType = call.require("messageType");
            part.fileInfo = info;
            m.messageParts.add(part);
            m.finalRequest = call.flag("finalRequest");
            return messageJson(m, call.session.userId);
        });

        // messageId -> {}
        server.userApi("deleteMessage", call -> {
            Message m = apis.ownMessage(store, call);
            apis.messages.remove(m.messageId);
            return null;
        });

        // messageId, messagePart (a part type), fileInfo (JSON; its fields replace those of the
        // part, e.g. folder for a move) -> {}
        server.userApi("updateMessageFileInfo", call -> {
            Message m = apis.ownMessage(store, call);
            JsonObject update = jsonObject(call.require("fileInfo"));
            boolean found = false;
            for (Part part : m.messageParts) {
                if (call.require("messagePart").equalsIgnoreCase(part.messageType) && part.fileInfo != null) {
                    for (Map.Entry<String, JsonElement> e : update.entrySet()) {
                        part.fileInfo.add(e.getKey(), e.getValue());
                    }
                    found = true;
                }
            }
            if (!found) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, PART_NOT_FOUND);
            }
            return null;
        });

        // messageId, isRead -> {}; the read state is the caller's own
        server.userApi("updateMessageStatus", call -> {
            Message m = apis.message(call.require("messageId"));
            memberGroup(store, call, m.receiverGid);
            if (call.flag("isRead")) {
                m.readBy.add(call.session.userId);
            } else {
                m.readBy.remove(call.session.userId);
            }
            return null;
        });

        // fileName (query string, GET) -> the file's bytes
        server.userApi("getFile", call -> {
            byte[] bytes = apis.files.get(call.require("fileName"));
            if (bytes == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, FILE_NOT_FOUND);
            }
            call.rawAnswer = bytes;
            return null;
        });
    }

    private void seed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Seed seed = GSON.fromJson(reader, Seed.class);
            if (seed.messages != null) {
                for (Message m : seed.messages) {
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

    private Message message(String messageId) throws ApiError {
        Message m = messages.get(messageId);
        if (m == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, MESSAGE_NOT_FOUND);
        }
        return m;
    }

    /** The message of the call's messageId, which the caller sent or whose group the caller runs. */
    private Message ownMessage(Store store, Call call) throws ApiError {
        Message m = message(call.require("messageId"));
        Store.Group group = store.groups.get(m.receiverGid);
        if (!call.session.userId.equals(m.senderUid)
                && (group == null || !group.adminIds.contains(call.session.userId))) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_THE_SENDER);
        }
        return m;
    }

    private static Store.Group memberGroup(Store store, Call call, String groupId) throws ApiError {
        Store.Group group = store.groups.get(groupId);
        if (group == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, GROUP_NOT_FOUND);
        }
        if (!group.userIds.contains(call.session.userId)) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_IN_GROUP);
        }
        return group;
    }

    private static int intParam(Call call, String name, int fallback) throws ApiError {
        try {
            return call.param(name) == null ? fallback : Integer.parseInt(call.param(name));
        } catch (NumberFormatException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Expected a number: " + name);
        }
    }

    private static JsonObject jsonObject(String json) throws ApiError {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Expected a JSON object: " + json);
        }
    }

    /** The fields Message reads; readStatus is that of the given user. */
    static JsonObject messageJson(Message m, String userId) {
        JsonObject json = new JsonObject();
        json.addProperty("messageId", m.messageId);
        json.addProperty("senderUid", m.senderUid);
        json.addProperty("receiverGid", m.receiverGid);
        json.addProperty("orgId", m.orgId);
        json.addProperty("readStatus", String.valueOf(m.readBy.contains(userId)));
        json.addProperty("createTime", m.createTime);
        json.addProperty("finalRequest", m.finalRequest);
        json.add("messageParts", GSON.toJsonTree(m.messageParts));
        return json;
    }
}
