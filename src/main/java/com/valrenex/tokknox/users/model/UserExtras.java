/*
 * Holds string key constants for user extras entries, such as a middle name, notes, company
 * details, a secondary email and social profiles; the private constructor prevents instances.
 */
package com.valrenex.tokknox.users.model;

public class UserExtras {

    private UserExtras() {}

    /**
     * Each constant's value is the exact key used, for example EXTRAS_SECONDARY_EMAIL is "email2"
     * and EXTRAS_NOTES is "note".
     */
    public static final String EXTRAS_MIDDLE_NAME = "middleName";
    public static final String EXTRAS_NOTES = "note";
    public static final String EXTRAS_COMPANY = "company";
    public static final String EXTRAS_TITLE = "title";
    public static final String EXTRAS_COMPANY_POSITION = "companyPosition";
    public static final String EXTRAS_SECONDARY_EMAIL = "email2";

    public static final String EXTRAS_FACEBOOK = "facebook";
    public static final String EXTRAS_TWITTER = "twitter";
    public static final String EXTRAS_INSTAGRAM = "instagram";
    public static final String EXTRAS_LINKED_IN = "linkedIn";
}
