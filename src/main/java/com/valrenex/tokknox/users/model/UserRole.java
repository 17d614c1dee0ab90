package com.valrenex.tokknox.users.model;

/**
 * Holds the Strings for the various roles that a User can have in the system.
 *
 */
public class UserRole {
    /**
     * Role strings a User can hold; kept as plain constants, so comparisons must use equals.
     */
    public static final String PLAYER = "player";
    public static final String FAMILY = "family";
    public static final String STAFF = "staff";

    /**
     * Prevents instantiation.
     */
    private UserRole() {

    }
}
