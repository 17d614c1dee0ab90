/*
 * Key names for user extras holding two sets of parent contact details and the player's number;
 * GpsUserFormatter reads EXTRAS_PLAYER_NUMBER through User.getStringExtras.
 */
package com.valrenex.gps.users.model;

public final class GpsUserExtras
{
    public static final String EXTRAS_PARENT_NAME = "parentName";
    public static final String EXTRAS_PARENT_PHONE = "parentPhoneNumber";
    public static final String EXTRAS_PARENT_EMAIL = "parentEmail";

    public static final String EXTRAS_PARENT2_NAME = "parent2Name";
    public static final String EXTRAS_PARENT2_PHONE = "parent2PhoneNumber";
    public static final String EXTRAS_PARENT2_EMAIL = "parent2Email";

    public static final String EXTRAS_PLAYER_NUMBER = "playerNumber";

    private GpsUserExtras() {}
}
