/*
 * Builds FirstTouchICal4jEvent instances for the ICal4jEventFactory base, so each event it makes
 * has the opponent and uniform accessors. newEvent stamps new events with the base class's product
 * id. create parses iCalendar text with ical4j's CalendarBuilder and wraps the resulting component
 * list.
 */
package com.valrenex.gps.calendar.ical4j;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.ical4j.ICal4jEventFactory;
import com.valrenex.firsttouch.calendar.model.Event;

import java.io.StringReader;

import net.fortuna.ical4j.data.CalendarBuilder;

import org.joda.time.DateTime;

public class FirstTouchICal4jEventFactory extends ICal4jEventFactory {
	@Inject
	public FirstTouchICal4jEventFactory(@NonNull final Resources resources) {
		super(resources);
	}

	@NonNull
	@Override
	public Event newEvent(@NonNull final String organizer,
						  @NonNull final String summary,
						  @NonNull final String category,
						  @NonNull final DateTime start,
						  @NonNull final DateTime duration) {
		return new FirstTouchICal4jEvent(
				getProductId(), organizer, summary, category, start, duration);
	}

	@NonNull
	@Override
	public Event create(@NonNull final String data) throws Exception {
		final StringReader reader = new StringReader(data);
		try {
			// A parse failure propagates as the declared Exception, and the finally block still
			// closes the reader.
			return new FirstTouchICal4jEvent(new CalendarBuilder().build(reader).getComponents());
		} finally {
			reader.close();
		}
	}
}
