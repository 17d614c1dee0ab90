/*
 * Typed ArrayList of Calendar objects, with default and initial-capacity constructors, passed to
 * CalendarsSourceListener.onCalendarsLoaded.
 */
package com.valrenex.tokknox.calendar.model;

import java.util.ArrayList;

public class CalendarsList extends ArrayList<Calendar> {
    private static final long serialVersionUID = 1L;

    public CalendarsList() {
        super();
    }

    public CalendarsList(int capacity) {
        super(capacity);
    }
}
