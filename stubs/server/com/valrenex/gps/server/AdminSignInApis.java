/*
 * Admin calls of the stand-in for the app's REST server (see StandInServer) that the contact
 * list's "add team members" needs: adminLogin, adminGetOrgs, adminAddOrgUsers (admin API, under
 * /admin/). Parameter names and answer fields follow AdminLoginRequest, AdminGetOrgsRequest /
 * AdminGetOrgsResponse and AddOrgUserRequest / UsersListResponse. Registration's admin calls use
 * the same three.
 */
package com.valrenex.gps.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.valrenex.gps.server.StandInServer.ApiError;

import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;

final class AdminSignInApis {

    /** The text AdminLoginRequest's retry policy recognises as a rejected password. */
    static final String INCORRECT_PASSWORD = "Incorrect Password";
    static final String ALREADY_MEMBER = "The user is already a member of the organization";

    private AdminSignInApis() {
    }

    static void register(StandInServer server) {
        Store store = server.store();

        // email, password -> {} + Set-Cookie connect.sid
        server.openAdminApi("adminLogin", call -> {
            Store.User user = store.userByEmail(call.param("email"));
            if (user == null || user.password == null || !user.password.equals(call.param("password"))) {
                throw new ApiError(StandInServer.ERR_NOT_LOGGED_IN, INCORRECT_PASSWORD);
            }
            server.newSession(call, user.userId);
            return null;
        });

        // (empty) -> {orgs: [{id, name, isParent}] the organisations the caller administers}
        server.adminApi("adminGetOrgs", call -> {
            JsonArray orgs = new JsonArray();
            for (Store.Org o : store.orgsOf(call.session.userId)) {
                if (store.member(o.orgId, call.session.userId).admin) {
                    JsonObject org = new JsonObject();
                    org.addProperty("id", o.orgId);
                    org.addProperty("name", o.name);
                    org.addProperty("isParent", store.childrenOf(o.orgId).isEmpty() ? "0" : "1");
                    orgs.add(org);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("orgs", orgs);
            return answer;
        });

        // orgId, userProfile ("email,password,mobile,home,work,address,first,last,dateOfBirth,
        // playerNumber,altPhone,altEmail,role", a value CSV-quoted where it holds a comma or a
        // quote), updatePassword -> {users: [the member]}
        server.adminApi("adminAddOrgUsers", call -> {
            Store.Org org = store.org(call.require("orgId"));
            if (org == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.ORG_NOT_FOUND);
            }
            Store.Member me = store.member(org.orgId, call.session.userId);
            if (me == null || !me.admin) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, ContactApis.NOT_ORG_ADMIN);
            }
            String[] f = StrTokenizer.getCSVInstance(call.require("userProfile"))
                    .setTrimmerMatcher(StrMatcher.noneMatcher()).getTokenArray();
            if (f.length != 13 || f[0].trim().isEmpty() || f[12].trim().isEmpty()) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Malformed userProfile");
            }
            Store.User user = store.userByEmail(f[0]);
            // An administrator not yet on the roster (no role: a new team's admin) joins it.
            Store.Member member = user != null ? store.member(org.orgId, user.userId) : null;
            if (member != null && member.role != null) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, ALREADY_MEMBER);
            }
            if (user == null) {
                user = new Store.User();
                user.userId = "user-" + (store.users.size() + 1) + "-" + Long.toHexString(System.nanoTime());
                user.email = f[0].trim();
                user.mobilePhoneNumber = blankToNull(f[2]);
                user.homePhoneNumber = blankToNull(f[3]);
                user.workPhoneNumber = blankToNull(f[4]);
                user.address = blankToNull(f[5]);
                user.firstName = blankToNull(f[6]);
                user.lastName = blankToNull(f[7]);
                user.alternateEmail = blankToNull(f[11]);
                user.registered = false;
                user.newcomer = true;
                user.lastModified = ContactApis.now();
                store.users.put(user.userId, user);
            }
            if (call.flag("updatePassword")) {
                user.password = f[1];
            }
            if (member == null) {
                member = new Store.Member();
                member.userId = user.userId;
                org.members.add(member);
            }
            member.role = f[12].trim();
            if (!f[9].trim().isEmpty()) {
                member.extras.put("playerNumber", f[9].trim());
            }
            JsonArray users = new JsonArray();
            users.add(UserApis.userJson(user, member, false));
            JsonObject answer = new JsonObject();
            answer.add("users", users);
            return answer;
        });
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
