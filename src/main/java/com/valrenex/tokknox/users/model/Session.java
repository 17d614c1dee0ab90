/*
 * Represents a signed-in user's session and keeps one process-wide current session, stored as JSON
 * in a private SharedPreferences file. restore loads the stored JSON into the static current
 * field, setCurrent writes or removes it and replaces current, and getCurrent reads it; all three
 * synchronize on currentLock. Each instance holds the user identity, authentication parameters,
 * role and the selected organization's details. The organization's last-modified time is stored as
 * epoch milliseconds, and the transient DateTime is only a cache of it.
 */
package com.valrenex.tokknox.users.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.joda.time.DateTime;

public class Session {

    private static final String TAG = "Session";
    private static final String PREF_FILE = "Sessions.pref";
    private static final String PREF_KEY = "Current";
    private static final int VERSION = 4;
    /**
     * Guards current; every read and write of the static session goes through this lock.
     */
    private static final Object currentLock = new Object();
    private static Session current;

    private final int version = VERSION;

    private String userId;
    private String username;
    private String displayName;
    private String authParams;
    private String role;

    private String orgId;
    private String orgName;
    private Organization.Data orgData;
    private int orgCategory;

    private long orgLastModifiedMs;
    /**
     * Null after deserialization and after setOrgInformation, so getOrganizationLastModified
     * builds the value from orgLastModifiedMs.
     */
    private transient DateTime orgLastModifiedTime;

    private boolean requiredToChangePassword;

    public Session(
            @NonNull String userId, @NonNull String username, @NonNull String displayName,
            @NonNull String authParams) {
        this.userId = userId;
        this.username = username;
        this.displayName = displayName;
        this.authParams = authParams;
    }

    /**
     * Returns true only when a stored JSON string parsed into a session. A missing key, or JSON
     * that throws JsonSyntaxException, leaves current null and returns false.
     */
    public static boolean restore(@NonNull Context context) {
        boolean sessionFound = false;
        synchronized (currentLock) {
            SharedPreferences prefs = context.getSharedPreferences(Session.PREF_FILE, Context.MODE_PRIVATE);
            String sessionStr = prefs.getString(PREF_KEY, null);

            if (sessionStr != null) {
                try {
                    current = GsonFactory.obtain().fromJson(sessionStr, Session.class);
                    assert current.version == Session.VERSION;
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                    current = null;
                }
            } else {
                TokKnoxLog.i(TAG, "Existing session not found.");
                current = null;
            }

            sessionFound = (current != null);
        }

        return sessionFound;
    }

    /**
     * Return the current session.
     * @return The current session or {@code null} if there is no current session.
     */
    public static Session getCurrent() {
        synchronized (currentLock) {
            return current;
        }
    }

    public static void setCurrent(@NonNull Context context, @Nullable Session s) {
        // The session is serialized before taking the lock, so the locked section covers only the
        // preference write and the field swap.
        String sessionStr = null;
        if (s != null) {
            sessionStr = GsonFactory.obtain().toJson(s);
        }

        synchronized (currentLock) {
            SharedPreferences prefs = context.getSharedPreferences(Session.PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Passing null removes the stored key instead of writing a value, so restore then
            // finds no session.
            if (sessionStr != null) {
                editor.putString(PREF_KEY, sessionStr);
            } else {
                editor.remove(PREF_KEY);
            }
            // SharedPreferences.apply writes to disk asynchronously, while current is replaced in
            // memory at once.
            editor.apply();
            current = s;
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * orgLastModifiedTime must be non-null because getMillis is called on it. Only the millisecond
     * value is kept and the cached DateTime is cleared, so the getter rebuilds the time from the
     * stored value.
     */
    public void setOrgInformation(
            String orgId, String orgName, Organization.Data orgData, int orgCategory,
            DateTime orgLastModifiedTime) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.orgData = orgData;
        this.orgCategory = orgCategory;
        this.orgLastModifiedMs = orgLastModifiedTime.getMillis();
        this.orgLastModifiedTime = null;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        // Setters change only this instance; the stored JSON is updated only when setCurrent is
        // called again.
        this.role = role;
    }

    public String getAuthenticationParameters() {
        return authParams;
    }

    public boolean isRequiredToChangePassword() {
        return requiredToChangePassword;
    }

    public void setRequiredToChangePassword(boolean requiredToChangePassword) {
        this.requiredToChangePassword = requiredToChangePassword;
    }

    public Organization.Data getOrgData() {
        return orgData;
    }

    public String getAlertGroupId() {
        return orgData != null ? orgData.alertGroupId : null;
    }

    public String getVideoGroupId() {
        return orgData != null ? orgData.videoGroupId : null;
    }

    public String getDocumentGroupId() {
        return orgData != null ? orgData.documentGroupId : null;
    }

    public int getOrganizationCategory() {
        return orgCategory;
    }

    public DateTime getOrganizationLastModified() {
        // When no time was ever set, orgLastModifiedMs is 0 and the result is the epoch.
        return orgLastModifiedTime != null ? orgLastModifiedTime : new DateTime(orgLastModifiedMs);
    }

    public void setOrganizationLastModified(@NonNull DateTime orgLastModifiedTime) {
        // Updates both the stored milliseconds and the cache so the two stay in step.
        this.orgLastModifiedMs = orgLastModifiedTime.getMillis();
        this.orgLastModifiedTime = orgLastModifiedTime;
    }

    @Override
    public String toString() {
        // With no organization set this gives the username followed by "/null".
        return String.format("%s/%s", username, orgId);
    }
}
