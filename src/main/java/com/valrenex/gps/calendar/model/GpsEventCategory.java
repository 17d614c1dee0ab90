/*
 * Fixed event category labels held as string constants, with a private constructor so the class
 * cannot be instantiated.
 */
package com.valrenex.gps.calendar.model;

public final class GpsEventCategory {
	public static final String MEETING = "Meeting";
	public static final String HOME_GAME = "Home Game";
	public static final String TOURNAMENT = "Tournament";
	public static final String PRACTICE = "Practice";
	public static final String AWAY_GAME = "Away Game";
	public static final String OTHERS = "Others";

	private GpsEventCategory() {
	}
}
