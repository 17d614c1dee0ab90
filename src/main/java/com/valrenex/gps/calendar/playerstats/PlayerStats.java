/*
 * Holds the rating range of 1 to 10 and the JSON keys for a player's rating and attendance.
 */
package com.valrenex.gps.calendar.playerstats;

public final class PlayerStats {
    
    private PlayerStats() { }
    
    public static final int MIN_RATING = 1;
    public static final int MAX_RATING = 10;
    
    public static final String STATS_KEY_RATING     = "Rating";
    public static final String STATS_KEY_ATTENDANCE = "Attended";

}
