/*
 * Contract for the shared selected date and its events, with an Observable that observers register
 * on to hear of changes.
 */
package com.valrenex.gps.calendar.model;

import com.valrenex.tokknox.calendar.robospice.model.EventsList;

import java.util.Observable;

import org.joda.time.DateTime;

public interface SelectedDate {
	void set(final DateTime dateTime, final EventsList events);
	DateTime getDate();
	EventsList getEvents();
	Observable getObservable();
}
