/*
 * Sign-in, user and organisation calls of the stand-in for the app's REST server (see
 * StandInServer): login, setPhoneId, getUserInfo, queryUserOrgs, signInToOrg, queryOrgs,
 * removePhoneId, logout. Parameter names and answer fields follow the app's request classes
 * (users/robospice/request) and the classes they parse answers into (ApiResponse, UserResponse,
 * OrganizationListApiResponse, Organization).
 */
package com.valrenex.gps.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

import java.util.ArrayList;
import java.util.List;

final class UserApis {

    /** The text LoginRequest's retry policy recognises as a rejected password. */
    static final String WRONG_CREDENTIAL = "Email and Password do not match";
    static final String USER_NOT_FOUND = "User not found";
    static final String ORG_NOT_FOUND = "Organization not found";
    static final String NOT_A_MEMBER = "User is not a member of the organization";

    private static final Gson GSON = new Gson();

    private UserApis() {
    }

    static void register(StandInServer server) {
        Store store = server.store();

        // email, password -> {} + Set-Cookie connect.sid
        server.openUserApi("login", call -> {
            Store.User user = store.userByEmail(call.param("email"));
            if (user == null || user.password == null || !user.password.equals(call.param("password"))) {
                throw new ApiError(StandInServer.ERR_NOT_LOGGED_IN, WRONG_CREDENTIAL);
            }
            server.newSession(call, user.userId);
            return null;
        });

        // deviceType, deviceId, appId, appVersion, features -> {}
        server.userApi("setPhoneId", call -> {
            Store.Device device = new Store.Device();
            device.deviceType = call.param("deviceType");
            device.deviceId = call.require("deviceId");
            device.appId = call.param("appId");
            device.appVersion = call.param("appVersion");
            device.features = call.param("features");
            signedInUser(store, call).devices.put(device.deviceId, device);
            return null;
        });

        // deviceType, deviceId -> {}
        server.userApi("removePhoneId", call -> {
            signedInUser(store, call).devices.remove(call.require("deviceId"));
            return null;
        });

        // (empty) -> {}; the cookie stops working
        server.userApi("logout", call -> {
            server.endSession(call.session);
            return null;
        });

        // userId | email (neither: the signed-in user), returnPicture -> the user's fields
        server.userApi("getUserInfo", call -> {
            Store.User user;
            if (call.param("userId") != null) {
                user = store.user(call.param("userId"));
            } else if (call.param("email") != null) {
                user = store.userByEmail(call.param("email"));
            } else {
                user = store.user(call.session.userId);
            }
            if (user == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, USER_NOT_FOUND);
            }
            return userJson(user, store.member(call.session.orgId, user.userId),
                    call.flag("returnPicture"));
        });

        // (empty) -> {orgs: [the signed-in user's organisations]}
        server.userApi("queryUserOrgs", call -> orgsAnswer(store, store.orgsOf(call.session.userId), call.session.userId, false));

        // orgId -> {}; later calls act in that organisation
        server.userApi("signInToOrg", call -> {
            String orgId = call.require("orgId");
            if (store.org(orgId) == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, ORG_NOT_FOUND);
            }
            if (store.member(orgId, call.session.userId) == null) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_A_MEMBER);
            }
            call.session.orgId = orgId;
            return null;
        });

        // orgIds (JSON array of ids), returnIcon -> {orgs: [the ones found, in the asked order]}
        server.userApi("queryOrgs", call -> {
            List<Store.Org> found = new ArrayList<>();
            for (String orgId : idList(call.require("orgIds"))) {
                Store.Org org = store.org(orgId);
                if (org != null) {
                    found.add(org);
                }
            }
            return orgsAnswer(store, found, call.session.userId, call.flag("returnIcon"));
        });
    }

    /** A form parameter holding a JSON array of ids, e.g. ["org-team"]. */
    static List<String> idList(String json) throws ApiError {
        try {
            List<String> ids = new ArrayList<>();
            for (JsonElement id : JsonParser.parseString(json).getAsJsonArray()) {
                ids.add(id.getAsString());
            }
            return ids;
        } catch (RuntimeException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Expected a JSON array of ids: " + json);
        }
    }

    private static Store.User signedInUser(Store store, Call call) throws ApiError {
        Store.User user = store.user(call.session.userId);
        if (user == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, USER_NOT_FOUND);
        }
        return user;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON shapes

    /**
     * The fields UserResponse/User read. role and extras are those of the caller's current
     * organisation (none before signInToOrg or when the user is not a member there). The alternate
     * email goes out as extras.email2 (UserExtras.EXTRAS_SECONDARY_EMAIL).
     */
    static JsonObject userJson(Store.User u, Store.Member member, boolean withPicture) {
        JsonObject json = new JsonObject();
        json.addProperty("userId", u.userId);
        json.addProperty("email", u.email);
        json.addProperty("firstName", u.firstName);
        json.addProperty("lastName", u.lastName);
        json.addProperty("displayName", u.displayName);
        json.addProperty("phoneNumber", u.mobilePhoneNumber);
        json.addProperty("homePhoneNumber", u.homePhoneNumber);
        json.addProperty("workPhoneNumber", u.workPhoneNumber);
        json.addProperty("address", u.address);
        if (member != null) {
            json.addProperty("role", member.role);
        }
        JsonObject extras = member != null ? GSON.toJsonTree(member.extras).getAsJsonObject() : new JsonObject();
        if (u.alternateEmail != null && !extras.has("email2")) {
            extras.addProperty("email2", u.alternateEmail);
        }
        json.add("extras", extras);
        json.addProperty("lastModified", u.lastModified);
        json.addProperty("registered", u.registered);
        json.addProperty("newUser", u.newcomer);
        json.addProperty("changePassword", u.changePassword);
        if (withPicture && u.profilePicture != null) {
            json.addProperty("profilePicture", u.profilePicture);
        }
        return json;
    }

    static JsonObject orgsAnswer(Store store, List<Store.Org> orgs, String userId, boolean withIcon) {
        JsonArray array = new JsonArray();
        for (Store.Org org : orgs) {
            array.add(orgJson(store, org, userId, withIcon));
        }
        JsonObject answer = new JsonObject();
        answer.add("orgs", array);
        return answer;
    }

    /** The fields Organization reads; unreadCount is that of the user. */
    static JsonObject orgJson(Store store, Store.Org o, String userId, boolean withIcon) {
        JsonObject json = new JsonObject();
        json.addProperty("orgId", o.orgId);
        json.addProperty("name", o.name);
        json.addProperty("displayName", o.displayName);
        json.addProperty("description", o.description);
        Store.Org parent = store.org(o.parentId);
        if (parent != null) {
            json.add("parent", idName(parent));
        }
        JsonArray children = new JsonArray();
        for (Store.Org child : store.childrenOf(o.orgId)) {
            children.add(idName(child));
        }
        json.add("child", children);
        JsonArray admins = new JsonArray();
        for (Store.Member m : o.members) {
            Store.User u = store.user(m.userId);
            if (m.admin && u != null) {
                JsonObject admin = new JsonObject();
                admin.addProperty("id", u.userId);
                admin.addProperty("email", u.email);
                admins.add(admin);
            }
        }
        json.add("admin", admins);
        json.addProperty("theme", o.theme);
        json.add("orgData", o.orgData != null ? o.orgData.deepCopy() : new JsonObject());
        json.add("orgExtras", o.orgExtras != null ? o.orgExtras.deepCopy() : new JsonObject());
        int unread = 0;
        for (Store.Message m : store.messages.values()) {
            Store.Status status = m.status.get(userId);
            if (m.finalRequest && o.orgId.equals(m.orgId) && status != null && !status.read && !status.deleted) {
                unread++;
            }
        }
        json.addProperty("unreadCount", unread);
        json.addProperty("lastModified", o.lastModified);
        if (withIcon && o.icon != null) {
            json.addProperty("icon", o.icon);
        }
        return json;
    }

    private static JsonObject idName(Store.Org o) {
        JsonObject json = new JsonObject();
        json.addProperty("id", o.orgId);
        json.addProperty("name", o.name);
        return json;
    }
}
