package com.valrenex.gps.users.model;

/**
 * Organization categories used by the app to pick the role labels.
 */
public final class GpsOrgCategory
{
    /** A club team */
    public static final int CLUB_TEAM = 0;

    /** A flight team of a tournament */
    public static final int FLIGHT_TEAM = 1;

    private GpsOrgCategory() {}
}
