/*
 * Password and profile calls of the stand-in for the app's REST server (see StandInServer):
 * updateUserPassword, updateUserInfo, sendResetCode, resetUserPassword. Parameter names follow
 * the app's request classes (UpdatePasswordRequest, UpdateProfileRequest,
 * SendPasswordResetCodeRequest, ResetPasswordRequest); each answers a plain ApiResponse. The reset
 * code goes out by email, that is into the store's outbox.
 */
package com.valrenex.gps.server;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

final class AccountApis {

    static final String WRONG_RESET_CODE = "Invalid reset code";

    private AccountApis() {
    }

    static void register(StandInServer server) {
        Store store = server.store();

        // password -> {}; the signed-in user's password
        server.userApi("updateUserPassword", call -> {
            Store.User user = signedInUser(store, call);
            user.password = call.require("password");
            user.changePassword = false;
            return null;
        });

        // firstName, lastName, displayName, phoneNumber, homePhoneNumber, workPhoneNumber, address,
        // profilePicture -> {}
        server.userApi("updateUserInfo", call -> {
            Store.User user = signedInUser(store, call);
            user.firstName = call.require("firstName");
            user.lastName = call.require("lastName");
            if (call.param("displayName") != null) {
                user.displayName = call.param("displayName");
            }
            if (call.param("phoneNumber") != null) {
                user.mobilePhoneNumber = call.param("phoneNumber");
            }
            if (call.param("homePhoneNumber") != null) {
                user.homePhoneNumber = call.param("homePhoneNumber");
            }
            if (call.param("workPhoneNumber") != null) {
                user.workPhoneNumber = call.param("workPhoneNumber");
            }
            if (call.param("address") != null) {
                user.address = call.param("address");
            }
            if (call.param("profilePicture") != null) {
                user.profilePicture = call.param("profilePicture");
            }
            return null;
        });

        // email -> {}; the reset code goes to that email
        server.openUserApi("sendResetCode", call -> {
            Store.User user = store.userByEmail(call.require("email"));
            if (user == null) {
                throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.USER_NOT_FOUND);
            }
            user.resetCode = AdminApis.newCode();
            store.outbox.send(Outbox.EMAIL, user.email, "Your password reset code is " + user.resetCode, user.resetCode);
            return null;
        });

        // email, password, code -> {}; the code is used up
        server.openUserApi("resetUserPassword", call -> {
            Store.User user = store.userByEmail(call.require("email"));
            if (user == null || user.resetCode == null || !user.resetCode.equals(call.require("code"))) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, WRONG_RESET_CODE);
            }
            user.password = call.require("password");
            user.resetCode = null;
            return null;
        });
    }

    private static Store.User signedInUser(Store store, Call call) throws ApiError {
        Store.User user = store.user(call.session.userId);
        if (user == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.USER_NOT_FOUND);
        }
        return user;
    }
}
