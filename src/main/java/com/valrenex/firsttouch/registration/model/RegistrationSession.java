package com.valrenex.firsttouch.registration.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * The registration in progress. The process-wide current one is persisted as JSON in shared
 * preferences, so a registration interrupted by a restart can be resumed where it stopped. All
 * reads and writes of current go through currentLock.
 */
public class RegistrationSession {

    private static final String TAG = "RegistrationSession";
    private static final String PREF_FILE = "RegistrationSessions.pref";
    private static final String PREF_KEY = "Current";
    /**
     * Bump when the serialized fields change, so sessions saved in the old form are dropped by
     * restore.
     */
    private static final int VERSION = 1;
    private static final Object currentLock = new Object();
    private static RegistrationSession current;

    /**
     * How far the registration got; each step stores its state before the next request starts.
     */
    public enum State {
        ADMIN_REGISTERED,
        PARENT_ORG_CREATED,
        CHILD_ORG_CREATED,
        ADMIN_ADDED_TO_CHILD_ORG,
        CHILD_ORG_ACTIVATED
    }

    /**
     * Serialized with the session so restore can check the stored format.
     */
    private final int version;

    private final String role;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String mobilePhone;
    private final boolean listenForSms;

    private State state;
    private Uri avatar;
    private String clubName;
    private String childOrganizationId;

    /**
     * @param listenForSms whether the verification code may be read from an incoming SMS
     */
    public RegistrationSession(
            @NonNull String role, @NonNull String firstName, @NonNull String lastName,
            @NonNull String email, @NonNull String mobilePhone, boolean listenForSms) {
        this.version = VERSION;
        this.role = role;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.mobilePhone = mobilePhone;
        this.listenForSms = listenForSms;
    }

    /**
     * Loads the saved session into the current one; returns false when nothing is saved, the saved
     * text is not valid JSON or it was saved in another format.
     */
    public static boolean restore(@NonNull Context context) {
        synchronized (currentLock) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            String sessionStr = prefs.getString(PREF_KEY, null);

            if (sessionStr != null) {
                try {
                    current = GsonFactory.obtain().fromJson(sessionStr, RegistrationSession.class);
                    // A registration saved in another format cannot be resumed safely.
                    if (current != null && current.version != VERSION) {
                        TokKnoxLog.i(TAG, "Discarding registration session of version %d.", current.version);
                        current = null;
                    }
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                    // Unreadable saved data is treated as no session.
                    current = null;
                }
            } else {
                TokKnoxLog.i(TAG, "Existing registration session not found.");
                current = null;
            }

            return (current != null);
        }
    }

    /**
     * Return the current registration session.
     * @return The current session or {@code null} if no registration is in progress.
     */
    public static RegistrationSession getCurrent() {
        synchronized (currentLock) {
            return current;
        }
    }

    /**
     * Saves the session and makes it the current one; passing null removes the saved session and
     * clears the current one. Callers that change the current session call this again to persist
     * the change.
     */
    public static void setCurrent(@NonNull Context context, @Nullable RegistrationSession s) {
        // Serializing happens outside the lock so the critical section stays short.
        String sessionStr = (s != null ? GsonFactory.obtain().toJson(s) : null);

        synchronized (currentLock) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (sessionStr != null) {
                editor.putString(PREF_KEY, sessionStr);
            } else {
                editor.remove(PREF_KEY);
            }
            // apply writes asynchronously, while current is updated at once.
            editor.apply();
            current = s;
        }
    }

    /**
     * The role being registered, e.g. "staff".
     */
    @NonNull
    public String getRole() {
        return role;
    }

    @NonNull
    public String getFirstName() {
        return firstName;
    }

    @NonNull
    public String getLastName() {
        return lastName;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getMobilePhone() {
        return mobilePhone;
    }

    public boolean isListenForSms() {
        return listenForSms;
    }

    public void setState(@NonNull State state) {
        this.state = state;
    }

    /**
     * The resized avatar picked during registration, or null when none was picked.
     */
    @Nullable
    public Uri getAvatar() {
        return avatar;
    }

    public void setAvatar(@Nullable Uri avatar) {
        this.avatar = avatar;
    }

    /**
     * The name of the club (parent organization) created during registration.
     */
    @Nullable
    public String getClubName() {
        return clubName;
    }

    public void setClubName(@Nullable String clubName) {
        this.clubName = clubName;
    }

    /**
     * The id of the team (child organization) created during registration.
     */
    @Nullable
    public String getChildOrganizationId() {
        return childOrganizationId;
    }

    public void setChildOrganizationId(@Nullable String childOrganizationId) {
        this.childOrganizationId = childOrganizationId;
    }
}
