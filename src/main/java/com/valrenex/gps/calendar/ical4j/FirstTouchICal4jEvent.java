/*
 * Adds two custom iCalendar properties, the opposing team and the uniform, to the ical4j-backed
 * event, storing them directly on the wrapped VEvent. Each getter looks up the property named by
 * an EventProperty constant and returns its value, or null when it is absent. Each setter first
 * removes any existing property of that name, then adds a fresh XProperty only when the new value
 * is not blank, so passing null or blank text clears the field. Both constructors simply pass
 * their arguments on to the superclass.
 */
package com.valrenex.gps.calendar.ical4j;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.calendar.ical4j.ICal4jEvent;
import com.valrenex.gps.calendar.model.EventProperty;
import com.valrenex.gps.calendar.model.FirstTouchEvent;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class FirstTouchICal4jEvent extends ICal4jEvent implements FirstTouchEvent {
	public FirstTouchICal4jEvent(@NonNull final String productId,
								 @NonNull final String organizer,
								 @NonNull final String summary,
								 @NonNull final String category,
								 @NonNull final DateTime start,
								 @NonNull final DateTime duration) {
		super(productId, organizer, summary, category, start, duration);
	}

	public FirstTouchICal4jEvent(@NonNull final ComponentList components) {
		super(components);
	}

	/** {@inheritDoc} **/
	@Nullable
	@Override
	public String getOpponent() {
		final Property vp = getVEvent().getProperty(EventProperty.OPPONENT);
		return vp != null ? vp.getValue() : null;
	}

	/** {@inheritDoc} **/
	@Override
	public void setOpponent(@Nullable final String value) {
		// Removing the old property before adding means repeated calls replace the value instead
		// of piling up copies on the event.
		final Property p = getVEvent().getProperty(EventProperty.OPPONENT);
		if (p != null) {
			getVEvent().getProperties().remove(p);
		}
		// isNotBlank rejects null, empty and whitespace-only text, so for example "  " leaves no
		// property and getOpponent then returns null.
		if (StringUtils.isNotBlank(value)) {
			getVEvent().getProperties().add(new XProperty(EventProperty.OPPONENT, value));
		}
	}

	/** {@inheritDoc} **/
	@Nullable
	@Override
	public String getUniform() {
		final Property vp = getVEvent().getProperty(EventProperty.UNIFORM);
		return vp != null ? vp.getValue() : null;
	}

	/** {@inheritDoc} **/
	@Override
	public void setUniform(@Nullable final String value) {
		// This follows the same remove-then-add order as setOpponent, keyed on the uniform
		// property.
		final Property p = getVEvent().getProperty(EventProperty.UNIFORM);
		if (p != null) {
			getVEvent().getProperties().remove(p);
		}
		if (StringUtils.isNotBlank(value)) {
			getVEvent().getProperties().add(new XProperty(EventProperty.UNIFORM, value));
		}
	}
}
