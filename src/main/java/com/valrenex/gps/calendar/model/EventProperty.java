/*
 * Holds the names of the custom iCalendar properties that FirstTouchICal4jEvent reads and writes.
 */
package com.valrenex.gps.calendar.model;

public class EventProperty {
	/** First Touch specific **/
	public static final String OPPONENT = "X-PGN-OPPOSINGTEAM";
	public static final String UNIFORM = "X-PGN-DRESSCODE";

	private EventProperty() {
	}
}
