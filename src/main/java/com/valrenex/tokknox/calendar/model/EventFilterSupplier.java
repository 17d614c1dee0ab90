/*
 * Pairs a current EventFilter getter with a java.util.Observable for observers to register on.
 */
package com.valrenex.tokknox.calendar.model;

import java.util.Observable;

public interface EventFilterSupplier {

    EventFilter getFilter();

    Observable getEventFilterObservable();
}
