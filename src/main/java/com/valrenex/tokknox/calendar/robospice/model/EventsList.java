/*
 * Concrete list type for events, giving the JSON cache persister and the request listeners a named
 * class to use instead of a generic ArrayList.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import com.valrenex.tokknox.calendar.model.EventImpl;

import java.util.ArrayList;
import java.util.Collection;

public class EventsList extends ArrayList<EventImpl> {
    private static final long serialVersionUID = 1L;

    public EventsList() {
        super();
    }

    public EventsList(int capacity) {
        super(capacity);

    }

    public EventsList(Collection<? extends EventImpl> collection) {
        super(collection);
    }

}
