package com.valrenex.tokknox.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.valrenex.tokknox.users.model.Session;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Keeps a history of the usernames used by a mobile device and also persists on when that user
 * logged into this app - using {@link android.content.SharedPreferences}
 */
public class SessionHistory {

    private static final String PREF_FILE = "SessionHistory.pref";
    private final SharedPreferences prefs;

    @Inject
    public SessionHistory(@NonNull final Context ctx) {
        prefs = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The username is the preference key and the value is the login time in epoch millis, so a
     * repeat login overwrites that user's earlier time.
     */
    public void add(@NonNull final Session session) {
        prefs.edit().putLong(session.getUsername(), DateTime.now().getMillis()).apply();
    }

    /**
     * Every key in the preference file is treated as a username, so any other entry written to
     * this file would show up here too.
     */
    @NonNull
    public Set<String> getAllUserNames() {
        Set<String> result = null;
        Map<String, ?> data = prefs.getAll();
        if(data != null && !data.isEmpty()) {
            result = new HashSet<>();
            result.addAll(data.keySet());
        }
        if(result == null) {
            // Returns an immutable empty set when nothing is stored, but a mutable copy otherwise,
            // so callers must not add to the result.
            result = Collections.emptySet();
        }
        return result;
    }
}
