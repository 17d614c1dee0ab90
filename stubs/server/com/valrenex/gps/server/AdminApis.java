/*
 * Admin calls of the stand-in for the app's REST server (see StandInServer), under /admin/, that
 * registration and admin sign-out need besides AdminSignInApis' adminLogin, adminGetOrgs and
 * adminAddOrgUsers: adminAddUser, adminLogout, adminAddOrg, adminAddChildOrg, adminActivateOrg,
 * adminUpdatePassword, adminSendWelcomeEmail. Parameter names and answer fields follow the app's
 * admin request classes (admin/robospice/request) and what they parse (ApiResponse, Organization).
 *
 * A new admin's verification code is its first password (adminLogin checks the user's password);
 * it goes out by SMS, that is into the store's outbox.
 */
package com.valrenex.gps.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

import java.security.SecureRandom;
import java.util.UUID;

final class AdminApis {

    /** The text RegistrationFormPresenterImpl recognises as an email already registered. */
    static final String USER_EXISTS = "User Exists";
    static final String NOT_AN_ADMIN = "Not an administrator of the organization";

    private static final SecureRandom RANDOM = new SecureRandom();

    private AdminApis() {
    }

    static void register(StandInServer server) {
        Store store = server.store();

        // firstName, lastName, email, phoneNumber -> {}; the verification code goes out by SMS
        server.openAdminApi("adminAddUser", call -> {
            String email = call.require("email");
            if (store.userByEmail(email) != null) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, USER_EXISTS);
            }
            Store.User user = new Store.User();
            user.userId = "user-" + UUID.randomUUID();
            user.email = email.trim();
            user.firstName = call.require("firstName");
            user.lastName = call.require("lastName");
            user.mobilePhoneNumber = call.require("phoneNumber");
            user.newcomer = true;
            user.changePassword = true;
            String code = newCode();
            user.password = code;
            store.users.put(user.userId, user);
            store.outbox.send(Outbox.SMS, user.mobilePhoneNumber, "Your First Touch code is " + code, code);
            return null;
        });

        // (empty) -> {}; the cookie stops working
        server.adminApi("adminLogout", call -> {
            admin(store, call);
            server.endSession(call.session);
            return null;
        });

        // email, adminEmail, name, displayName, description, orgData -> {org}; a club
        server.adminApi("adminAddOrg", call -> {
            admin(store, call);
            return orgAnswer(store, newOrg(store, call, call.require("adminEmail"), null, "staff"), call.session.userId);
        });

        // email, name, displayName, parentOrgName, description, orgData -> {org}; a club's team,
        // inactive until adminActivateOrg; its admin joins its roster through adminAddOrgUsers
        server.adminApi("adminAddChildOrg", call -> {
            Store.User admin = admin(store, call);
            String parentName = call.require("parentOrgName");
            Store.Org parent = null;
            for (Store.Org org : store.orgs.values()) {
                if (parentName.equals(org.name)) {
                    parent = org;
                }
            }
            if (parent == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.ORG_NOT_FOUND);
            }
            if (!manages(store, parent, admin)) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_AN_ADMIN);
            }
            Store.Org team = newOrg(store, call, call.require("email"), parent.orgId, null);
            team.active = false;
            return orgAnswer(store, team, call.session.userId);
        });

        // orgId, notify -> {}; notify mails the organisation's members
        server.adminApi("adminActivateOrg", call -> {
            Store.Org org = managedOrg(store, call);
            org.active = true;
            if (call.flag("notify")) {
                for (Store.Member m : org.members) {
                    store.outbox.send(Outbox.EMAIL, store.user(m.userId).email, org.displayName + " is open", null);
                }
            }
            return null;
        });

        // email, password -> {}; an admin sets its own password
        server.adminApi("adminUpdatePassword", call -> {
            Store.User admin = admin(store, call);
            if (!admin.email.equalsIgnoreCase(call.require("email"))) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, "Not your account");
            }
            admin.password = call.require("password");
            return null;
        });

        // (empty) -> {}; the welcome email goes to the admin
        server.adminApi("adminSendWelcomeEmail", call -> {
            Store.User admin = admin(store, call);
            store.outbox.send(Outbox.EMAIL, admin.email, "Welcome, " + admin.firstName + "!", null);
            return null;
        });
    }

    /** A six-digit code, as SMS and reset emails carry. */
    static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private static Store.User admin(Store store, Call call) throws ApiError {
        Store.User user = store.user(call.session.userId);
        if (user == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.USER_NOT_FOUND);
        }
        return user;
    }

    private static boolean manages(Store store, Store.Org org, Store.User admin) {
        Store.Member member = store.member(org.orgId, admin.userId);
        return member != null && member.admin;
    }

    /** The organisation of the orgId parameter, when the signed-in admin manages it. */
    private static Store.Org managedOrg(Store store, Call call) throws ApiError {
        Store.User admin = admin(store, call);
        Store.Org org = store.org(call.require("orgId"));
        if (org == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.ORG_NOT_FOUND);
        }
        if (!manages(store, org, admin)) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_AN_ADMIN);
        }
        return org;
    }

    /**
     * A new organisation from the call's name, displayName, description and orgData, managed by
     * the user of adminEmail, who is on its roster with the role (null: not yet).
     */
    private static Store.Org newOrg(Store store, Call call, String adminEmail, String parentId, String role)
            throws ApiError {
        Store.User owner = store.userByEmail(adminEmail);
        if (owner == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.USER_NOT_FOUND);
        }
        Store.Org org = new Store.Org();
        org.orgId = "org-" + UUID.randomUUID();
        org.name = call.require("name");
        org.displayName = call.require("displayName");
        org.description = call.param("description");
        org.parentId = parentId;
        try {
            org.orgData = JsonParser.parseString(call.require("orgData")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "orgData is not a JSON object");
        }
        org.orgExtras = new JsonObject();
        Store.Member member = new Store.Member();
        member.userId = owner.userId;
        member.role = role;
        member.admin = true;
        org.members.add(member);
        store.orgs.put(org.orgId, org);
        return org;
    }

    private static JsonObject orgAnswer(Store store, Store.Org org, String userId) {
        JsonObject answer = new JsonObject();
        answer.add("org", UserApis.orgJson(store, org, userId, false));
        return answer;
    }
}
