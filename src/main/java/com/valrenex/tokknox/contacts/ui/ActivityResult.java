/*
 * Integer codes for outcomes of contact screens; the private constructor keeps the class from
 * being instantiated.
 */
package com.valrenex.tokknox.contacts.ui;

public class ActivityResult {
    public static final int USER_DELETED = 1;
    public static final int NEWCOMER_STATUS_CLEARED = 2;
    public static final int LEFT_GROUP = 3;
    public static final int GROUP_DELETED = 4;
    public static final int GROUP_UPDATED = 5;

    private ActivityResult() {
        // Cant instantiate me!
    }
}
