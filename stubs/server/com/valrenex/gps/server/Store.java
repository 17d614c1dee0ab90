/*
 * In-memory data of the stand-in for the app's REST server (see StandInServer): organisations,
 * their members and groups, users with their passwords and devices, the messages of chats, alerts
 * and shared albums/documents with their files, the pushes sent about them, and the SMS and email
 * sent (outbox). Filled from seed.json, a classpath resource beside this class; handlers read and
 * change it, nothing is written back.
 */
package com.valrenex.gps.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    /** A user account; field names are the seed's keys. */
    public static final class User {
        public String userId;
        public String email;
        public String password;
        /** The code sendResetCode sent, until resetUserPassword uses it. */
        public String resetCode;
        public String firstName;
        public String lastName;
        public String displayName;
        public String mobilePhoneNumber;
        public String homePhoneNumber;
        public String workPhoneNumber;
        public String address;
        public String alternateEmail;
        /** Base64 image, or null for the app's default avatar. */
        public String profilePicture;
        public String lastModified;
        public boolean registered = true;
        public boolean newcomer;
        public boolean changePassword;
        /** Push devices by deviceId (setPhoneId / removePhoneId). */
        public Map<String, Device> devices = new LinkedHashMap<>();
    }

    public static final class Device {
        public String deviceType;
        public String deviceId;
        public String appId;
        public String appVersion;
        public String features;
    }

    /** A user's place in an organisation: role (staff, player, family) and org-specific extras. */
    public static final class Member {
        public String userId;
        public String role;
        public boolean admin;
        public Map<String, Object> extras = new LinkedHashMap<>();
    }

    /** An organisation; orgData and orgExtras are kept as the JSON the app reads. */
    public static final class Org {
        public String orgId;
        public String name;
        public String displayName;
        public String description;
        /** orgId of the parent organisation (a team's club), or null. */
        public String parentId;
        public String theme;
        public JsonObject orgData;
        public JsonObject orgExtras;
        /** Base64 logo, or null for the app's default. */
        public String icon;
        public String lastModified;
        /** False from adminAddChildOrg until adminActivateOrg. */
        public boolean active = true;
        public List<Member> members = new ArrayList<>();
    }

    /** A user group of an organisation; field names are those the app's Group class reads. */
    public static final class Group {
        public String groupId;
        public String orgId;
        public String creator;
        public String displayName;
        public String description;
        public String type;
        public String hidden;
        public String lastModified;
        public List<String> userIds = new ArrayList<>();
        public List<String> adminIds = new ArrayList<>();
        /** Base64 image, or null for the app's default group picture. */
        public String profilePicture;
        /** The members who muted the group (enableMute / disableMute). */
        public List<String> mutedUserIds = new ArrayList<>();
    }

    /**
     * A message to a user or a group (MessagingApis): a chat message, an alert, a shared item or
     * folder. Field names are those the app's Message class reads. info
     * and messageParts are kept as the JSON the app sends and reads.
     */
    public static final class Message {
        public String messageId;
        public String senderUid;
        public String receiverUid;
        public String receiverGid;
        public String orgId;
        public String createTime;
        public boolean finalRequest;
        public JsonObject info;
        public JsonArray messageParts = new JsonArray();
        /** Each receiver's status, by user id; the seed may leave out a group's unread receivers. */
        public Map<String, Status> status = new LinkedHashMap<>();
    }

    public static final class Status {
        public boolean read;
        public boolean liked;
        public boolean deleted;
    }

    /** A push (GCM data message) the server sent to one device: its data fields. */
    public static final class Push {
        public String deviceId;
        public Map<String, String> data = new LinkedHashMap<>();
    }

    private static final class Seed {
        List<User> users;
        List<Org> orgs;
        List<Group> groups;
        List<Message> messages;
        /** Base64 contents by file name. */
        Map<String, String> files;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Org> orgs = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, Message> messages = new LinkedHashMap<>();
    /** Files by name: the seed's, and uploads under the name the server gave them. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** The pushes sent, oldest first. */
    public final List<Push> pushes = new ArrayList<>();
    /** What the server sent by SMS and email; no gateway is rebuilt, a test reads it here. */
    public final Outbox outbox = new Outbox();

    /** A fresh store filled from the seed.json resource beside this class. */
    public static Store fromSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json not found on the classpath beside " + Store.class.getName());
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return fromJson(new Gson().fromJson(reader, Seed.class));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed.json", e);
        }
    }

    private static Store fromJson(Seed seed) {
        Store store = new Store();
        if (seed.users != null) {
            for (User u : seed.users) {
                if (u.devices == null) {
                    u.devices = new LinkedHashMap<>();
                }
                store.users.put(u.userId, u);
            }
        }
        if (seed.orgs != null) {
            for (Org o : seed.orgs) {
                if (o.members == null) {
                    o.members = new ArrayList<>();
                }
                for (Member m : o.members) {
                    if (m.extras == null) {
                        m.extras = new LinkedHashMap<>();
                    }
                }
                store.orgs.put(o.orgId, o);
            }
        }
        if (seed.groups != null) {
            for (Group g : seed.groups) {
                store.groups.put(g.groupId, g);
            }
        }
        if (seed.messages != null) {
            for (Message m : seed.messages) {
                if (m.messageParts == null) {
                    m.messageParts = new JsonArray();
                }
                if (m.status == null) {
                    m.status = new LinkedHashMap<>();
                }
                Group group = store.groups.get(m.receiverGid);
                if (group != null) {
                    for (String userId : group.userIds) {
                        if (!userId.equals(m.senderUid)) {
                            m.status.putIfAbsent(userId, new Status());
                        }
                    }
                }
                store.messages.put(m.messageId, m);
            }
        }
        if (seed.files != null) {
            for (Map.Entry<String, String> f : seed.files.entrySet()) {
                store.files.put(f.getKey(), Base64.getDecoder().decode(f.getValue()));
            }
        }
        return store;
    }

    // ---------------------------------------------------------------------------------------------
    // Queries

    public User user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** The user with this email, ignoring case, or null. */
    public User userByEmail(String email) {
        if (email != null) {
            for (User u : users.values()) {
                if (email.trim().equalsIgnoreCase(u.email)) {
                    return u;
                }
            }
        }
        return null;
    }

    public Org org(String orgId) {
        return orgId == null ? null : orgs.get(orgId);
    }

    /** The user's membership in the organisation, or null when not a member. */
    public Member member(String orgId, String userId) {
        Org org = org(orgId);
        if (org != null) {
            for (Member m : org.members) {
                if (m.userId.equals(userId)) {
                    return m;
                }
            }
        }
        return null;
    }

    /** The organisations the user is a member of, in seed order. */
    public List<Org> orgsOf(String userId) {
        List<Org> result = new ArrayList<>();
        for (Org o : orgs.values()) {
            if (member(o.orgId, userId) != null) {
                result.add(o);
            }
        }
        return result;
    }

    /** The organisations whose parent is the given one. */
    public List<Org> childrenOf(String orgId) {
        List<Org> result = new ArrayList<>();
        for (Org o : orgs.values()) {
            if (orgId.equals(o.parentId)) {
                result.add(o);
            }
        }
        return result;
    }

    public List<Group> groupsOf(String orgId) {
        List<Group> result = new ArrayList<>();
        for (Group g : groups.values()) {
            if (orgId.equals(g.orgId)) {
                result.add(g);
            }
        }
        return result;
    }
}
