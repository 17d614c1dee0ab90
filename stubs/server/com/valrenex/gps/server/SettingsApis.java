/*
 * Settings calls of the stand-in for the app's REST server (see StandInServer): updateUserOrgInfo,
 * checkUpdate, and the admin calls adminUpdateOrg, adminSetOrgWallpaper, adminClearOrgWallpaper
 * (getUserInfo and queryOrgs are in UserApis, updateUserInfo in AccountApis, getCalendars and
 * updateCalendar in CalendarApis). Parameter names and answer fields follow the app's request
 * classes (UpdateMyInfoRequest, AppUpdateStatusRequest, UpdateOrgLogoRequest,
 * UpdateWallpaperRequest) and the classes they parse answers into.
 */
package com.valrenex.gps.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.valrenex.gps.server.StandInServer.ApiError;
import com.valrenex.gps.server.StandInServer.Call;

import java.nio.ByteBuffer;
import java.util.Map;

final class SettingsApis {

    static final String NOT_AN_ADMIN = "Not an administrator of the organization";
    static final String NOT_AN_IMAGE = "The wallpaper is not a PNG image";
    static final String WALLPAPER_TOO_SMALL = "The wallpaper must be at least 320 by 320 pixels";

    /** Wallpapers narrower or lower than this are refused. */
    static final int MIN_WALLPAPER_EDGE = 320;
    /** The app version checkUpdate answers against: older ones may update. */
    static final String LATEST_VERSION = "1.0";
    /** Versions older than this must update. */
    static final String MIN_VERSION = "0.9";

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private SettingsApis() {
    }

    static void register(StandInServer server) {
        Store store = server.store();
        // extras (JSON object; a null value removes that extra), role ("" keeps it) -> {}; in the
        // organisation signed in to
        server.userApi("updateUserOrgInfo", call -> {
            Store.Member member = store.member(call.session.orgId, call.session.userId);
            if (member == null) {
                throw new ApiError(StandInServer.ERR_FORBIDDEN, UserApis.NOT_A_MEMBER);
            }
            for (Map.Entry<String, JsonElement> e : jsonObject(call.require("extras")).entrySet()) {
                if (e.getValue().isJsonNull()) {
                    member.extras.remove(e.getKey());
                } else {
                    member.extras.put(e.getKey(), e.getValue().isJsonPrimitive()
                            ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
            String role = call.param("role");
            if (role != null && !role.trim().isEmpty()) {
                member.role = role;
            }
            return null;
        });

        // version, device -> {forceUpdate, optionalUpdate}; needs no login
        server.openUserApi("checkUpdate", call -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("forceUpdate", compareVersions(call.require("version"), MIN_VERSION) < 0);
            answer.addProperty("optionalUpdate", compareVersions(call.require("version"), LATEST_VERSION) < 0);
            return answer;
        });

        // orgId, icon (Base64 PNG, "" removes it) -> {org}
        server.adminApi("adminUpdateOrg", call -> {
            Store.Org org = administeredOrg(store, call);
            String icon = call.params.containsKey("icon") ? call.param("icon") : null;
            if (icon != null) {
                org.icon = icon.isEmpty() ? null : icon;
            }
            JsonObject answer = new JsonObject();
            answer.add("org", UserApis.orgJson(store, org, call.session.userId, true));
            return answer;
        });

        // multipart: orgId, file (PNG) -> {}; the picture becomes the organisation's wallpaper
        server.adminApi("adminSetOrgWallpaper", call -> {
            Store.Org org = administeredOrg(store, call);
            byte[] png = call.files.get("file");
            int[] size = pngSize(png);
            if (size == null) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, NOT_AN_IMAGE);
            }
            if (size[0] < MIN_WALLPAPER_EDGE || size[1] < MIN_WALLPAPER_EDGE) {
                throw new ApiError(StandInServer.ERR_BAD_REQUEST, WALLPAPER_TOO_SMALL);
            }
            // The app loads tokknox://thumbnail/<name> through getFile?fileName=<name>.
            String fileName = "wallpaper-" + org.orgId + "-" + (store.files.size() + 1) + ".png";
            store.files.put(fileName, png);
            JsonObject wallpapers = new JsonObject();
            JsonArray imageUrls = new JsonArray();
            imageUrls.add("tokknox://thumbnail/" + fileName);
            wallpapers.add("imageUrls", imageUrls);
            extras(org).add("wallpapers", wallpapers);
            return null;
        });

        // orgId -> {}; the organisation has no wallpaper any more
        server.adminApi("adminClearOrgWallpaper", call -> {
            extras(administeredOrg(store, call)).remove("wallpapers");
            return null;
        });
    }

    /** The organisation named by orgId, when the caller administers it. */
    private static Store.Org administeredOrg(Store store, Call call) throws ApiError {
        Store.Org org = store.org(call.require("orgId"));
        if (org == null) {
            throw new ApiError(StandInServer.ERR_NOT_FOUND, UserApis.ORG_NOT_FOUND);
        }
        Store.Member member = store.member(org.orgId, call.session.userId);
        if (member == null || !member.admin) {
            throw new ApiError(StandInServer.ERR_FORBIDDEN, NOT_AN_ADMIN);
        }
        return org;
    }

    private static JsonObject extras(Store.Org org) {
        if (org.orgExtras == null) {
            org.orgExtras = new JsonObject();
        }
        return org.orgExtras;
    }

    private static JsonObject jsonObject(String json) throws ApiError {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(StandInServer.ERR_BAD_REQUEST, "Expected a JSON object: " + json);
        }
    }

    /** Width and height from a PNG's header, or null when the bytes are not a PNG. */
    private static int[] pngSize(byte[] data) {
        if (data == null || data.length < 24) {
            return null;
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (data[i] != PNG_SIGNATURE[i]) {
                return null;
            }
        }
        ByteBuffer header = ByteBuffer.wrap(data, 16, 8);
        return new int[] {header.getInt(), header.getInt()};
    }

    /** Compares dotted version names number by number, e.g. 1.2 < 1.10. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
