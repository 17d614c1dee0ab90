/*
 * Plain data holder for a user record, with getters and setters for identity and contact fields
 * and a role. A lazily created map holds extra values, which are read back as strings. The
 * last-modified time is kept as text and parsed on each read, with the epoch as the default.
 */
package com.valrenex.tokknox.users.model;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A member of an organization as the server describes it (getUserInfo, queryOrgUsers,
 * adminAddOrgUsers). Organization specific values live in the extras.
 */
public class User {

    private String userId;
    private String email;
    private String firstName;
    private String lastName;
    private String displayName;
    private String phoneNumber;
    private String homePhoneNumber;
    private String workPhoneNumber;
    private String address;
    private String role;
    /**
     * Null until the first setExtras call. Values are typed Object, so getStringExtras converts
     * them with toString.
     */
    private Map<String, Object> extras;
    private String lastModified;
    private boolean registered;
    private boolean newUser;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Backed by the phoneNumber field; there is no separate mobile field.
     */
    public String getMobilePhoneNumber() {
        return phoneNumber;
    }

    public void setMobilePhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getHomePhoneNumber() {
        return homePhoneNumber;
    }

    public void setHomePhoneNumber(String homePhoneNumber) {
        this.homePhoneNumber = homePhoneNumber;
    }

    public String getWorkPhoneNumber() {
        return workPhoneNumber;
    }

    public void setWorkPhoneNumber(String workPhoneNumber) {
        this.workPhoneNumber = workPhoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Not a field of its own: it is read from the extras under UserExtras.EXTRAS_SECONDARY_EMAIL,
     * so it is null until that key is set.
     */
    public String getAlternateEmail() {
        return getStringExtras(UserExtras.EXTRAS_SECONDARY_EMAIL);
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Returns the extras value under the key as a string, or null when there is none.
     */
    public String getStringExtras(String key) {
        // Example: an Integer 5 stored under the key comes back as "5". A missing key, or no map
        // at all, gives null.
        final Object value = extras != null ? extras.get(key) : null;
        return value != null ? value.toString() : null;
    }

    public void setExtras(String key, String value) {
        // Creates the map on first use. A repeated key replaces the earlier value.
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
    }

    public Map<String, Object> getAllExtras() {
        // Returns the live map, not a copy, or null when no extra was ever set. Changes made
        // through it change this user.
        return extras;
    }

    public DateTime getLastModified() {
        // Parsed with DateTime.parse on every call, so malformed text throws
        // IllegalArgumentException here. When unset, the result is instant 0
        // (1970-01-01T00:00:00Z) in the default time zone.
        return lastModified != null ? DateTime.parse(lastModified) : new DateTime(0);
    }

    /**
     * True once the user has signed in to the app at least once.
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * True while the user is new to the team and nobody has cleared the mark yet.
     */
    public boolean isNewcomer() {
        // Backed by the newUser field.
        return newUser;
    }

    public void setNewcomer(boolean newcomer) {
        this.newUser = newcomer;
    }
}
