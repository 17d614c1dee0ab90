/*
 * Contact and group calls of the stand-in for the app's REST server (see StandInServer):
 * queryOrgUsers, clearNewUserStatus, removeOrgUsers, listAllGroup, getGroupInfo, enableMute,
 * disableMute, deleteGroupUser, deleteGroup, updateGroupInfo, addGroupUser. Parameter names and
 * answer fields follow the app's request classes (users/robospice/request, groups/robospice/request)
 * and the classes they parse answers into (UsersListResponse, GroupsListResponse, Group,
 * ApiResponse). All of them act in the organisation the caller signed in to.
 */
package com.valrenex.gps.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

import java.util.List;

final class ContactApis {

    static final String GROUP_NOT_FOUND = "Group not found";
    static final String NOT_IN_ORG = "Not signed in to an organization";
    static final String NOT_ORG_ADMIN = "Only an administrator of the organization may do this";
    static final String NOT_GROUP_ADMIN = "Only an administrator of the group may do this";
    static final String NOT_GROUP_MEMBER = "Not a member of the group";
    /** The value of profilePicture that removes a group's picture. */
    static final String NO_GROUP_PICTURE = "__NO_GROUP_PROFILE_PICTURE__";

    private ContactApis() {
    }

    static void register(StandInServer server) {
        Store store = server.store();

        // (empty) -> {users: [the members of the caller's organisation]}
        server.userApi("queryOrgUsers", call -> {
            Store.Org org = currentOrg(store, call);
            JsonArray users = new JsonArray();
            for (Store.Member m : org.members) {
                Store.User u = store.user(m.userId);
                if (u != null) {
                    users.add(UserApis.userJson(u, m, false));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("users", users);
            return answer;
        });

        // userIds (JSON array) -> {users: [the ids whose newcomer mark was cleared]}
        server.userApi("clearNewUserStatus", call -> {
            Store.Org org = currentOrg(store, call);
            JsonArray cleared = new JsonArray();
            for (String id : UserApis.idList(call.require("userIds"))) {
                Store.User u = store.user(id);
                if (u != null && store.member(org.orgId, id) != null) {
                    u.newcomer = false;
                    cleared.add(id);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("users", cleared);
            return answer;
        });

        // orgId, userIds (JSON array) -> {users: [the ids removed]}; administrators only
        server.userApi("removeOrgUsers", call -> {
            Store.Org org = store.org(call.require("orgId"));
            if (org == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.ORG_NOT_FOUND);
            }
            Store.Member me = store.member(org.orgId, call.session.userId);
            if (me == null || !me.admin) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_ORG_ADMIN);
            }
            JsonArray removed = new JsonArray();
            for (String id : UserApis.idList(call.require("userIds"))) {
                Store.Member m = store.member(org.orgId, id);
                if (m != null) {
                    org.members.remove(m);
                    for (Store.Group g : store.groupsOf(org.orgId)) {
                        g.userIds.remove(id);
                        g.adminIds.remove(id);
                        g.mutedUserIds.remove(id);
                    }
                    removed.add(id);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("users", removed);
            return answer;
        });

        // (empty) -> {groups: [the groups of the organisation the caller belongs to or administers,
        // but for the hidden ones (its alerts, shared album and documents)]}
        server.userApi("listAllGroup", call -> {
            Store.Org org = currentOrg(store, call);
            JsonArray groups = new JsonArray();
            for (Store.Group g : store.groupsOf(org.orgId)) {
                if (!"true".equals(g.hidden)
                        && (g.userIds.contains(call.session.userId) || g.adminIds.contains(call.session.userId))) {
                    groups.add(groupJson(g, call.session.userId, false));
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("groups", groups);
            return answer;
        });

        // groupId, returnPicture (only "false" leaves the picture out) -> the group's fields
        server.userApi("getGroupInfo", call -> groupJson(group(store, call),
                call.session.userId, !"false".equalsIgnoreCase(call.param("returnPicture"))));

        // groupId -> {}; the group is muted, or not, for the caller
        server.userApi("enableMute", call -> {
            Store.Group g = memberGroup(store, call);
            if (!g.mutedUserIds.contains(call.session.userId)) {
                g.mutedUserIds.add(call.session.userId);
            }
            return null;
        });
        server.userApi("disableMute", call -> {
            memberGroup(store, call).mutedUserIds.remove(call.session.userId);
            return null;
        });

        // groupId, userIds (JSON array) -> {}; administrators, or a member taking only himself out
        server.userApi("deleteGroupUser", call -> {
            Store.Group g = group(store, call);
            List<String> ids = UserApis.idList(call.require("userIds"));
            boolean leaving = ids.size() == 1 && ids.contains(call.session.userId)
                    && g.userIds.contains(call.session.userId);
            if (!leaving) {
                requireGroupAdmin(g, call);
            }
            g.userIds.removeAll(ids);
            g.adminIds.removeAll(ids);
            g.mutedUserIds.removeAll(ids);
            g.lastModified = now();
            return null;
        });

        // groupId -> {}; administrators only
        server.userApi("deleteGroup", call -> {
            Store.Group g = group(store, call);
            requireGroupAdmin(g, call);
            store.groups.remove(g.groupId);
            return null;
        });

        // groupId, displayName, description ("{}" for none), profilePicture (optional) -> {}
        server.userApi("updateGroupInfo", call -> {
            Store.Group g = group(store, call);
            requireGroupAdmin(g, call);
            g.displayName = call.require("displayName");
            g.description = call.param("description");
            String picture = call.param("profilePicture");
            if (picture != null) {
                g.profilePicture = NO_GROUP_PICTURE.equals(picture) ? null : picture;
            }
            g.lastModified = now();
            return null;
        });

        // groupId, userIds (JSON array of members of the organisation) -> {}; administrators only
        server.userApi("addGroupUser", call -> {
            Store.Group g = group(store, call);
            requireGroupAdmin(g, call);
            List<String> ids = UserApis.idList(call.require("userIds"));
            for (String id : ids) {
                if (store.member(g.orgId, id) == null) {
                    throw new ApiError(StandInServer.ERR_BAD_REQUEST, UserApis.NOT_A_MEMBER);
                }
            }
            for (String id : ids) {
                if (!g.userIds.contains(id)) {
                    g.userIds.add(id);
                }
            }
            g.lastModified = now();
            return null;
        });
    }

    /** A last-modified time in the seed's form. */
    static String now() {
        return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
    }

    private static Store.Org currentOrg(Store store, Call call) throws ApiError {
        Store.Org org = store.org(call.session.orgId);
        if (org == null) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_IN_ORG);
        }
        return org;
    }

    /** The group named by the groupId parameter, in the caller's organisation. */
    private static Store.Group group(Store store, Call call) throws ApiError {
        Store.Group g = store.groups.get(call.require("groupId"));
        if (g == null || !g.orgId.equals(call.session.orgId)) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, GROUP_NOT_FOUND);
        }
        return g;
    }

    private static Store.Group memberGroup(Store store, Call call) throws ApiError {
        Store.Group g = group(store, call);
        if (!g.userIds.contains(call.session.userId)) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_GROUP_MEMBER);
        }
        return g;
    }

    private static void requireGroupAdmin(Store.Group g, Call call) throws ApiError {
        String me = call.session.userId;
        if (!me.equals(g.creator) && !g.adminIds.contains(me)) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_GROUP_ADMIN);
        }
    }

    /** The fields Group reads; mute is the caller's. */
    static JsonObject groupJson(Store.Group g, String callerId, boolean withPicture) {
        JsonObject json = new JsonObject();
        json.addProperty("groupId", g.groupId);
        json.addProperty("orgId", g.orgId);
        json.addProperty("creator", g.creator);
        json.addProperty("displayName", g.displayName);
        json.addProperty("description", g.description);
        json.addProperty("type", g.type);
        json.addProperty("hidden", g.hidden);
        json.addProperty("lastModified", g.lastModified);
        JsonArray userIds = new JsonArray();
        g.userIds.forEach(userIds::add);
        json.add("userIds", userIds);
        JsonArray adminIds = new JsonArray();
        g.adminIds.forEach(adminIds::add);
        json.add("adminIds", adminIds);
        json.addProperty("mute", g.mutedUserIds.contains(callerId));
        if (withPicture && g.profilePicture != null) {
            json.addProperty("profilePicture", g.profilePicture);
        }
        return json;
    }
}
