/*
 * Keeps the signed-in admin's username and authentication parameters as one process-wide current
 * session, persisted as JSON in private shared preferences so it survives restarts. setCurrent
 * updates both memory and storage under a single lock, restore reloads memory from storage, and
 * getCurrent reads the in-memory copy under the same lock.
 */
package com.valrenex.tokknox.admin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Admin session for communicating with Knox API server.
 */
public class AdminSession {
    private static final String TAG = "Session";

    private static final String PREF_FILE = "AdminSessions.pref";
    private static final String PREF_KEY = "Current";

    private static AdminSession TheInstance;
    private static final Object CurrentLock = new Object();
    /**
     * Stored into every new session and compared by isValid, so a saved JSON carrying a different
     * version number can be told apart after restore.
     */
    private static final int VERSION = 1;

    private final String username;
    private final String authParams;
    private final int version;

    public AdminSession(@NonNull String username, @NonNull String authParams) {
        version = VERSION;
        this.username = username;
        this.authParams = authParams;
    }

    @NonNull
    public String getUsername() {
        return username;
    }

    @NonNull
    public String getAuthenticationParameters() {
        return authParams;
    }

    public static AdminSession getCurrent() { synchronized (CurrentLock) { return TheInstance; } }

    public static void setCurrent(@NonNull Context context, @Nullable AdminSession session) {
        // Serialization happens before the lock is taken; a null session stores nothing and
        // removes the saved key instead.
        String savedSession = (session != null ? GsonFactory.obtain().toJson(session) : null);
        synchronized (CurrentLock) {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            if (savedSession != null) {
                editor.putString(PREF_KEY, savedSession);
            } else {
                editor.remove(PREF_KEY);
            }
            // apply writes to disk asynchronously, while the in-memory instance is replaced at
            // once.
            editor.apply();
            TheInstance = session;
        }
    }

    public static boolean restore(@NonNull Context context) {
        synchronized (CurrentLock) {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            String savedSession = pref.getString(PREF_KEY, null);
            if (savedSession != null) {
                try {
                    TheInstance = GsonFactory.obtain().fromJson(savedSession, AdminSession.class);
                    if (!TheInstance.isValid()) {
                    }
                } catch (JsonSyntaxException e) {
                    // Malformed saved JSON leaves no current session, so restore reports false.
                    e.printStackTrace();
                    TheInstance = null;
                }
            } else {
                TokKnoxLog.i(TAG, "Existing admin session not found.");
                TheInstance = null;
            }
            // True when a session was deserialized and is now current.
            return (TheInstance != null);
        }
    }

    private boolean isValid() {
        return (version == VERSION);
    }
}
