/*
 * Creates ICal4jEvent instances, either fresh from fields or by parsing iCalendar text; new events
 * carry a product id built once from the app name.
 */
package com.valrenex.firsttouch.calendar.ical4j;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.R;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;

import java.io.StringReader;

import net.fortuna.ical4j.data.CalendarBuilder;

import org.joda.time.DateTime;

/**
 * EventFactory implementation using ical4j (iCalendar library).
 */
public class ICal4jEventFactory implements EventFactory {

    private final String productId;

    @Inject
    public ICal4jEventFactory(@NonNull final Resources resources) {
        // The product id takes the PRODID form, with the app name read from resources at
        // construction.
        productId = String.format("-//Sample Vendor//%s", resources.getString(R.string.appconfig_app_name));
    }

    protected String getProductId() {
        return productId;
    }

    @NonNull
    @Override
    public Event newEvent(@NonNull final String calendarId, @NonNull final String title, @NonNull final String category, @NonNull final DateTime start, @NonNull final DateTime end) {
        return new ICal4jEvent(productId, calendarId, title, category, start, end);
    }

    @NonNull
    @Override
    public Event create(@NonNull final String iCalendar) throws Exception {

        // Parse and read errors reach the caller, and the reader is closed either way; only the
        // parsed components are kept.
        StringReader sin = new StringReader(iCalendar);
        try {

            return new ICal4jEvent(new CalendarBuilder().build(sin).getComponents());

        } finally {
            sin.close();
        }
    }
}
