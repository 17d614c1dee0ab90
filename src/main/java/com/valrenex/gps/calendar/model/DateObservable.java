/*
 * Holds the selected date with its event list and notifies Observers whenever setDate replaces
 * them. A null event list is swapped for an empty EventsList, so getEvents never returns null.
 */
package com.valrenex.gps.calendar.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.calendar.robospice.model.EventsList;

import java.util.Observable;

import org.joda.time.DateTime;

public class DateObservable extends Observable {
	private DateTime date;
	private EventsList events;

	public DateObservable(@NonNull final DateTime date, @Nullable final EventsList events) {
		this.date = date;
		this.events = (events != null ? events : new EventsList(0));
	}

	public DateTime getDate() {
		return date;
	}

	public EventsList getEvents() {
		return events;
	}

	public void setDate(final DateTime dt, final EventsList events) {
		this.date = dt;
		this.events = (events != null ? events : new EventsList(0));
		// java.util.Observable sends nothing unless setChanged comes first, and observers receive
		// the new date as the argument.
		setChanged();
		notifyObservers(dt);
	}
}
